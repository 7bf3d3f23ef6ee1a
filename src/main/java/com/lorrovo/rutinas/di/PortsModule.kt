/*
 * Tells Hilt which concrete class to supply whenever a domain repository, port or security
 * interface is requested, so callers depend only on the interface types. In each abstract
 * function, the parameter type is the implementation Hilt builds and the return type is what that
 * implementation is injected as. Every binding lives in the singleton component, and thirteen of
 * the sixteen are also scoped as singletons; the account, contact and sensitive-action validator
 * bindings are not. Swapping an implementation means changing only the parameter type of its
 * function.
 */
package com.lorrovo.rutinas.di

import com.lorrovo.rutinas.data.account.AccountRepositoryImpl
import com.lorrovo.rutinas.data.account.AccountSessionProvider
import com.lorrovo.rutinas.data.account.TrustedContactRepository
import com.lorrovo.rutinas.data.notifications.FirebaseNotificationSettingsRepository
import com.lorrovo.rutinas.data.notifications.FirebaseRoutineNotificationConfigRepository
import com.lorrovo.rutinas.data.notifications.FirebaseRoutineNotificationSender
import com.lorrovo.rutinas.data.port.BundledPictogramProvider
import com.lorrovo.rutinas.data.port.LocalStepMessages
import com.lorrovo.rutinas.data.repository.EjecucionRepositoryImpl
import com.lorrovo.rutinas.data.repository.RutinaRepositoryImpl
import com.lorrovo.rutinas.data.sync.TutorCredentialChangeEnqueuer
import com.lorrovo.rutinas.data.sync.TutorCredentialChangeOutbox
import com.lorrovo.rutinas.domain.port.PictogramProvider
import com.lorrovo.rutinas.domain.port.SessionProvider
import com.lorrovo.rutinas.domain.port.StepMessageProvider
import com.lorrovo.rutinas.domain.repository.AccountRepository
import com.lorrovo.rutinas.domain.repository.ContactRepository
import com.lorrovo.rutinas.domain.repository.EjecucionRepository
import com.lorrovo.rutinas.domain.repository.NotificationSettingsRepository
import com.lorrovo.rutinas.domain.repository.RoutineNotificationConfigRepository
import com.lorrovo.rutinas.domain.repository.RoutineNotificationSender
import com.lorrovo.rutinas.domain.repository.RutinaRepository
import com.lorrovo.rutinas.security.EpochClock
import com.lorrovo.rutinas.security.SensitiveActionValidator
import com.lorrovo.rutinas.security.SensitiveActionValidatorImpl
import com.lorrovo.rutinas.security.SystemEpochClock
import com.lorrovo.rutinas.security.data.EmailActionRepository
import com.lorrovo.rutinas.security.data.EmailActionStore
import com.lorrovo.rutinas.security.data.FirebaseSensitiveActionAuth
import com.lorrovo.rutinas.security.data.FirebaseTutorProfileStore
import com.lorrovo.rutinas.security.data.SensitiveActionAuth
import com.lorrovo.rutinas.security.data.TutorProfileStore
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class PortsModule {

    @Binds @Singleton
    abstract fun bindRutinaRepository(impl: RutinaRepositoryImpl): RutinaRepository

    @Binds @Singleton
    abstract fun bindEjecucionRepository(impl: EjecucionRepositoryImpl): EjecucionRepository

    @Binds @Singleton
    abstract fun bindSessionProvider(impl: AccountSessionProvider): SessionProvider

    @Binds @Singleton
    abstract fun bindStepMessageProvider(impl: LocalStepMessages): StepMessageProvider

    @Binds @Singleton
    abstract fun bindPictogramProvider(impl: BundledPictogramProvider): PictogramProvider

    @Binds @Singleton
    abstract fun bindRoutineNotificationConfigRepository(
        impl: FirebaseRoutineNotificationConfigRepository,
    ): RoutineNotificationConfigRepository

    @Binds @Singleton
    abstract fun bindNotificationSettingsRepository(
        impl: FirebaseNotificationSettingsRepository,
    ): NotificationSettingsRepository

    @Binds @Singleton
    abstract fun bindRoutineNotificationSender(
        impl: FirebaseRoutineNotificationSender,
    ): RoutineNotificationSender

    /**
     * This binding has no scope, so each injection of the interface gets a new instance unless the
     * implementation class carries its own scope annotation.
     */
    @Binds
    abstract fun bindAccount(impl: AccountRepositoryImpl): AccountRepository

    /**
     * Unscoped like the account binding above, and it behaves the same way on each injection.
     */
    @Binds
    abstract fun bindContacts(impl: TrustedContactRepository): ContactRepository

    @Binds @Singleton
    abstract fun bindSensitiveActionAuth(impl: FirebaseSensitiveActionAuth): SensitiveActionAuth

    @Binds @Singleton
    abstract fun bindTutorProfileStore(impl: FirebaseTutorProfileStore): TutorProfileStore

    @Binds @Singleton
    abstract fun bindEmailActionStore(impl: EmailActionRepository): EmailActionStore

    /**
     * Code that injects the enqueuer type receives the single outbox instance.
     */
    @Binds @Singleton
    abstract fun bindTutorCredentialChangeEnqueuer(
        impl: TutorCredentialChangeOutbox,
    ): TutorCredentialChangeEnqueuer

    /**
     * Also unscoped, so the validator follows whatever scope the implementation class declares, if
     * any.
     */
    @Binds
    abstract fun bindSensitiveValidator(
        impl: SensitiveActionValidatorImpl,
    ): SensitiveActionValidator

    /**
     * Every class that injects the clock gets this one SystemEpochClock instance, so changing this
     * binding changes the time source for all of them.
     */
    @Binds @Singleton
    abstract fun bindEpochClock(impl: SystemEpochClock): EpochClock
}

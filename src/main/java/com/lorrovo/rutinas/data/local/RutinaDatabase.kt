/*
 * Declares the app's Room database: routine, execution, event and pending-change tables alongside
 * account and security tables, with RoomTypeConverters applied throughout. Room generates the
 * implementation and each DAO accessor.
 */
package com.lorrovo.rutinas.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.lorrovo.rutinas.data.account.AccountLocalDao
import com.lorrovo.rutinas.data.account.AccountLocalEntity
import com.lorrovo.rutinas.data.account.AppAccountEntity
import com.lorrovo.rutinas.data.account.ChildEntity
import com.lorrovo.rutinas.data.account.TrustedContactDao
import com.lorrovo.rutinas.data.account.TrustedContactEntity
import com.lorrovo.rutinas.data.account.UserProfileEntity
import com.lorrovo.rutinas.security.data.SensitiveActionValidationDao
import com.lorrovo.rutinas.security.data.SensitiveActionValidationEntity
import com.lorrovo.rutinas.security.data.SensitiveAttemptsEntity
import com.lorrovo.rutinas.security.data.TutorPasswordDao
import com.lorrovo.rutinas.security.data.TutorPasswordEntity

/**
 * Changing any listed entity changes the schema, so version must rise above 5 with a migration
 * path for existing databases; exportSchema writes each version's schema as JSON for checking
 * migrations.
 */
@Database(
    entities = [
        RutinaEntity::class,
        ActividadEntity::class,
        PasoEntity::class,
        EjecucionEntity::class,
        RegistroEventoEntity::class,
        CambioPendienteEntity::class,
        TutorPasswordEntity::class,
        SensitiveActionValidationEntity::class,
        AppAccountEntity::class,
        UserProfileEntity::class,
        ChildEntity::class,
        TrustedContactEntity::class,
        AccountLocalEntity::class,
        SensitiveAttemptsEntity::class,
    ],
    version = 5,
    exportSchema = true,
)
/**
 * Declared on the database, the converters apply to every entity and DAO here, including the
 * account and security ones.
 */
@TypeConverters(RoomTypeConverters::class)
abstract class RutinaDatabase : RoomDatabase() {
    abstract fun rutinaDao(): RutinaDao
    abstract fun ejecucionDao(): EjecucionDao
    abstract fun registroEventoDao(): RegistroEventoDao
    abstract fun cambioPendienteDao(): CambioPendienteDao
    abstract fun tutorPasswordDao(): TutorPasswordDao
    abstract fun sensitiveActionValidationDao(): SensitiveActionValidationDao
    abstract fun accountLocalDao(): AccountLocalDao
    abstract fun trustedContactDao(): TrustedContactDao
}

/*
 * Reads and changes notification settings (on/off, parental lock, device registration) for the
 * signed-in user or the person a tutor looks after, and publishes the latest result through a
 * state flow. Each public method either ends by calling refresh or sets the state straight from
 * the backend testing endpoint's reply. Otherwise data lives in Firestore under usuarios/{uid}: a
 * shared notification_settings/default document plus one document per device in
 * notification_devices. An assisted user (USUARIO) acts on their own uid, while a tutor acts on
 * usuarioACargoUid.
 */
package com.lorrovo.rutinas.data.notifications

import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.lorrovo.rutinas.data.account.AccountSessionProvider
import com.lorrovo.rutinas.data.backend.NotificationApiClient
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.domain.port.UsuarioSesion
import com.lorrovo.rutinas.domain.repository.NotificationSettingsRepository
import com.lorrovo.rutinas.domain.repository.RemoteNotificationSettings
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

@Singleton
class FirebaseNotificationSettingsRepository @Inject constructor(
    private val session: AccountSessionProvider,
    private val devices: NotificationDeviceRegistration,
    private val api: NotificationApiClient,
) : NotificationSettingsRepository {
    private val firestore = FirebaseFirestore.getInstance()
    /**
     * Starts at the default settings until the first refresh or setter writes a value, so
     * collectors always have a value.
     */
    private val current = MutableStateFlow(
        RemoteNotificationSettings(),
    )
    override val settings: StateFlow<RemoteNotificationSettings> = current.asStateFlow()

    /**
     * On this project id the per-device documents are neither read nor updated, and the shared
     * settings document is used instead.
     */
    private val localDemo get() = FirebaseApp.getInstance().options.projectId == "demo-helpi"
    private val deviceId get() = devices.deviceId

    // When set, settings are read and written through the backend testing endpoint instead of Firestore.
    private val testing get() = true

    override suspend fun refresh() {
        val user = session.usuarioActual()
        // Without a signed-in user the testing branch is skipped, and read returns the defaults.
        current.value = if (testing && user != null) testingSettings(user) else read(user)
    }

    override suspend fun registerCurrentDevice() {
        // Registration runs first so the refresh that follows can report the device as registered.
        devices.register()
        refresh()
    }

    override suspend fun setEnabled(enabled: Boolean) {
        // Throws IllegalArgumentException with the message shown when nobody is signed in.
        val user = requireNotNull(session.usuarioActual()) {
            "Iniciá sesión para cambiar los avisos."
        }
        if (testing) {
            // Only assisted users register this device before the change is sent.
            if (user.rol == Rol.USUARIO) devices.register()
            current.value = testingSettings(user, "enabled", enabled)
            return
        }
        val assisted = assistedRef(user)
        val parentalLock = assisted.collection("notification_settings")
            .document("default").get().await().getBoolean("parentalLock") == true
        if (user.rol == Rol.USUARIO) {
            if (user.tutorVinculadoUid == null) {
                // A user with no linked tutor writes the shared document with the lock cleared, so
                // the check below passes for them.
                updateSettings(assisted, enabled, false, user.uid)
            }
            // Throws IllegalStateException only when the lock is on and a tutor is linked.
            check(!parentalLock || user.tutorVinculadoUid == null) {
                "Tu tutor administra estos avisos."
            }
            if (localDemo) {
                refresh()
            } else {
                registerCurrentDevice()
                // The on/off state for an assisted user is stored per device, so each device can
                // be switched on its own.
                assisted.collection("notification_devices").document(deviceId)
                    .update("enabled", enabled, "updatedAt", Timestamp.now()).await()
                refresh()
            }
        } else {
            // A tutor writes the shared document and keeps the lock value that was just read.
            updateSettings(assisted, enabled, parentalLock, user.uid)
            refresh()
        }
    }

    override suspend fun setParentalLock(enabled: Boolean) {
        val user = requireNotNull(session.usuarioActual()) {
            "Iniciá sesión para administrar los avisos."
        }
        // Only a tutor who has a linked assisted person may change the lock.
        require(user.rol == Rol.TUTOR && user.usuarioACargoUid != null) {
            "Solo el tutor vinculado puede administrar el control parental."
        }
        if (testing) {
            current.value = testingSettings(user, "parentalLock", enabled)
            return
        }
        val assisted = assistedRef(user)
        val enabledValue = assisted.collection("notification_settings")
            .document("default").get().await().getBoolean("enabled") ?: true
        updateSettings(assisted, enabledValue, enabled, user.uid)
        refresh()
    }

    private suspend fun read(user: UsuarioSesion?): RemoteNotificationSettings {
        // Because && binds tighter than ||, this covers a missing user or a tutor with no assisted
        // person, and both get the defaults.
        if (user == null || user.rol == Rol.TUTOR && user.usuarioACargoUid == null) {
            return RemoteNotificationSettings()
        }
        val assisted = assistedRef(user)
        val settings = assisted.collection("notification_settings").document("default")
            .get().await()
        val lock = settings.getBoolean("parentalLock") == true
        val enabled = if (user.rol == Rol.USUARIO && !localDemo) {
            assisted.collection("notification_devices").document(deviceId)
                .get().await().getBoolean("enabled") ?: true
        } else {
            settings.getBoolean("enabled") ?: true
        }
        // Only assisted users have a device of their own, so any other role reports
        // deviceRegistered as false.
        if (user.rol != Rol.USUARIO) return RemoteNotificationSettings(enabled, lock, false)
        val registered = assisted.collection("notification_devices").document(deviceId)
            .get().await().exists()
        return RemoteNotificationSettings(enabled, lock, registered)
    }

    private suspend fun testingSettings(
        user: UsuarioSesion,
        field: String? = null,
        value: Boolean = false,
    ): RemoteNotificationSettings {
        // With no field the body holds only deviceId, which fetches the settings without changing
        // them.
        val body = JSONObject().put("deviceId", deviceId).apply {
            field?.let { put(it, value) }
        }
        val payload = api.call("/v1/notifications/testing-settings", body, user.uid)
        // JSONObject.getBoolean throws if the reply lacks any of these three keys.
        return RemoteNotificationSettings(
            enabled = payload.getBoolean("enabled"),
            parentalLock = payload.getBoolean("parentalLock"),
            deviceRegistered = payload.getBoolean("registered"),
        )
    }

    private fun assistedRef(user: UsuarioSesion) = if (user.rol == Rol.USUARIO) {
        assistedRef(user.uid)
    } else {
        // A tutor with no assisted person gets an IllegalArgumentException here.
        assistedRef(requireNotNull(user.usuarioACargoUid) { "No hay una persona asistida vinculada." })
    }

    private fun assistedRef(uid: String) = firestore.collection("usuarios").document(uid)

    private suspend fun updateSettings(
        assisted: DocumentReference,
        enabled: Boolean,
        parentalLock: Boolean,
        updatedByUid: String,
    ) {
        // A merge overwrites only these four fields and leaves any other fields in the document as
        // they are.
        assisted.collection("notification_settings").document("default").set(
            mapOf(
                "enabled" to enabled,
                "parentalLock" to parentalLock,
                "updatedAt" to Timestamp.now(),
                "updatedByUid" to updatedByUid,
            ),
            SetOptions.merge(),
        ).await()
    }
}

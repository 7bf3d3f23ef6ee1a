package com.lorrovo.rutinas.data.notifications

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import com.lorrovo.rutinas.data.account.AccountSessionProvider
import com.lorrovo.rutinas.data.backend.NotificationApiClient
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

@Singleton
class NotificationDeviceRegistration @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val session: AccountSessionProvider,
    private val api: NotificationApiClient
) {
    private val storage = context.getSharedPreferences("notification_device", Context.MODE_PRIVATE)
    private val mutex = Mutex()
    /**
     * Generated once and saved synchronously. If the commit fails, construction fails instead of
     * using an id that was not stored.
     */
    val deviceId: String = storage.getString("id", null) ?: run {
        val generated = UUID.randomUUID().toString()
        check(storage.edit().putString("id", generated).commit())
        generated
    }

    fun invalidateLocalAssociation() {
        val hadOwner = storage.getString("owner", null) != null
        // Rotation is requested only if a user was registered. Notifications are cancelled either
        // way.
        if (hadOwner) check(
            storage.edit()
                .putBoolean("rotate_required", true)
                .commit()
        )
        context.getSystemService(NotificationManager::class.java).cancelAll()
    }

    suspend fun register() {
        mutex.withLock { // Serializar con unregister()
        // Sin registro en el proyecto demo.
        if (FirebaseApp.getInstance().options.projectId == "demo-helpi") return
        val beforeSession = session.usuarioActual() ?: return
        val uid = beforeSession.uid
        if (FirebaseAuth.getInstance().currentUser?.uid != uid) return
        val messaging = FirebaseMessaging.getInstance()
        val localOwner = storage.getString("owner", null)
        // Rotate the token when an earlier step asked for it or when another account registered
        // this device last.
        if (storage.getBoolean("rotate_required", false) || (localOwner != null && localOwner != uid)) {
            // The flag is saved before deleting the token, so if the delete fails the next
            // register() rotates again.
            check(storage.edit().putBoolean("rotate_required", true).commit())
            messaging.deleteToken().await()
            check(
                storage.edit()
                    .remove("owner")
                    .remove("registered_hash")
                    .putBoolean("rotate_required", false)
                    .commit()
            )
        }
        val token = messaging.token.await()
        // Se vuelve a verificar la sesión tras obtener el token: no registrar
        // nada si el titular cambió durante la espera.
        val afterSession = session.usuarioActual()
        if (afterSession?.uid != uid || FirebaseAuth.getInstance().currentUser?.uid != uid) return
        // Idempotencia por hash de `uid + deviceId + token`.
        val material = "$uid:$deviceId:$token".toByteArray()
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(material).joinToString("") { "%02x".format(it) }
        if (storage.getString("owner", null) == uid &&
            storage.getString("registered_hash", null) == hash) return
        // The operationId comes from the hash, so retries for the same uid, device and token send
        // the same id.
        val payload = JSONObject().put("operationId", "device-$hash").put("deviceId", deviceId).put("fcmToken", token)
        // La marca se compromete ANTES de la llamada y la llamada termina
        // dentro del mutex: su respuesta, reintento o rechazo nunca puede
        // interleavear con un olvido de usuario en curso.
        check(storage.edit().putString("owner", uid).commit())
        api.call("/v1/devices/register", payload, uid)
        // Falla cerrada en el borde de respuesta: una sesión ya revocada no se
        // registra localmente ni se acepta por un flujo de registro en vuelo.
        val confirmed = session.usuarioActual()
        if (confirmed?.uid != uid || FirebaseAuth.getInstance().currentUser?.uid != uid) {
            // The session changed during the call, so the token is marked for rotation and no hash
            // is stored.
            check(storage.edit().putBoolean("rotate_required", true).commit()); return
        }
        check(storage.edit().putString("registered_hash", hash).commit())
        } // withLock
    }

    suspend fun unregister() {
        mutex.withLock { // Serializar con register()
            if (FirebaseApp.getInstance().options.projectId == "demo-helpi") return
            val uid = session.usuarioActual()?.uid ?: return
            // Deshabilitar localmente antes de cualquier llamada de red.
            check(storage.edit().putBoolean("rotate_required", true).commit())
            context.getSystemService(NotificationManager::class.java).cancelAll()
            // The operation id is saved and reused until a call finishes within the time limit, so
            // a retry after a timeout or crash sends the same id.
            val operation = storage.getString("unregister_operation", null)
                ?: UUID.randomUUID().toString()
                    .also { check(storage.edit().putString("unregister_operation", it).commit()) }
            // Cada llamada remota tiene su propio límite de tiempo dentro del mutex.
            try {
                withTimeoutOrNull(8_000) {
                    api.call(
                        "/v1/devices/unregister",
                        JSONObject().put("operationId", operation).put("deviceId", deviceId),
                        uid
                    )
                    storage.edit().remove("unregister_operation").apply()
                }
            } catch (error: CancellationException) {
                // Rethrow so that cancelling the caller still stops this coroutine, while other
                // errors are ignored.
                throw error
            } catch (_: Exception) {
            }
            // The token is deleted even if the server call failed. The owner is cleared only after
            // the delete succeeds, otherwise rotate_required stays true.
            try {
                withTimeoutOrNull(8_000) {
                    FirebaseMessaging.getInstance().deleteToken().await()
                    check(
                        storage.edit()
                            .remove("owner")
                            .remove("registered_hash")
                            .putBoolean("rotate_required", false)
                            .commit()
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
    }
}

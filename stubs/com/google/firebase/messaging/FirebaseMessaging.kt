// Stand-in for Firebase Cloud Messaging (firebase-messaging: its token needs Google's servers, so it cannot work
// here): FirebaseMessaging's token and deleteToken, the FirebaseMessagingService callbacks and RemoteMessage.data.
// The token is made in this process; a run or a test delivers a push by calling onMessageReceived itself.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.lorrovo.stubs.taskOf
import com.lorrovo.stubs.voidTask
import java.util.UUID

class FirebaseMessaging private constructor() {
    private var current: String? = null

    /** This device's registration token; a new one after deleteToken(). */
    val token: Task<String>
        get() = taskOf { synchronized(this) { current ?: "stub-fcm-${UUID.randomUUID()}".also { current = it } } }

    fun deleteToken(): Task<Void> = voidTask { synchronized(this) { current = null } }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

/** A push message: its data payload. */
class RemoteMessage(val data: Map<String, String>)

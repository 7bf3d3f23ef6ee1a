/*
 * Declares the storage contract for email-confirmed sensitive action requests. Default arguments
 * fill in now with the current time and leave targetAccountId null.
 */
package com.lorrovo.rutinas.security.data

import com.google.firebase.firestore.FirebaseFirestore

interface EmailActionStore {
    suspend fun create(
        requestId: String,
        action: String,
        targetAccountId: String,
        authorizedActorUid: String,
        emailAtIssuance: String,
        nonce: String,
        now: Long = System.currentTimeMillis(),
    )

    /**
     * A null result means the resend went through. A non-null result is an epoch-ms time reported
     * by the store.
     */
    suspend fun resend(
        requestId: String,
        nonce: String,
        now: Long = System.currentTimeMillis(),
    ): Long?

    suspend fun complete(
        firestore: FirebaseFirestore,
        requestId: String,
        action: String,
        actorUid: String,
        nonce: String,
        now: Long = System.currentTimeMillis(),
        targetAccountId: String? = null,
    ): Boolean

    /**
     * Meant to be called only after complete has succeeded.
     */
    suspend fun consumeOperation(requestId: String): Boolean

    suspend fun cancel(requestId: String)
}

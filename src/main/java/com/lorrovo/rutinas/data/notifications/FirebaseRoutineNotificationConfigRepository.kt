/*
 * Points Firestore access at notification config data kept per assisted user, with helpers that
 * locate that user's config subcollection and read a config document's scheduled days as plain
 * integers.
 */
package com.lorrovo.rutinas.data.notifications

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.lorrovo.rutinas.data.account.AccountSessionProvider
import com.lorrovo.rutinas.domain.model.Rutina
import com.lorrovo.rutinas.domain.repository.RoutineNotificationConfigRepository
import com.lorrovo.rutinas.domain.repository.RoutineNotificationUpdatePreview
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class FirebaseRoutineNotificationConfigRepository @Inject constructor(
    private val session: AccountSessionProvider
) : RoutineNotificationConfigRepository {
    private val firestore = FirebaseFirestore.getInstance()

    override suspend fun previewUpdate(routine: Rutina): RoutineNotificationUpdatePreview? = null

    override suspend fun confirmUpdate(
        preview: RoutineNotificationUpdatePreview,
        routine: Rutina,
        accepted: Boolean
    ) {
    }

    /**
     * Resolves to usuarios/{assistedUid}/notification_configs, one subcollection per assisted
     * user.
     */
    private fun configCollection(assistedUid: String): CollectionReference =
        firestore.collection("usuarios").document(assistedUid).collection("notification_configs")

    /**
     * A missing or non-list field gives an empty list, and non-numeric entries are dropped;
     * numbers are truncated, so [1, 3.0, "x"] reads as [1, 3].
     */
    private fun readDays(document: DocumentSnapshot) =
        (document.get("scheduledDays") as? List<*>)?.mapNotNull { (it as? Number)?.toInt() }
            .orEmpty()
}

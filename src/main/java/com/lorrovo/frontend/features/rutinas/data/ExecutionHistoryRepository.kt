/*
 * Loads finished routine executions from Firestore fifty at a time. For regular users it merges
 * them with finished executions stored locally. loadPage works out whose history to read and keeps
 * a Firestore cursor between calls, keyed by account, role and owner. It falls back to the offline
 * cache on connectivity errors. A mutex serializes calls because that cursor is shared state.
 */
package com.lorrovo.frontend.features.rutinas.data

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source
import com.lorrovo.frontend.core.auth.Rol
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.local.RoomProvider
import com.lorrovo.frontend.features.rutinas.data.local.RutinaSnapshotCodec
import com.lorrovo.rutinas.data.notifications.ExecutionNotificationSync
import com.lorrovo.rutinas.data.notifications.ExecutionSyncState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

/**
 * Entries are keyed by id with current first, so an incoming entry with the same id replaces it.
 * The result is ordered by newest completedAt, then by id ascending: (200,b),(200,a),(100,c) gives
 * a, b, c.
 */
internal fun mergeHistoryEntries(
    current: List<ExecutionHistoryEntry>,
    incoming: List<ExecutionHistoryEntry>,
): List<ExecutionHistoryEntry> =
    current.associateByTo(LinkedHashMap()) { it.id }
        .apply {
            incoming.forEach { entry ->
                val existing = this[entry.id]
                // A confirmed entry is never replaced by an unconfirmed one
                if (
                    existing?.syncState == ExecutionSyncState.CONFIRMED &&
                    entry.syncState != ExecutionSyncState.CONFIRMED
                ) {
                    return@forEach
                }
                this[entry.id] = entry
            }
        }
        .values
        .sortedWith(compareByDescending<ExecutionHistoryEntry> { it.completedAt }.thenBy { it.id })

class ExecutionHistoryRepository(
    private val context: Context,
    private val session: SessionProvider
) {
    private val database = RoomProvider.get(context.applicationContext)
    private val mutex = Mutex()
    // Last document of the previous server page; the next call resumes after it unless reset.
    private var cursor: DocumentSnapshot? = null
    private var cursorIdentity: String? = null

    suspend fun list(executionId: String? = null): List<ExecutionHistoryEntry> =
        loadPage(executionId).entries

    // Passing reset = false continues from the stored cursor; the default starts again from the
    // first page.
    suspend fun loadPage(executionId: String? = null, reset: Boolean = true): ExecutionHistoryPage = mutex.withLock {
        val actor = session.usuarioActual()
            ?: throw IllegalArgumentException("Inicia sesion para consultar el historial.")
        require(FirebaseAuth.getInstance().currentUser?.uid == actor.uid) { "La sesion cambio." }
        // A tutor reads the history of the user in their charge; with no such user the result is
        // an empty page.
        val ownerUid = (if (actor.rol == Rol.TUTOR) actor.usuarioACargoUid else actor.uid)
            ?: return@withLock ExecutionHistoryPage(emptyList(), false, false)
        val identity = "${actor.uid}:${actor.rol}:$ownerUid"
        // A different account, role or owner discards the cursor, so paging never continues
        // another owner's listing.
        if (reset || cursorIdentity != identity) cursor = null
        cursorIdentity = identity
        // Only regular users merge local finished executions, using updatedAt as the completion
        // time; rows whose snapshot fails to decode are dropped.
        val local = if (actor.rol == Rol.USUARIO) {
            database.ejecucionDao().paraSincronizar(ownerUid)
                .filter { it.estado == "FINALIZADA" }
                .mapNotNull { entity ->
                    runCatching {
                        ExecutionHistoryEntry(
                            entity.ejecucionId,
                            RutinaSnapshotCodec.decode(entity.snapshotJson),
                            entity.startedAt,
                            entity.updatedAt,
                            ExecutionNotificationSync.localState(context, entity)
                        )
                    }.getOrNull()
                }
        } else emptyList()

        val ownerRef = FirebaseFirestore.getInstance().collection("usuarios").document(ownerUid)
        val collection = ownerRef.collection("ejecuciones")
        var query = collection.orderBy("completedAt", Query.Direction.DESCENDING).limit(50)
        cursor?.let { query = query.startAfter(it) }
        var fromCache = false
        var rawDocuments: MutableList<DocumentSnapshot> = mutableListOf()
        var nextCursor: DocumentSnapshot? = null
        var hasMore = false
        try {
            val page = query.get(Source.SERVER).await()
            fromCache = false
            rawDocuments = page.documents.toMutableList()
            nextCursor = page.documents.lastOrNull()
            // A full page of 50 sets hasMore, so an owner with exactly 50 executions gets one
            // further, empty, page.
            hasMore = page.documents.size == 50
            // Incluye la ejecucion pedida aunque no aparezca en la pagina actual.
            if (executionId != null && rawDocuments.none { it.id == executionId }) {
                val exact = collection.document(executionId).get(Source.SERVER).await()
                if (exact.exists()) rawDocuments += exact
            }
        } catch (error: FirebaseFirestoreException) {
            // Only non-tutors hitting UNAVAILABLE or DEADLINE_EXCEEDED fall back to the cache; any
            // other error propagates. A failing cache read yields no remote entries.
            if (actor.rol == Rol.TUTOR || error.code !in setOf(
                    FirebaseFirestoreException.Code.UNAVAILABLE,
                    FirebaseFirestoreException.Code.DEADLINE_EXCEEDED
                )
            ) throw error
            fromCache = true
            hasMore = false
            rawDocuments = try {
                query.get(Source.CACHE).await().documents.toMutableList()
            } catch (cacheError: FirebaseFirestoreException) {
                mutableListOf()
            }
        }
        // Checked again after the awaits, because the session can change while the network calls
        // are suspended.
        require(session.usuarioActual() == actor && FirebaseAuth.getInstance().currentUser?.uid == actor.uid) {
            "La sesion o el vinculo cambio."
        }
        // Documents must be finished and owned by ownerUid; ones missing a snapshot or timestamps
        // are skipped, and all take the default confirmed state.
        val confirmed = rawDocuments
            .filter { it.getString("estado") == "FINALIZADA" && it.getString("ownerUid") == ownerUid }
            .mapNotNull { document ->
                runCatching {
                    ExecutionHistoryEntry(
                        document.id,
                        RutinaSnapshotCodec.decode(JSONObject(requireNotNull(document.get("snapshot") as? Map<*, *>)).toString()),
                        requireNotNull(document.getLong("startedAt")),
                        requireNotNull(document.getLong("completedAt"))
                    )
                }.getOrNull()
            }
        // Cached results leave the cursor in place, so the next call retries the same position
        // from the server.
        if (!fromCache) cursor = nextCursor
        ExecutionHistoryPage(mergeHistoryEntries(local, confirmed), hasMore, fromCache)
    }
}

// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore, not served here): a small working
// document store in this process. getInstance() is one store for the whole process, so the app, its tests and the
// notification API replacement (com.lorrovo.stubs.NotificationApiServer) see the same documents. Also holds Source,
// SetOptions, FieldValue, EventListener, ListenerRegistration and FirebaseFirestoreException. Only the members the app
// calls, plus the real disableNetwork/enableNetwork, which make Source.SERVER reads fail as offline.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import com.lorrovo.stubs.taskOf
import com.lorrovo.stubs.voidTask
import java.util.Date

class FirebaseFirestore private constructor() {
    /** Document path ("usuarios/u1/rutinas/r1") to its fields. */
    private val documents = HashMap<String, Map<String, Any?>>()
    private val listeners = mutableListOf<Pair<Query, EventListener<QuerySnapshot>>>()
    private val events = mutableListOf<() -> Unit>()
    @Volatile
    private var online = true

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    /** Runs [updateFunction] alone against the store; its writes land together once it returns. */
    fun <TResult> runTransaction(updateFunction: (Transaction) -> TResult): Task<TResult> = taskOf {
        locked {
            val transaction = Transaction(this)
            updateFunction(transaction).also { commit(transaction.writes) }
        }
    }

    fun disableNetwork(): Task<Void> = voidTask { online = false }

    fun enableNetwork(): Task<Void> = voidTask { online = true }

    /** Runs [block] under the store's lock, then delivers the snapshot events it caused. */
    internal fun <T> locked(block: () -> T): T = try {
        synchronized(this) { block() }
    } finally {
        synchronized(this) { events.toList().also { events.clear() } }.forEach { it() }
    }

    internal fun checkSource(source: Source) {
        if (source == Source.SERVER && !online) {
            throw FirebaseFirestoreException(
                "Failed to get document from server. (However, this document may exist in the local cache.)",
                FirebaseFirestoreException.Code.UNAVAILABLE,
            )
        }
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { documents[path] }

    /** The documents directly in [collectionPath]. */
    internal fun children(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(this) {
        documents.filterKeys { it.substringBeforeLast('/') == collectionPath }.toList()
    }

    /** Writes each path's new fields (null deletes) and queues the events of the listeners on their collections. */
    internal fun commit(writes: Map<String, Map<String, Any?>?>) = synchronized(this) {
        writes.forEach { (path, fields) -> if (fields == null) documents.remove(path) else documents[path] = fields }
        val touched = writes.keys.map { it.substringBeforeLast('/') }.toSet()
        listeners.filter { it.first.collectionPath in touched }.forEach { (query, listener) ->
            val snapshot = query.run()
            events += { listener.onEvent(snapshot, null) }
        }
    }

    internal fun listen(query: Query, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val entry = query to listener
        locked {
            listeners += entry
            val snapshot = query.run()
            events += { listener.onEvent(snapshot, null) }
        }
        return ListenerRegistration { synchronized(this) { listeners.remove(entry) } }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        /** A stored value as Firestore keeps it: whole numbers as Long, Date and serverTimestamp() as Timestamp. */
        internal fun stored(value: Any?, now: Timestamp): Any? = when (value) {
            is FieldValue -> now
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Date -> Timestamp(value)
            is Map<*, *> -> value.entries.associate { (key, item) -> key as String to stored(item, now) }
            is List<*> -> value.map { stored(it, now) }
            else -> value
        }

        /** set(…, SetOptions.merge()): nested maps are merged too, other fields replaced. */
        internal fun merged(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> =
            old + new.mapValues { (key, value) ->
                val previous = old[key]
                @Suppress("UNCHECKED_CAST")
                if (value is Map<*, *> && previous is Map<*, *>) {
                    merged(previous as Map<String, Any?>, value as Map<String, Any?>)
                } else {
                    value
                }
            }
    }
}

enum class Source { DEFAULT, SERVER, CACHE }

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}

/** Sentinel values for writes; only serverTimestamp(), stored as the Timestamp of the write. */
class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(detailMessage: String, val code: Code) : FirebaseException(detailMessage) {
    enum class Code { INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, UNAVAILABLE }
}

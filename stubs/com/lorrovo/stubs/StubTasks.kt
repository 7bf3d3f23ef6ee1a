// Helper of the stand-ins in stubs/ (Firebase Auth, Cloud Firestore, Firebase Messaging): they do their work at
// once and hand back real, already completed com.google.android.gms.tasks.Task objects.
package com.lorrovo.stubs

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Runs [block] now: its value gives a successful Task, its exception a failed one. */
internal fun <T> taskOf(block: () -> T): Task<T> = try {
    Tasks.forResult(block())
} catch (error: Exception) {
    Tasks.forException(error)
}

/** taskOf for a Task<Void>, whose result is null. */
@Suppress("UNCHECKED_CAST")
internal fun voidTask(block: () -> Unit): Task<Void> = taskOf<Void?> { block(); null } as Task<Void>

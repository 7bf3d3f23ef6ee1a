package com.lorrovo.rutinas

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.UUID

/** Runs what the app enqueued on the test WorkManager that TestHelpiRutinasApp installs. */
object BackgroundWork {
    /** Meets the constraints of each request of the unique chain [name] as it becomes enqueued, until all have finished. */
    fun runUnique(context: Context, name: String): List<WorkInfo> {
        val released = mutableSetOf<UUID>()
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()
            if (infos.isNotEmpty() && infos.all { it.state.isFinished }) return infos
            check(System.currentTimeMillis() < end) { "Work $name did not finish: $infos" }
            infos.filter { it.state == WorkInfo.State.ENQUEUED && it.id !in released }.forEach {
                // Not yet handed to the scheduler: tried again on the next pass.
                runCatching { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }
                    .onSuccess { _ -> released += it.id }
            }
            Thread.sleep(50)
        }
    }

    /** Starts the next period of the periodic unique work [name], its constraints met. */
    fun runPeriodic(context: Context, name: String) {
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        val id = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single().id
        driver.setAllConstraintsMet(id)
        driver.setPeriodDelayMet(id)
    }

}

/** Waits, up to [timeoutMs], until [condition] holds (the jobs under test run on their own threads). */
fun eventually(what: String = "condition", timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        Thread.sleep(50)
    }
}

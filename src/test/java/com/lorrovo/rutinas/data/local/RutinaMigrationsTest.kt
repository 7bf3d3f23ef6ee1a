/*
 * Builds by hand a SQLite file with the version 1 schema and a few rows, then opens it through
 * DatabaseModule.provideRutinaDatabase so Room has to migrate it. The raw database is closed by
 * its use block before Room opens the same file. The assertions read the old rows back through the
 * DAOs, which checks that the data survives and that the stored text and integers still map to
 * domain types. Then rows are written to tables added after version 1, and the file must report
 * version 5.
 */
package com.lorrovo.rutinas.data.local

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorrovo.rutinas.data.account.TrustedContactEntity
import com.lorrovo.rutinas.di.DatabaseModule
import com.lorrovo.rutinas.domain.model.EntidadSync
import com.lorrovo.rutinas.domain.model.EstadoRutina
import com.lorrovo.rutinas.domain.model.OperacionSync
import com.lorrovo.rutinas.security.data.TutorPasswordEntity
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A helpi-rutinas.db made by version 1 of the app opens through DatabaseModule's migrations with its data. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class RutinaMigrationsTest {
    /**
     * Robolectric's application context, which supplies the database path.
     */
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aVersionOneDatabaseOpensAtVersionFiveWithItsRoutines() = runBlocking {
        // Version 1 held only the routine tables (1→2 adds the account ones).
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("helpi-rutinas.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            listOf(
                "CREATE TABLE rutinas (id TEXT NOT NULL, tipo TEXT NOT NULL, nombre TEXT NOT NULL, descripcion TEXT, dias TEXT NOT NULL, horaInicio TEXT, estado TEXT NOT NULL, salteoHabilitado INTEGER NOT NULL, pendienteEliminacion INTEGER NOT NULL, version INTEGER NOT NULL, fechaCreacion INTEGER NOT NULL, fechaActualizacion INTEGER NOT NULL, usuarioId TEXT NOT NULL, PRIMARY KEY(id))",
                "CREATE TABLE actividades (id TEXT NOT NULL, rutinaId TEXT NOT NULL, nombre TEXT NOT NULL, orden INTEGER NOT NULL, duracionEstimadaMinutos INTEGER, PRIMARY KEY(id), FOREIGN KEY(rutinaId) REFERENCES rutinas(id) ON UPDATE NO ACTION ON DELETE CASCADE)",
                "CREATE INDEX index_actividades_rutinaId ON actividades (rutinaId)",
                "CREATE TABLE pasos (id TEXT NOT NULL, actividadId TEXT NOT NULL, nombre TEXT NOT NULL, orden INTEGER NOT NULL, duracionMinutos INTEGER, pictogramaRef TEXT NOT NULL, recursoAudio TEXT, PRIMARY KEY(id), FOREIGN KEY(actividadId) REFERENCES actividades(id) ON UPDATE NO ACTION ON DELETE CASCADE)",
                "CREATE UNIQUE INDEX index_pasos_actividadId_orden ON pasos (actividadId, orden)",
                "CREATE TABLE ejecuciones_offline (id TEXT NOT NULL, rutinaId TEXT NOT NULL, snapshot TEXT NOT NULL, pasoActualIndex INTEGER NOT NULL, estado TEXT NOT NULL, esInvitado INTEGER NOT NULL, inicioReal INTEGER NOT NULL, finReal INTEGER, usuarioId TEXT NOT NULL, PRIMARY KEY(id))",
                "CREATE TABLE registros_evento (id TEXT NOT NULL, ejecucionId TEXT NOT NULL, tipo TEXT NOT NULL, pasoId TEXT, momento INTEGER NOT NULL, PRIMARY KEY(id), FOREIGN KEY(ejecucionId) REFERENCES ejecuciones_offline(id) ON UPDATE NO ACTION ON DELETE CASCADE)",
                "CREATE TABLE cambios_pendientes (id TEXT NOT NULL, entidad TEXT NOT NULL, entidadId TEXT NOT NULL, operacion TEXT NOT NULL, payloadJson TEXT NOT NULL, creadoEn INTEGER NOT NULL, PRIMARY KEY(id))",
                "INSERT INTO rutinas VALUES ('r1', 'PERSONALIZADA', 'Mañana', NULL, '1,3', '08:30', 'ACTIVA', 0, 0, 2, 1000, 2000, 'u1')",
                "INSERT INTO actividades VALUES ('a1', 'r1', 'Vestirse', 0, 5)",
                "INSERT INTO pasos VALUES ('p1', 'a1', 'Camisa', 0, NULL, 'local:camisa', NULL)",
                "INSERT INTO cambios_pendientes VALUES ('c1', 'RUTINA', 'u1:r1', 'UPSERT', '{\"id\":\"r1\"}', 3000)",
            ).forEach(db::execSQL)
            // Room reads this user_version to choose the migrations to run. A newly created file
            // would report 0 instead of 1.
            db.version = 1
        }

        // This opens the same helpi-rutinas.db, sees version 1 and applies the migrations before
        // the first DAO call returns.
        val database = DatabaseModule.provideRutinaDatabase(context)

        // The !! fails the test if the routine row was lost in the migration.
        val rutina = database.rutinaDao().obtenerRutina("r1")!!
        assertEquals("Mañana", rutina.nombre)
        // The text column value '1,3' written by version 1 must read back as the list [1, 3].
        assertEquals(listOf(1, 3), rutina.dias)
        // The stored text 'ACTIVA' must map onto the enum constant.
        assertEquals(EstadoRutina.ACTIVA, rutina.estado)
        // The integer 2000 in fechaActualizacion is epoch milliseconds and reads back as the same
        // Instant.
        assertEquals(Instant.ofEpochMilli(2000), rutina.fechaActualizacion)
        // single() fails if the step was dropped or duplicated through the cascade of tables.
        assertEquals("Camisa", database.rutinaDao().obtenerPasos("a1").single().nombre)
        // single() also catches a pending change being lost or copied during migration.
        val cambio = database.cambioPendienteDao().obtenerPendientes().single()
        // The text values 'RUTINA' and 'UPSERT' must map to their enums. Pairing them checks both
        // in one assertion.
        assertEquals(EntidadSync.RUTINA to OperacionSync.UPSERT, cambio.entidad to cambio.operacion)
        // The tables later versions added are there and usable.
        database.tutorPasswordDao().save(TutorPasswordEntity("u1", "hash", "salt", 4000, "USUARIO"))
        // The save-then-get round trip shows the new table and its DAO work on a migrated file.
        assertEquals("hash", database.tutorPasswordDao().get("u1")!!.passwordHash)
        database.trustedContactDao().insert(listOf(TrustedContactEntity("user:u1", "c1", "Ana", "+34600000000", null, null, true, 5000)))
        // Entries are read back by the same owner key, user:u1, that was used to insert them.
        assertEquals("Ana", database.trustedContactDao().list("user:u1").single().name)
        // The file's own user_version must now be 5, the final schema version.
        assertEquals(5, database.openHelper.readableDatabase.version)
        // Closing releases the file so later tests can recreate it.
        database.close()
    }
}

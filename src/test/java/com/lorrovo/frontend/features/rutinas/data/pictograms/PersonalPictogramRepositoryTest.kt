/*
 * Tests PersonalPictogramRepository importing an image from a content Uri into a staging area per
 * owner and draft id, then saving it with its texts as a personal pictogram that list returns.
 * Images are PNGs drawn in memory; NATIVE graphics mode makes Bitmap.compress produce real encoded
 * bytes. Each image is served through Robolectric's shadow ContentResolver. refusal turns a
 * failing call into its message, so each check compares the exact user-facing text. The repository
 * learns the session owner through a lambda over sessionOwner, so a test can change the session
 * after construction.
 */
package com.lorrovo.frontend.features.rutinas.data.pictograms

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.CRC32

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PersonalPictogramRepositoryTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * The repository's lambda reads this again on each call, while owner keeps the first value, so
     * changing it makes the session disagree with the owner passed in.
     */
    private var sessionOwner: String? = "owner-${UUID.randomUUID()}"
    private val owner = sessionOwner!!
    private val repository = PersonalPictogramRepository(context) { sessionOwner }

    /**
     * A solid red bitmap compressed to PNG, 40x30 unless a test needs another size.
     */
    private fun png(width: Int = 40, height: Int = 30): ByteArray =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .let { bitmap -> ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray() }

    /** The same PNG with an acTL chunk (animation control) right after IHDR, as an APNG has. */
    private fun animatedPng(): ByteArray {
        val still = png()
        val data = byteArrayOf(0, 0, 0, 2, 0, 0, 0, 0)
        val type = "acTL".toByteArray()
        // The CRC covers the chunk type and data, as PNG requires.
        val crc = CRC32().apply { update(type); update(data) }.value
        val chunk = ByteArrayOutputStream().apply {
            // Length field as four big-endian bytes; only the last byte is set, since the data is
            // 8 bytes long.
            write(byteArrayOf(0, 0, 0, data.size.toByte()))
            write(type); write(data)
            write(byteArrayOf((crc shr 24).toByte(), (crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte()))
        }.toByteArray()
        // 8 signature bytes plus the 25-byte IHDR chunk (4 length, 4 type, 13 data, 4 CRC), so the
        // new chunk lands right after IHDR.
        val afterIhdr = 8 + 25
        return still.copyOfRange(0, afterIhdr) + chunk + still.copyOfRange(afterIhdr, still.size)
    }

    private fun uriOf(bytes: ByteArray): Uri {
        // A random path for each image keeps the registered streams from colliding.
        val uri = Uri.parse("content://pictograms.test/${UUID.randomUUID()}")
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        return uri
    }

    private fun draft() = UUID.randomUUID().toString()

    /**
     * Returns null when block succeeds, so a missing refusal fails the equality check.
     */
    private suspend fun refusal(block: suspend () -> Unit): String? =
        runCatching { block() }.exceptionOrNull()?.message

    @Test
    fun savesAPersonalPictogramAndListsIt() = runBlocking {
        val id = draft()
        repository.importImage(owner, id, uriOf(png()))
        assertNotNull(repository.stagingImage(owner, id))

        // The name has spaces on both sides to show that save trims it.
        val saved = repository.save(owner, id, "  Mi taza  ", "La taza azul", null)

        // The id joins "personal", the owner and the draft id with colons.
        assertEquals("personal:$owner:$id", saved.id)
        assertEquals("Mi taza", saved.nombre)
        assertEquals("La taza azul", saved.textoVoz)
        assertTrue(saved.personalImage!!.isFile)
        assertEquals(listOf(saved.id), repository.list(owner).map { it.id })
        // JUnit builds a new test instance, and so a new repository, for each test, so one save
        // moves changes to 1.
        assertEquals(1, repository.changes.value)
    }

    @Test
    fun refusesImagesThatFailTheirChecks() = runBlocking {
        // One byte over 5 MiB.
        assertEquals("Elegí una imagen de hasta 5 MiB.", refusal { repository.importImage(owner, draft(), uriOf(ByteArray(5 * 1024 * 1024 + 1))) })
        val gif = "47494638396101000100800000000000ffffff21f90401000000002c00000000010001000002024401003b"
            .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        assertEquals("Elegí una imagen PNG, JPEG o WebP estática.", refusal { repository.importImage(owner, draft(), uriOf(gif)) })
        // 4097 pixels wide, one over the limit; a height of 1 keeps the image small.
        assertEquals("La imagen debe medir hasta 4096 píxeles por lado.", refusal { repository.importImage(owner, draft(), uriOf(png(4097, 1))) })
        // The same PNG passes in the first test, so only the inserted acTL chunk causes this
        // refusal.
        assertEquals("Elegí una imagen sin animación.", refusal { repository.importImage(owner, draft(), uriOf(animatedPng())) })
    }

    @Test
    fun refusesTextsOutOfBoundsAndAMissingImage() = runBlocking {
        val id = draft()
        repository.importImage(owner, id, uriOf(png()))

        // A blank name counts as empty after trimming; 81 characters is one over the limit.
        assertEquals("Ingresá un texto de 1 a 80 caracteres.", refusal { repository.save(owner, id, "   ", null) })
        assertEquals("Ingresá un texto de 1 a 80 caracteres.", refusal { repository.save(owner, id, "x".repeat(81), null) })
        assertEquals("El texto para voz admite hasta 200 caracteres.", refusal { repository.save(owner, id, "Taza", "v".repeat(201)) })
        // The fifth argument is the description.
        assertEquals("La descripcion admite hasta 200 caracteres.", refusal { repository.save(owner, id, "Taza", null, "d".repeat(201)) })
        // A fresh draft id has no staged image.
        assertEquals("Elegí una imagen antes de guardar.", refusal { repository.save(owner, draft(), "Taza", null) })
        // None of the refused saves left a pictogram.
        assertTrue(repository.list(owner).isEmpty())
    }

    @Test
    fun refusesWhenTheSessionChanged() = runBlocking {
        val id = draft()
        repository.importImage(owner, id, uriOf(png()))
        // From here on, the owner passed to save no longer matches the session's.
        sessionOwner = "otra-cuenta"

        assertEquals("La sesión cambió. Volvé a iniciar sesión.", refusal { repository.save(owner, id, "Taza", null) })
    }
}

/*
 * Keeps each signed-in user's personal pictograms in app-private storage as one PNG per pictogram
 * plus an index.json array, inside a directory per owner. importImage validates and downsamples a
 * picked image and leaves it as a .stage file. stagingImage exposes that file. save copies it to
 * the final PNG, appends the entry to the index and bumps the revision. list prunes leftover files
 * and maps index entries to Pictogram models. Every operation holds one process-wide lock, and
 * most re-check the session owner around disk writes so a session switch aborts the work.
 */
package com.lorrovo.frontend.features.rutinas.data.pictograms

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * currentOwner is read on every authorize call, so the same repository follows session changes
 * between steps.
 */
class PersonalPictogramRepository(
    private val context: Context,
    private val currentOwner: () -> String?
) {
    /**
     * Bumped only when save adds a new entry; observers of changes can reload with list.
     */
    private val revision = MutableStateFlow(0)
    val changes: StateFlow<Int> = revision.asStateFlow()

    private fun authorize(owner: String) {
        // Throws IllegalStateException for a blank owner or one that no longer matches the
        // session.
        if (owner.isBlank() || currentOwner() != owner) {
            throw IllegalStateException("La sesión cambió. Volvé a iniciar sesión.")
        }
    }

    // Each owner gets a directory named after the SHA-256 hash of the owner id.
    private fun directory(owner: String): File {
        // "%02x" gives two lowercase hex digits per byte, so the directory name is always 64
        // characters.
        val digest = java.security.MessageDigest.getInstance("SHA-256")
            .digest(owner.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
        val directory = File(context.filesDir, "personalPictograms/$digest")
        // mkdirs failing only matters if the directory still does not exist, which tolerates
        // another creator racing ahead.
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("No se pudo abrir el almacenamiento.")
        }
        return directory
    }

    private fun uuid(id: String): String {
        // The round trip rejects forms UUID.fromString accepts but does not emit, such as
        // uppercase hex, so only the canonical lowercase id reaches file names.
        val parsed = UUID.fromString(id).toString()
        require(parsed == id)
        return parsed
    }

    private fun index(directory: File) = AtomicFile(File(directory, "index.json"))

    private fun entries(directory: File): JSONArray {
        val file = index(directory)
        // A missing index means no pictograms yet, so a new owner starts with an empty array
        // instead of an error.
        val input = try {
            file.openRead()
        } catch (e: FileNotFoundException) {
            return JSONArray()
        }
        return input.bufferedReader(Charsets.UTF_8).use { JSONArray(it.readText()) }
    }

    private fun model(owner: String, directory: File, entry: JSONObject): Pictogram {
        val baseId = uuid(entry.getString("id"))
        return Pictogram(
            id = "personal:$owner:$baseId",
            nombre = entry.getString("texto"),
            categoria = "Mis pictogramas",
            categoriaColor = "",
            textoVoz = entry.takeUnless { it.isNull("textoVoz") }
                ?.getString("textoVoz")
                ?.ifBlank { null },
            personalImage = File(directory, "$baseId.png"),
            owner = owner,
            descripcion = entry.optString("descripcion")
                .ifBlank { null }
                ?.takeUnless { it == "null" }
        )
    }

    suspend fun list(owner: String): List<Pictogram> = withContext(Dispatchers.IO) {
        synchronized(lock) {
            authorize(owner)
            val directory = directory(owner)
            val entries = entries(directory)
            // uuid throws on any non-canonical id in the index, which aborts the whole listing.
            val known = (0 until entries.length()).map { entries.getJSONObject(it) }
                .map { uuid(it.getString("id")) }
                .toSet()
            // Remove images no longer in the index and staging files older than a day.
            directory.listFiles()?.filter {
                val stem = it.name.removeSuffix(".png")
                // A PNG whose stem is not an indexed id is deleted at any age. Stage and import
                // files are deleted only after 86,400,000 ms. index.json and any other names are
                // kept.
                if (it.name.endsWith(".png") && stem !in known) return@filter true
                if (!it.name.endsWith(".stage") && !it.name.endsWith(".import")) false
                else System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000
            }?.forEach { it.delete() }
            // Checked again after cleanup so a session that changed meanwhile gets no listing.
            authorize(owner)
            (0 until entries.length()).map { model(owner, directory, entries.getJSONObject(it)) }
        }
    }

    suspend fun importImage(owner: String, id: String, uri: Uri) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            authorize(owner)
            val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before each write, so a chunk that would pass 5,242,880 bytes fails
                    // before it is buffered.
                    require(output.size() + read <= 5 * 1024 * 1024) {
                        "Elegí una imagen de hasta 5 MiB."
                    }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: throw IllegalStateException("No se pudo leer la imagen.")

            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Decodes only the header into bounds. Undecodable data leaves outMimeType null, which
            // fails the next check.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            require(bounds.outMimeType in listOf("image/png", "image/jpeg", "image/webp")) {
                "Elegí una imagen PNG, JPEG o WebP estática."
            }
            require(bounds.outWidth in 1..4096 && bounds.outHeight in 1..4096) {
                "La imagen debe medir hasta 4096 píxeles por lado."
            }
            require(!isAnimatedImage(bytes, bounds.outMimeType)) { "Elegí una imagen sin animación." }

            // Downsample by powers of two until the longest side is at most 1024 pixels.
            val options = BitmapFactory.Options().apply { inSampleSize = 1 }
            // Integer division, e.g. 4096x3000: 4096 > 1024 gives 2, 2048 > 1024 gives 4, 1024
            // stops, and the result decodes to about 1024x750.
            while (maxOf(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1024) {
                options.inSampleSize *= 2
            }
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                ?: throw IllegalStateException("La imagen está dañada.")
            val directory = directory(owner)
            // uuid(id) runs here first, so the raw id in the next line is already validated.
            val staged = File(directory, uuid(id) + ".stage")
            val importing = File(directory, "$id.import")
            try {
                // Writing to .import and renaming means a .stage file only appears once the PNG is
                // complete; a false compress result throws.
                FileOutputStream(importing).use { output ->
                    check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                }
                authorize(owner)
                if (!importing.renameTo(staged)) {
                    throw IllegalStateException("No se pudo conservar la imagen.")
                }
            } finally {
                bitmap.recycle()
                // After a successful rename this delete has nothing left to remove; after a
                // failure it clears the partial file.
                importing.delete()
            }
        }
    }

    /**
     * Runs on the caller's thread and returns null when no image has been staged.
     */
    fun stagingImage(owner: String, id: String): File? = synchronized(lock) {
        authorize(owner)
        File(directory(owner), "${uuid(id)}.stage").takeIf { it.isFile }
    }

    suspend fun discard(owner: String, id: String) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            File(directory(owner), "${uuid(id)}.stage").delete()
            File(directory(owner), "$id.import").delete()
        }
    }

    suspend fun save(
        owner: String,
        id: String,
        text: String,
        voice: String?,
        description: String? = null
    ): Pictogram = withContext(Dispatchers.IO) {
        synchronized(lock) {
            authorize(owner)
            // Blank voice and description become null. Lengths count UTF-16 chars after trimming,
            // e.g. "  hola " is 4.
            val clean = text.trim()
            val voiceText = voice?.trim()?.ifBlank { null }
            val descriptionText = description?.trim()?.ifBlank { null }
            require(clean.length in 1..80) { "Ingresá un texto de 1 a 80 caracteres." }
            require(voiceText == null || voiceText.length <= 200) {
                "El texto para voz admite hasta 200 caracteres."
            }
            require(descriptionText == null || descriptionText.length <= 200) {
                "La descripcion admite hasta 200 caracteres."
            }
            val directory = directory(owner)
            uuid(id)
            val file = index(directory)
            val items = entries(directory)
            val match = (0 until items.length()).firstOrNull { items.getJSONObject(it).getString("id") == id }
            // An id already in the index returns the stored entry unchanged, ignoring the new
            // text, voice and description, and does not bump revision.
            if (match != null) return@synchronized model(owner, directory, items.getJSONObject(match))
            val staging = File(directory, "$id.stage")
            val target = File(directory, "$id.png")
            require(staging.isFile) { "Elegí una imagen antes de guardar." }

            val entry = JSONObject()
                .put("id", id)
                .put("texto", clean)
                .put("descripcion", descriptionText ?: JSONObject.NULL)
                .put("textoVoz", voiceText ?: JSONObject.NULL)
                .put("mimeType", "image/png")
                .put("createdAt", System.currentTimeMillis())
                .put("imageFile", "$id.png")
            var output: FileOutputStream? = null
            try {
                // Copying rather than renaming keeps the staged image for a retry if the index
                // write below fails.
                staging.copyTo(target, overwrite = true)
                authorize(owner)
                output = file.startWrite()
                // put appends to items in place, and the whole array is rewritten.
                output.write(items.put(entry).toString().toByteArray(Charsets.UTF_8))
                // A session change here throws before commit, so the catch discards the new index
                // and the copied PNG.
                authorize(owner)
                file.finishWrite(output)
            } catch (e: Exception) {
                file.failWrite(output)
                target.delete()
                throw e
            }
            // The staged file is removed only after the index is committed.
            staging.delete()
            revision.value = revision.value + 1
            model(owner, directory, entry)
        }
    }

    companion object {
        /**
         * Held in the companion, so every instance in the process serializes on it and index
         * writes cannot interleave.
         */
        private val lock = Any()
    }
}

package com.lorrovo.frontend.features.rutinas.data.pictograms

import java.text.Normalizer

object PictogramSearch {
    /**
     * A blank query matches everything. Otherwise the query must appear in the name, category,
     * voice text or description, ignoring case and accents.
     */
    fun matches(pictogram: Pictogram, query: String): Boolean {
        val wanted = normalize(query)
        if (wanted.isEmpty()) return true
        return listOfNotNull(pictogram.nombre, pictogram.categoria, pictogram.textoVoz, pictogram.descripcion)
            .any { normalize(it).contains(wanted) }
    }

    private fun normalize(text: String): String =
        Normalizer.normalize(text.trim().lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
}

/*
 * Draws one row of a routine's step list: a numbered circle, the step name, and a badge showing
 * whether the step has a pictogram, followed by a divider. Paso stores no step type. The tipo
 * extension derives it from pictogramaRef, and the badge icon and its label both read that value,
 * so they always agree. Every color comes from the supplied palette.
 */
package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorrovo.frontend.core.design.HelpiPalette
import com.lorrovo.frontend.features.rutinas.domain.model.Paso

/**
 * index is the zero-based list position, and only the shown number depends on it.
 */
private class RoutineStepItem(
    private val palette: HelpiPalette,
    private val step: Paso,
    private val index: Int
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(11.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                    shape = CircleShape,
                    color = palette.surface
                ) {
                    Column(
                        modifier = Modifier
                            .size(28.dp)
                            .padding(top = 6.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Shown as a one-based number: index 0 displays "1" and index 4 displays
                        // "5".
                        Text(text = (index + 1).toString(), style = MaterialTheme.typography.labelLarge)
                    }
                }
                Text(
                    text = step.nombre,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelLarge
                )
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = palette.auxiliary
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        StepTypeMark(step = step)
                        Text(text = step.tipo.etiqueta(), style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
            // Drawn under every row, which separates consecutive steps.
            HorizontalDivider(color = palette.outline)
        }
    }
}

/** A step shows a pictogram when it has a pictogram reference, otherwise only its text. */
private enum class TipoPaso { PICTOGRAMA, TEXTO }

/**
 * A null, empty or whitespace-only reference gives TEXTO; for example, "  " gives TEXTO and any
 * non-blank reference gives PICTOGRAMA.
 */
private val Paso.tipo: TipoPaso
    get() = if (pictogramaRef.isNullOrBlank()) TipoPaso.TEXTO else TipoPaso.PICTOGRAMA

/**
 * Any value other than PICTOGRAMA maps to "Solo texto".
 */
private fun TipoPaso.etiqueta(): String = if (this == TipoPaso.PICTOGRAMA) "Con pictograma" else "Solo texto"

@Composable
private fun StepTypeMark(step: Paso) {
    Icon(
        if (step.tipo == TipoPaso.PICTOGRAMA) Icons.Rounded.Image else Icons.Rounded.TextFields,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
}

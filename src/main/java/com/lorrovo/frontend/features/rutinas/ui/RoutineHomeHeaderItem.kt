/*
 * Draws the header item at the top of the routines home list as two rows: a fixed title with
 * tagline and an optional history button, then a greeting with the date and a circular account
 * button. All inputs come through the constructor, and `Content` must be called from within a lazy
 * list item.
 */
package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lorrovo.frontend.core.design.HelpiScreenHeader
import com.lorrovo.frontend.core.design.LocalHelpiPalette
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * A null `onHistory` hides the history button entirely. The subtitle shows the given `date`, not
 * the current day.
 */
internal class RoutineHomeHeaderItem(
  private val onHistory: (() -> Unit)?,
  private val onAccount: () -> Unit,
  private val displayName: String?,
  private val date: LocalDate,
) {
  @Composable
  fun LazyItemScope.Content() {
    Row(
      Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.SpaceBetween,
    ) {
      // `weight(1f)` gives the text column the leftover width, so the trailing icon button keeps
      // its size and stays at the end.
      Column(Modifier.weight(1f)) {
        Text("Rutinas", style = MaterialTheme.typography.titleLarge)
        Text(
          "Actividades cotidianas, un paso a la vez.",
          style = MaterialTheme.typography.bodySmall,
          color = LocalHelpiPalette.current.supportingText,
        )
      }

      // History button is only shown when a handler is provided.
      onHistory?.let { openHistory ->
        IconButton(
          onClick = openHistory,
          content = RoutineHomeHistoryIcon(),
        )
      }
    }

    Row(
      Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Column(Modifier.weight(1f)) {
        // A null or blank name such as "  " falls back to "Tu día". A non-blank name N becomes
        // "Hola, N" with N unchanged. The subtitle always uses the Argentine Spanish locale,
        // whatever the device locale is: full weekday, day number, "de", full month name.
        HelpiScreenHeader(
          title = displayName
            ?.takeIf(String::isNotBlank)
            ?.let { "Hola, $it" }
            ?: "Tu día",
          subtitle = date.format(
            DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", Locale("es", "AR")),
          ),
        )
      }
      // The 48 dp circle has an explicit accessibility label for screen readers. `displayName` is
      // passed along so the button's content can depend on it.
      Surface(
        onClick = onAccount,
        modifier = Modifier
          .size(48.dp)
          .semantics { contentDescription = "Abrir Cuenta" },
        shape = CircleShape,
        color = LocalHelpiPalette.current.auxiliary,
        border = BorderStroke(1.dp, LocalHelpiPalette.current.outline),
        content = RoutineHomeAccountContent(displayName),
      )
    }
  }
}

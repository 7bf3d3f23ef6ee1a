/*
 * Shows the pictogram browser in a full-screen dialog and reports the result as a nullable
 * pictogram id through onSelect. Choosing, removing, going back and dismissing from outside all
 * end in onDismiss.
 */
package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorrovo.frontend.features.rutinas.data.pictograms.Pictogram

/** Full-screen dialog over [PictogramBrowser]; offers removal when a pictogram is already selected. */
@Composable
fun SeleccionPictogramaDialog(
    pictograms: List<Pictogram>,
    selectedPictogramId: String?,
    onSelect: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // usePlatformDefaultWidth = false lifts the platform's width limit so the Surface below can
    // fill the window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // safeDrawingPadding keeps the browser clear of system bars and cutouts while the
        // background still covers the whole window.
        Surface(modifier = Modifier.fillMaxSize().safeDrawingPadding(), color = MaterialTheme.colorScheme.background) {
            // onSelect runs before onDismiss, so the caller receives the id (or null on removal)
            // before the dialog closes.
            PictogramBrowser(
                pictograms = pictograms,
                onChoose = { p -> onSelect(p.id); onDismiss() },
                onBack = onDismiss,
                selectedId = selectedPictogramId,
                onRemove = if (selectedPictogramId != null) {{ onSelect(null); onDismiss() }} else null,
            )
        }
    }
}

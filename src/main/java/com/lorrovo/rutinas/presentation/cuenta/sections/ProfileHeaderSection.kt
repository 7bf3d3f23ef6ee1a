/*
 * Shows a profile header with an 88 dp avatar above the name; the avatar is the photo decoded from
 * path or, without one, an outlined button showing the name's initial, and tapping either calls
 * change. Since produceState is keyed on path, a new path restarts decoding and the fallback shows
 * until a bitmap arrives.
 */
package com.lorrovo.rutinas.presentation.cuenta.sections

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ProfileHeaderSection(
    name: String,
    path: String?,
    change: () -> Unit
) {
    // Decodes the profile photo off the main thread, downsampled by 4
    val photo by produceState<Bitmap?>(null, path) {
        // A null path or a file that decodeFile cannot read leaves value null, so the initial
        // button stays.
        value = withContext(Dispatchers.IO) {
            path?.let {
                val opts = BitmapFactory.Options().apply {
                    // Each side is divided by 4, so a 4000x3000 photo decodes to 1000x750, a
                    // sixteenth of the pixels.
                    inSampleSize = 4
                }
                BitmapFactory.decodeFile(it, opts)
            }
        }
    }

    Column {
        photo?.let { bmp ->
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = "Cambiar foto de perfil",
                modifier = Modifier
                    .size(88.dp)
                    .clickable { change() }
            )
        } ?: OutlinedButton(
            modifier = Modifier.size(88.dp),
            onClick = change,
        ) {
            // An empty name has no first character and shows "?"; "ana" shows "A".
            Text(
                name.firstOrNull()?.toString()?.uppercase() ?: "?",
                style = MaterialTheme.typography.headlineLarge
            )
        }

        Text(
            name,
            style = MaterialTheme.typography.headlineSmall
        )
    }
}

/*
 * Launches MainActivity with the launcher intent that the package manager reports and checks that
 * the routines home shows the guest routine "Higiene por la mañana". The Compose clock is held and
 * moved five seconds by hand, so the start settles at a fixed point. The semantics tree is then
 * written to target/screen.txt and the window is drawn into target/screen.png.
 */
package com.lorrovo.rutinas.presentation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start, as the launcher opens it; also leaves the screen in target/screen.png and target/screen.txt. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun launcherIntentOpensTheRoutinesHomeAsGuest() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // With auto-advance off, animations and delays move only on advanceTimeBy, so both outputs
        // capture the same moment on every run.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            compose.mainClock.advanceTimeBy(5_000)
            File("target").mkdirs()
            // Int.MAX_VALUE prints the unmerged tree to its full depth.
            File("target/screen.txt").writeText(compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's current size, so the picture covers the whole
                // window.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            compose.onNodeWithText("Higiene por la mañana").assertExists()
        }
    }
}

package com.lorrovo.frontend.app

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository

/**
 * Keeps every argument of RutinasNavigation so the restart callback can replay the call unchanged.
 * The three recorded flag values are passed through as captured; only the composer and its flags
 * come from the caller.
 */
class RutinasNavigationContentLambda(
    val repository: RutinasRepository,
    val manager: EjecucionManager,
    val provider: SessionProvider,
    val modifier: Modifier,
    val content: Function3<Int, Composer, Int, Unit>,
    val rutinasTab: String,
    val personalEditor: Function2<Composer, Int, Unit>,
    val executionTab: String,
    val personalProfile: String,
    val content2: String,
    val title: String,
    val content3: Function2<Composer, Int, Unit>,
    val content4: Function2<Composer, Int, Unit>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Composer?, Int, Unit> {
    // Re-runs RutinasNavigation with the captured arguments when its scope recomposes.
    override fun invoke(p1: Composer?, p2: Int): Unit = rutinasNavigationRestart(
        repository, manager, provider, modifier, content, rutinasTab, personalEditor, executionTab,
        personalProfile, content2, title, content3, content4, changed, changed1, defaults, p1, p2
    )
}

package com.lorrovo.frontend.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository
import com.lorrovo.frontend.features.rutinas.domain.StepHelpContent

/**
 * Keeps every argument of RutinasNavigation so the call can be replayed unchanged.
 */
class RutinasNavigationContentLambda(
    val repository: RutinasRepository,
    val manager: EjecucionManager,
    val provider: SessionProvider,
    val modifier: Modifier,
    val content: @Composable (Int) -> Unit,
    val rutinasTab: String?,
    val personalEditor: (@Composable () -> Unit)?,
    val executionTab: String?,
    val personalProfile: String?,
    val content2: String?,
    val title: String?,
    val content3: (@Composable () -> Unit)?,
    val content4: suspend (String) -> StepHelpContent,
) {
    // Re-runs RutinasNavigation with the captured arguments.
    @Composable
    operator fun invoke(): Unit = RutinasNavigation(
        repository, manager, provider, modifier, content, rutinasTab, personalEditor, executionTab,
        personalProfile, content2, title, content3, content4
    )
}

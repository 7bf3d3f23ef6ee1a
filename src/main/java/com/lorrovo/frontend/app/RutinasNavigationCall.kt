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
class RutinasNavigationCall(
    val repository: RutinasRepository,
    val executionManager: EjecucionManager,
    val session: SessionProvider,
    val modifier: Modifier,
    val accountContent: @Composable (Int) -> Unit,
    val accountLink: String?,
    val executionContactsContent: (@Composable () -> Unit)?,
    val displayName: String?,
    val notificationDestination: String?,
    val notificationEventId: String?,
    val notificationExecutionId: String?,
    val companionContent: (@Composable () -> Unit)?,
    val stepHelp: suspend (String) -> StepHelpContent,
) {
    // Re-runs RutinasNavigation with the captured arguments.
    @Composable
    operator fun invoke(): Unit = RutinasNavigation(
        repository, executionManager, session, modifier, accountContent, accountLink, executionContactsContent, displayName,
        notificationDestination, notificationEventId, notificationExecutionId, companionContent, stepHelp
    )
}

package com.lorrovo.frontend.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.ExecutionHistoryRepository
import com.lorrovo.frontend.features.rutinas.ui.ExecutionHistoryScreen

/**
 * Content for the execution history route. The optional `executionId` argument
 * is passed on to [ExecutionHistoryScreen]; going back pops the back stack.
 */
internal class ExecutionHistoryContent(
    private val history: ExecutionHistoryRepository,
    private val nav: NavHostController,
    private val session: SessionProvider,
) {
    @Composable
    operator fun invoke(
        composableScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed by the session identity, so remembered UI is disposed when the
        // effective account changes.
        key(session.identity()) {
            // Null when the route carries no arguments or no executionId. The screen then gets no
            // initial execution.
            val executionId = entry.arguments?.getString("executionId")
            // Remembered per controller so the callback keeps its identity across
            // recompositions.
            val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
            // Only the repository and the back callback are passed. Everything the screen
            // remembers lives inside the session key, so it is rebuilt for a new account.
            ExecutionHistoryScreen(
                repository = history,
                executionId = executionId,
                onBack = onBack,
            )
        }
    }
}

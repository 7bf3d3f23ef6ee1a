/*
 * Navigation destination that shows a back button above a content area filling the rest of the
 * screen. The system back gesture and the button both pop the back stack. The content area shows
 * the execution contacts composable when one is supplied; otherwise it shows the account content,
 * passing it the current value of accountRootRequest.
 */
package com.lorrovo.frontend.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class HelpContactsRoute(
    private val nav: NavHostController,
    private val executionContactsContent: (@Composable () -> Unit)?,
    private val accountContent: @Composable (Int) -> Unit,
    private val accountRootRequest: MutableState<Int>
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Keyed on nav, so the lambda keeps its identity across recompositions. The trailing Unit
        // discards the Boolean from popBackStack so that the lambda fits onBack's () -> Unit type.
        val goBack = remember(nav) {
            {
                nav.popBackStack()
                Unit
            }
        }
        BackHandler(onBack = goBack)

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val goBackButton = remember(nav) {
                {
                    nav.popBackStack()
                    Unit
                }
            }
            TextButton(onClick = goBackButton) { Text(stringResource(R.string.account_back_to_rutinas)) }
            // weight(1f) gives this box all the height left below the button, so the hosted
            // content gets a bounded area.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                if (executionContactsContent != null) {
                    executionContactsContent()
                } else {
                    // Reading .value during composition makes this route recompose whenever
                    // accountRootRequest changes, handing the new Int to accountContent.
                    accountContent(accountRootRequest.value)
                }
            }
        }
    }
}

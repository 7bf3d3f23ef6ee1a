package com.lorrovo.frontend.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry

/**
 * Body of the account destination. The animated scope and back-stack entry are never read here.
 */
internal class RutinasNavigationAccountEntry(
    private val accountContent: @Composable (Int) -> Unit,
    private val accountRootRequest: MutableState<Int>
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The root request counter is read on each composition and passed to the account content.
        accountContent.invoke(accountRootRequest.value)
    }
}

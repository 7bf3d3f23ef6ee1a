package com.lorrovo.frontend.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry

/**
 * Content for the companion destination: [companionContent] when present,
 * otherwise [accountContent] with the current account root request.
 */
internal class CompanionOrAccountContent(
    private val companionContent: (@Composable () -> Unit)?,
    private val accountContent: @Composable (Int) -> Unit,
    private val accountRootRequest: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        composableScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The account request is read only in this branch. While companion content exists, request
        // changes do not recompose this content.
        if (companionContent != null) {
            companionContent()
        } else {
            accountContent(accountRootRequest.value)
        }
    }
}

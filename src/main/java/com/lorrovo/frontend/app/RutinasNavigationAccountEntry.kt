package com.lorrovo.frontend.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry

/**
 * Body of the account destination. The animated scope and back-stack entry are never read here.
 */
internal class RutinasNavigationAccountEntry(
    private val accountContent: Function3<Int, Composer, Int, Unit>,
    private val accountRootRequest: MutableState<Int>
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C317@15746L34:RutinasNavigation.kt#te1i9k")
        if (isTraceInProgress()) {
            traceEventStart(
                -404998800, changed, -1,
                "com.lorrovo.frontend.app.RutinasNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RutinasNavigation.kt:317)"
            )
        }
        // The root request counter is read through rutinasNavigationAccountRootRequest on each
        // composition and passed to the account content with no change flags.
        accountContent.invoke(rutinasNavigationAccountRootRequest(accountRootRequest), composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

/*
 * Defines a fixed set of tabs, each pairing a route string with a display label and a rounded
 * Material icon.
 */
package com.lorrovo.frontend.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.PersonOutline
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each constant's ordinal and the order returned by entries, so reordering
 * constants changes any iteration or index over them.
 */
enum class HelpiTab(
    val route: String,
    val label: String,
    val icon: ImageVector,
) {
    PICTOGRAMS(
        route = "pictogramas",
        label = "Pictogramas",
        icon = Icons.Rounded.GridView,
    ),
    ROUTINES(
        route = "rutinas",
        label = "Rutinas",
        icon = Icons.Rounded.Checklist,
    ),
    ACCOUNT(
        route = "cuenta",
        label = "Cuenta",
        icon = Icons.Rounded.PersonOutline,
    ),
}

/*
 * Draws a white back-arrow icon button that pops the given NavController's back stack, with its
 * content description chosen through L.
 */
package com.rentetor.tracker.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.rentetor.tracker.util.L

internal class SatelliteBackButton(private val nav: NavController) {
    @Composable
    operator fun invoke() {
        // The Boolean returned by popBackStack is discarded, so a tap on an empty back stack goes
        // unreported.
        IconButton(onClick = { nav.popBackStack() }) {
            Icon(Icons.Default.ArrowBack, contentDescription = L("返回", "Back"), tint = Color.White)
        }
    }
}

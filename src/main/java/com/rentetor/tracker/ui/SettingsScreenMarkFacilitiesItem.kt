/*
 * Renders one settings row whose action opens the "poi_mark" route.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.rentetor.tracker.util.L

@Composable
internal fun LazyItemScope.SettingsScreenMarkFacilitiesItem(
    nav: NavController,
) {
    val s = L("设施标注（补大厅/停车场）", "Mark facilities")
    // The route string must match a destination in the NavController's graph, or navigate throws.
    CfgSetRow(s, null, false) { nav.navigate("poi_mark") }
}

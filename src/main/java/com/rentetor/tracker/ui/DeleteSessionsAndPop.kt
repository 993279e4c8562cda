/*
 * Runs session deletion on the IO dispatcher, then pops the back stack once deletion finishes.
 */
package com.rentetor.tracker.ui

import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteSessionsAndPop(nav: NavController, ids: List<Long>) {
    withContext(Dispatchers.IO) { deleteSessions(ids) }
    nav.popBackStack()
}

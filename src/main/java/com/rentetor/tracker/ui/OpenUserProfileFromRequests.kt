/*
 * A callable that, when invoked, navigates to Routes.user for the stored user's id, the same as
 * OpenUserProfileFromFriends.
 */
package com.rentetor.tracker.ui

import androidx.navigation.NavController
import com.rentetor.tracker.Routes
import com.rentetor.tracker.account.User

class OpenUserProfileFromRequests(
    private val nav: NavController,
    private val user: User,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.user(user.id))
    }
}

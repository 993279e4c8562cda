/*
 * A callable that, when invoked, navigates to the route Routes.user builds from the stored user's
 * id.
 */
package com.rentetor.tracker.ui

import androidx.navigation.NavController
import com.rentetor.tracker.Routes
import com.rentetor.tracker.account.User

class OpenUserProfileFromFriends(
    private val nav: NavController,
    private val user: User,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.user(user.id))
    }
}

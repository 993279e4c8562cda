/*
 * Groups three user lists: friends, incoming and outgoing; data-class equality compares all three.
 */
package com.rentetor.tracker.account

data class Friends(
    val friends: List<User>, val incoming: List<User>, val outgoing: List<User>,
)

/*
 * Lighter group summary with an online count and no member list; course defaults to empty when
 * omitted.
 */
package com.rentetor.tracker.account

data class LiveGroup(val id: String, val code: String, val name: String, val online: Int, val course: String = "")

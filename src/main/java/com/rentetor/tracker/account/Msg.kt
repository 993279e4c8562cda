/*
 * Holds one message's sender, text and timestamp; every other field defaults to an empty string.
 */
package com.rentetor.tracker.account

data class Msg(
    val from: String,
    val text: String,
    val ts: Long,
    val kind: String = "",
    val groupCode: String = "",
    val groupName: String = "",
    val title: String = "",
    val url: String = "",
    val button: String = ""
)

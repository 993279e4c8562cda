/*
 * Pairs a chat partner with the latest message, unread count and flags.
 */
package com.rentetor.tracker.account

data class ChatThread(
    val user: User,
    val last: Msg,                 // 最后一条消息
    val unread: Int,               // 未读数
    val friend: Boolean,
    val official: Boolean = false
)

/*
 * A student on a booking: a registered user when userId is non-blank, otherwise a predefined
 * visitor.
 */
package com.rentetor.tracker.account

import com.rentetor.tracker.util.L

data class BookingStudent(
    val userId: String = "",      // 注册用户填 userId; 节点访客留空
    val nickname: String = "",    // 该用户的昵称
    val avatar: String? = null,
    val gone: Boolean = false,    // true=关联账号已注销
    val name: String = "",        // 节点预定义访客用
    val phone: String = "",
    val email: String = ""
) {
    val isUser: Boolean get() = userId.isNotBlank()
    /**
     * A blank nickname falls back to the L text when gone, else "?"; visitors show name even if
     * blank.
     */
    val label: String get() = if (isUser) nickname.ifBlank { if (gone) L("已注销","Deleted") else "?" } else name
}

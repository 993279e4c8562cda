/*
 * Account profile with identity, display, award, privilege, email and blocked-list fields. Most
 * fields have empty, zero or true defaults, so only id, username, nickname and the nullable avatar
 * must be passed.
 */
package com.rentetor.tracker.account

data class User(
    val id: String,
    val username: String,
    val nickname: String,
    val avatar: String?,
    val no: Long = 0,
    val hasPassword: Boolean = true,
    val bio: String = "",
    val gender: String = "",
    val region: String = "",
    val official: Boolean = false,
    val awards: List<Map<String, String>> = emptyList(),
    val privileges: List<String> = emptyList(),
    val birthday: String = "",
    val email: String = "",
    val emailSuggest: String = "",
    val blocked: List<String> = emptyList(),  // 拉黑列表
)

package com.rentetor.tracker.account

/**
 * 教练资料：姓名、所属雪场、教学方向、等级、证书与联系方式。
 */
data class CoachProfile(
    val realName: String = "", val resortId: String = "", val resortName: String = "",
    val discipline: String = "",
    val levels: List<String> = emptyList(),
    val certs: List<CoachCert> = emptyList(),
    val email: String = "", val phone: String = "", val since: String = ""
)

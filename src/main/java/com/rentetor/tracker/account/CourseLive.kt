package com.rentetor.tracker.account

import org.json.JSONObject

/** 课程实时状态：课程信息、教练、成员名单、二维码及原始响应。 */
data class CourseLive(
    val course: CourseInfo,
    val coachName: String,
    val coachAvatar: String?,
    val members: List<CourseMember>,
    val qr: QrCode?,
    val raw: JSONObject,
)

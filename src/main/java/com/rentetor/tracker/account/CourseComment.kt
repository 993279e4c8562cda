package com.rentetor.tracker.account

/**
 * 学员评语：文字内容与各项技能的评分。
 */
data class CourseComment(val text: String = "", val skills: Map<String, Int> = emptyMap())

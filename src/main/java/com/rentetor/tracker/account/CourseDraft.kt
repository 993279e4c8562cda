package com.rentetor.tracker.account

/**
 * 点评编辑器的可编辑态：教练总结、每位学员的评语 [students] 与附加项 [ext]。
 */
data class CourseDraft(val coachSum: CourseSum?, val students: List<DraftStudent>, val ext: List<DraftExt>)

package com.rentetor.tracker.account

/**
 * 一节课的整包读取结果：课程状态、轨迹、点评草稿、已发送点评、照片，以及 [mine] 这条学员评语。
 */
class CourseDetail(
    val live: CourseLive,
    val tracks: List<CourseTrack>,
    val draft: CourseDraft?,
    val sent: CourseSent?,
    val photos: List<Pair<String, String>>,
    val mine: DraftStudent?
)

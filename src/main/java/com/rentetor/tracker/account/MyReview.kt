package com.rentetor.tracker.account

/** 我的点评摘要。 */
data class MyReview(
    val id: String,
    val stars: Int,
    val text: String,
    val tag: String,
    val ts: Long,
    val status: String,
    val reply: String
)

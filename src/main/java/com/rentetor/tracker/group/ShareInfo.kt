package com.rentetor.tracker.group

/** 分享链接 */
data class ShareInfo(val url: String, val expires: Long, val byName: String)

package com.rentetor.tracker.data

/** 共享的雪场信息。 */
data class ResortInfo(
    val slug: String,
    val zh: String,
    val en: String,
    val intro: String,
    val cc: String,
    val lat: Double,
    val lon: Double,
    val stats: ResortStats?,
    val webUrl: String,
    val updatedAt: Long,
) {
    /** 显示名：优先中文 zh，其次英文 en，均空时退到调用方传入的名称。 */
    fun title(fallback: String): String = zh.ifBlank { en }.ifBlank { fallback }
}

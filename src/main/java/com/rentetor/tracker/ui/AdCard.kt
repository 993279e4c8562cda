package com.rentetor.tracker.ui

/**
 * 端内推广卡（已按当前语言挑好字段）。id 用于上报点击；
 * image 是绝对地址（相对路径已补上站方域名）。
 */
data class AdCard(
    val id: String, val title: String, val text: String,
    val image: String?, val url: String?, val tag: String, val color: String,
)

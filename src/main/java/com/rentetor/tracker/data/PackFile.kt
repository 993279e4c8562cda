package com.rentetor.tracker.data

/** 包中的一个文件：文件名、下载地址与字节数。 */
data class PackFile(
    val file: String,
    val url: String,
    val bytes: Long,
)

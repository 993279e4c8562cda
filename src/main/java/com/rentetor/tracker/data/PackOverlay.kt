package com.rentetor.tracker.data

import java.io.File

/** 给地图用的离线包快照：png / bbox 为 null 表示没有可用的离线包。 */
data class PackOverlay(val png: File?, val bbox: DoubleArray?, val slug: String? = null)

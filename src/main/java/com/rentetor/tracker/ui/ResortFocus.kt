package com.rentetor.tracker.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 待聚焦雪场卡的单槽位信号：后写入的覆盖先写入的。
 */
object ResortFocus {
    /** 待聚焦的目标卡；为 null 时表示无目标。 */
    val center = MutableStateFlow<CoverCard?>(null)
}

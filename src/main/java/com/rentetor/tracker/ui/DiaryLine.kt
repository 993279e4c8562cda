/*
 * One drawn track piece, with points and speeds in matching order.
 */
package com.rentetor.tracker.ui

import androidx.compose.ui.geometry.Offset

class DiaryLine(
    val run: Boolean,                           // 是否为滑降段
    val pts: List<Offset>,                      // 已投影的画布坐标
    val spd: List<Double>,                      // 每点速度
)

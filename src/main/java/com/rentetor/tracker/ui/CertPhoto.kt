package com.rentetor.tracker.ui

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 一张凭证照片：id + 可观察的缩略图（可为空，之后可补上）。 */
internal class CertPhoto(val id: String, thumb: Bitmap?) { var thumb by mutableStateOf(thumb) }

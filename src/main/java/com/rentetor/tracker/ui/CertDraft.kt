/*
 * Holds an editable certificate draft as Compose snapshot state, so edits to org, level or the
 * photo list recompose readers. The constructor's photos are copied into a new observable list.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * 证书草稿：发证单位/等级 + 凭证照片列表（均为可观察状态）。
 */
internal class CertDraft(org: String, level: String, photos: List<CertPhoto>) {
    var org by mutableStateOf(org)
    var level by mutableStateOf(level)
    val photos: SnapshotStateList<CertPhoto> = mutableStateListOf<CertPhoto>().also { it.addAll(photos) }
}

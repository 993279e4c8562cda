package com.rentetor.tracker.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.rentetor.tracker.account.CourseSum
import com.rentetor.tracker.account.CourseTrack
import com.rentetor.tracker.account.DraftStudent
import com.rentetor.tracker.account.SkillItem
import com.rentetor.tracker.util.L

/** One student's card on the summary edit screen; every per-student map is keyed by track.userId. */
internal class CourseTrackCard(
    val track: CourseTrack,
    val student: DraftStudent?,
    val coachSum: CourseSum?,
    val texts: SnapshotStateMap<String, String>,
    val isBoard: Boolean,
    val board: MutableState<List<SkillItem>>,
    val ski: MutableState<List<SkillItem>>,
    val levels: SnapshotStateMap<String, Map<String, Int>>,
    val boardFor: SnapshotStateMap<String, Boolean>,
    manageForState: MutableState<Boolean?>,
    addForState: MutableState<Boolean?>,
    val lastGen: SnapshotStateMap<String, String>,
    val askReplace: MutableState<Pair<String, String>?>,
) {
    var manageFor by manageForState
    var addFor by addForState
}

internal fun courseTrackLabel(track: CourseTrack): String =
    L("给 ${track.nickname} 的点评", "Notes for ${track.nickname}")

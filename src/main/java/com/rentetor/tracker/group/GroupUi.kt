/*
 * Holds one immutable snapshot of the group feature; GroupState starts its StateFlow from the
 * all-default instance, which readers observe through GroupState.ui.
 */
package com.rentetor.tracker.group

import com.rentetor.tracker.account.Group

/**
 * Defaults describe an inactive, IDLE state with no room, members, own fix, meeting point or
 * clips, so nullable fields mean not yet known.
 */
data class GroupUi(
    val active: Boolean = false,
    val status: ConnStatus = ConnStatus.IDLE,
    val room: String? = null,
    val myId: String = "",
    val members: Map<String, Member> = emptyMap(),
    val talker: String? = null,
    val meTalking: Boolean = false,
    val myLat: Double? = null,       // own last fix
    val myLon: Double? = null,
    val myAlt: Double? = null,
    val message: String? = null,     // last event line for the panel
    val group: Group? = null,
    val meet: MeetPoint? = null,
    val share: ShareInfo? = null,
    val alert: GroupAlert? = null,
    val recent: List<VoiceClip> = emptyList(),
    val recorders: Set<String> = emptySet(),
    val playingClip: String? = null,
)

/*
 * Central table of navigation route strings: constants name fixed destinations, TABS groups the
 * six bottom-navigation ones, and the functions build parameterised routes by appending arguments
 * as path segments or query parameters.
 */
package com.rentetor.tracker

import android.net.Uri

object Routes {
    // bottom-nav tabs
    const val HOME = "home"
    const val TRACKS = "tracks"
    const val RECORD = "record"
    const val FRIENDS = "friends"
    const val MESSAGES = "messages"
    const val PROFILE = "profile"

    // not part of the tab set
    const val WELCOME = "welcome"

    // secondary screens
    const val LOGIN = "login"
    const val ADD_FRIEND = "addFriend"
    const val BETA = "beta"
    const val BLOCKS = "blocks"
    const val COACH = "coach"
    const val GROUP = "group"
    const val HELP = "help"
    const val HONORS = "honors"
    const val MY_QR = "myqr"
    const val OFFLINE_PACKS = "offline_packs"
    const val REFERRAL = "referral"
    const val RESORTS = "resorts"
    const val ROADBOOK = "roadbook"
    const val ROOM = "room"
    const val SATELLITE = "satellite"
    const val SCAN = "scan"
    const val SETTINGS = "settings"
    const val POI_MARK = "poi_mark"
    const val RECORD_DIAG = "record_diag"

    /** Bottom-nav tab routes. */
    val TABS = setOf(HOME, TRACKS, RECORD, FRIENDS, MESSAGES, PROFILE)
    /**
     * Arguments become a path segment, for example diary(19000) gives "diary/19000".
     */
    fun diary(epochDay: Long) = "diary/" + epochDay
    fun user(id: String) = "user/" + id
    fun groupQr(id: String) = "groupqr/" + id
    fun chat(id: String) = "chat/" + id
    /**
     * Stars go in as a query parameter that defaults to zero, so review() yields "review?stars=0".
     */
    fun review(stars: Int = 0) = "review?stars=$stars"
    fun day(epochDay: Long) = "day/" + epochDay
    fun resort(id: Long) = "resort/" + id
    fun weather(resortId: Long) = "weather/" + resortId
    fun transport(resortId: Long) = "transport/" + resortId
    fun georef(mapId: Long) = "georef/" + mapId
    /**
     * The path is URI-encoded so slashes, spaces or ampersands cannot split the route, and
     * resortId defaults to 0; importMap("/a b") gives "import?path=%2Fa%20b&resortId=0".
     */
    fun importMap(path: String, resortId: Long = 0L) = "import?path=${Uri.encode(path)}&resortId=$resortId"
}

/*
 * Watches the live list for groups with online friends and joins at most one automatically, but
 * only when no group is active. check runs the cheap tests first (setting on, logged in, not
 * active, fine location granted, some live entry with someone online that was not left today)
 * before marking itself busy and calling the network. Friend ids are cached between runs, while
 * the group list is fetched on every run. A successful join publishes the group name through
 * joined until clearBanner resets it.
 */
package com.rentetor.tracker.group

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.RingtoneManager
import androidx.core.content.ContextCompat
import com.rentetor.tracker.account.Api
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 自动组队:登录后留意直播排里有没有在线好友,有就自动连上组队。
 *
 * 已在活跃组队中时什么都不做;只有现在不组队时才会自动接入。手动退过队的直播排当天不自动再进。
 */
object AutoJoin {

    /**
     * Stops overlapping check runs; it is set only after the early returns and is always reset in
     * finally.
     */
    @Volatile private var busy = false
    private var friendIds: Set<String> = emptySet()
    /**
     * Time in milliseconds of the last successful friend fetch; 0 forces a fetch on the first run.
     */
    private var friendsAt = 0L
    // 刚自动接入的组名,用于弹一次提示横幅
    private val _joined = MutableStateFlow<String?>(null)
    val joined: StateFlow<String?> = _joined

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("group", Context.MODE_PRIVATE)

    fun enabled(ctx: Context) = prefs(ctx).getBoolean("autoJoin", true)

    fun setEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("autoJoin", on).apply()
    }

    // 尊重退队:这个排被我手动退掉了,今天别再自动进
    fun userLeft(ctx: Context, code: String) {
        prefs(ctx).edit().putString("left_$code", java.time.LocalDate.now().toString()).apply()
    }

    /**
     * The stored value is a date string, so a leave recorded on an earlier day no longer matches
     * and auto join resumes.
     */
    private fun leftToday(ctx: Context, code: String) =
        prefs(ctx).getString("left_$code", "") == java.time.LocalDate.now().toString()

    fun clearBanner() { _joined.value = null }

    /** 检查是否有在线好友所在的直播排,有就自动连队 */
    suspend fun check(ctx: Context) {
        if (busy || !enabled(ctx)) return
        if (Api.me.value == null) return
        val ui = GroupState.ui.value
        if (ui.active) return   // 活跃队不碰
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return   // 没有定位权限就不进
        val cands = Api.badges.value.live.filter { it.online > 0 && !leftToday(ctx, it.code) }
        if (cands.isEmpty()) return
        busy = true
        try {
            // 好友表最多每 5 分钟拉一次
            if (System.currentTimeMillis() - friendsAt > 5 * 60_000L) {
                // On failure the old friend set and timestamp are kept, so the next check retries
                // the fetch.
                runCatching { Api.friends() }.onSuccess {
                    friendIds = it.friends.map { f -> f.id }.toSet()
                    friendsAt = System.currentTimeMillis()
                }
            }
            val groups = runCatching { Api.groups() }.getOrNull() ?: return  // 拿不到组列表就不进
            for (d in cands) {
                val g = groups.firstOrNull { it.code == d.code } ?: continue
                if (g.onlineIds.none { it in friendIds }) continue   // 没有在线好友的排跳过
                if (GroupState.ui.value.active) return               // 期间已进入组队
                // Saved before the join attempt, so it stays saved even when the join fails.
                GroupPrefs.saveLastGroup(ctx, g.code, g.name)
                val ok = runCatching { GroupService.join(ctx, GroupPrefs.server(ctx), g.code) }.isSuccess
                if (ok) {
                    _joined.value = g.name
                    // 播放一声通知提示音
                    runCatching {
                        RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
                    }
                }
                // Stops after the first candidate with an online friend, whether the join
                // succeeded or not.
                return  // 一次最多进一个排
            }
        } finally { busy = false }
    }
}

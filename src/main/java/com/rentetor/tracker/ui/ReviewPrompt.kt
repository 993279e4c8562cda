/*
 * Decides whether to invite a store review, using the review_prompt preferences, which hold an
 * asked counter and a never flag. Callers check shouldAsk, then call asked or never to record the
 * answer.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.content.SharedPreferences

import com.rentetor.tracker.account.Api

/**
 * 应用商店好评邀请。
 * 时机：当天滑行≥3 次且已登录 → 最多问 2 次；
 * 选了「不再提醒」后永久不再问。
 */
object ReviewPrompt {
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("review_prompt", Context.MODE_PRIVATE)

    /** runsToday = 今天的滑行次数。 */
    fun shouldAsk(ctx: Context, runsToday: Int): Boolean {
        val p = prefs(ctx)
        return runsToday >= 3 && !p.getBoolean("never", false)
            && p.getInt("asked", 0) < 2 && Api.me.value != null
    }

    /**
     * Reads the count, then stores it plus one; apply() writes asynchronously.
     */
    fun asked(ctx: Context) { val p = prefs(ctx); p.edit().putInt("asked", p.getInt("asked", 0) + 1).apply() }
    fun never(ctx: Context) { prefs(ctx).edit().putBoolean("never", true).apply() }
}

/*
 * Decides whether the welcome page should show, which is only when no account is loaded and the
 * stored flag is unset; done sets that flag.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.content.SharedPreferences

import com.rentetor.tracker.account.Api

/** 欢迎页：未登录且尚未看过时出现一次。 */
object Welcome {
    private fun accountPrefs(ctx: Context) = ctx.getSharedPreferences("account", Context.MODE_PRIVATE)

    fun needed(ctx: Context): Boolean =
        Api.me.value == null && !accountPrefs(ctx).getBoolean("welcome_done", false)

    /**
     * apply updates the in-memory preferences at once, so a later needed call returns false even
     * before the disk write ends.
     */
    fun done(ctx: Context) = accountPrefs(ctx).edit().putBoolean("welcome_done", true).apply()
}

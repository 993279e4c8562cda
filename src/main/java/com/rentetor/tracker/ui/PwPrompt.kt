/*
 * Decides when to prompt a signed-in user without a password to set one: trigger arms the prompt,
 * shouldAsk checks the limits and shown records each display.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.content.SharedPreferences

import com.rentetor.tracker.account.Api

object PwPrompt {
    @Volatile
    public var openNow: Boolean = false
    private fun p(ctx: Context): SharedPreferences = ctx.getSharedPreferences("account", Context.MODE_PRIVATE)
    public fun trigger(ctx: Context) {
        p(ctx).edit().putBoolean("pw_trigger", true).apply()
    }

    // Asks at most twice, at least three days apart
    public fun shouldAsk(ctx: Context): Boolean {
        val u = Api.me.value ?: return false
        val sp = p(ctx)
        // pw_last defaults to 0, so the first ask passes the time check; shown does not clear
        // pw_trigger.
        return !u.hasPassword && sp.getBoolean("pw_trigger", false) &&
            sp.getInt("pw_count", 0) < 2 &&
            (System.currentTimeMillis() - sp.getLong("pw_last", 0)) > 259_200_000
    }

    public fun shown(ctx: Context) = p(ctx).edit()
        .putInt("pw_count", p(ctx).getInt("pw_count", 0) + 1)
        .putLong("pw_last", System.currentTimeMillis()).apply()
}

package com.rentetor.tracker

import android.content.Context
import androidx.navigation.NavController
import com.rentetor.tracker.qr.QrIntake
import com.rentetor.tracker.ui.navigateTab

// TEMPORARY BUILD SCAFFOLD, not app code: a copy of MainActivityKt.kt's openLink (which
// ui/ChatMessageItem.kt calls) for as long as MainActivityKt.kt is on tools/left-out.txt;
// tools/sources.sh drops it with the rest of the scaffold once MainActivityKt.kt compiles.

fun openLink(nav: NavController, ctx: Context, link: String) {
    // Trimming lets scanned or pasted text with surrounding whitespace still match.
    val l = link.trim()
    // The first matching branch wins. Exact names come before prefixes, and QrIntake is asked
    // before the http check, so a web link it claims goes to QrIntake. Anything unmatched is
    // ignored.
    when {
        l == "group" -> nav.navigate("group")
        l == "beta" || l.startsWith("snowprint://beta") -> nav.navigate("beta")
        l == "honors" || l.startsWith("snowprint://honors") -> nav.navigate("honors")
        l == "referral" || l.startsWith("snowprint://referral") -> nav.navigate("referral")
        l == "coach" || l.startsWith("snowprint://coach") -> nav.navigate("coach")
        l.startsWith("snowprint://course/") -> nav.navigate("course/" + l.removePrefix("snowprint://course/").substringBefore('?'))
        l == "messages" -> nav.navigateTab("messages")
        l == "friends" -> nav.navigateTab("friends")
        // For example, "chat:7" is passed to Routes.chat as "7".
        l.startsWith("chat:") -> nav.navigate(Routes.chat(l.removePrefix("chat:")))
        // The !! requires parse to return non-null for every string isOurs accepts, or this
        // throws.
        QrIntake.isOurs(l) -> { QrIntake.offer(ctx, QrIntake.parse(l)!!) }
        l.startsWith("http://") || l.startsWith("https://") -> {}
    }
}

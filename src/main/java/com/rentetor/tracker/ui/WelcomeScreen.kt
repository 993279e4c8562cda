/*
 * Draws the first-start screen: a title, a tagline, three buttons and the legal links. Each button
 * goes through the local go helper, which marks the welcome as done and then navigates. Navigating
 * pops the "welcome" route inclusively, so Back from the destination does not return to it.
 * LegalLinks keeps one remembered nullable title and body pair. A non-null pair shows InfoDialog,
 * and dismissing the dialog resets the pair to null.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.util.L

/** Terms and privacy links, each opening its text in a dialog. */
@Composable
internal fun LegalLinks() {
    // Null means no dialog is shown; otherwise the pair holds the dialog's title and body. A
    // second tap replaces the pair, so at most one dialog is open at a time.
    var show by remember { mutableStateOf<Pair<String, String>?>(null) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton({ show = L("用户协议", "Terms") to LegalText.terms }) { Text(L("用户协议", "Terms")) }
        TextButton({ show = L("隐私政策", "Privacy") to LegalText.privacy }) { Text(L("隐私政策", "Privacy")) }
    }
    // The pair is destructured into title and body; the dismiss lambda sets show back to null,
    // which removes the dialog on the next recomposition.
    show?.let { (t, b) -> InfoDialog(t, b) { show = null } }
}

/** First start: quick start, sign in / create, or look around first. Any choice marks the welcome as seen. */
@Composable
fun WelcomeScreen(nav: NavController) {
    val ctx = nav.context
    // Every choice, including the quick start and the look-around one, records the welcome as seen
    // before navigating.
    fun go(route: String) {
        Welcome.done(ctx)
        // With inclusive = true, the "welcome" entry itself leaves the back stack, not just the
        // entries above it.
        nav.navigate(route) { popUpTo("welcome") { inclusive = true } }
    }
    Column(Modifier.fillMaxSize().padding(32.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
        Text(L("雪迹传说", "Snowprint Legend"), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(L("记录滑雪轨迹，看雪场地图，和雪友组队对讲", "Record your runs, see resort maps, talk with your group"),
            textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The quick=true query argument goes to the same login route that the outlined button
        // opens without it.
        Button({ go("login?quick=true") }, Modifier.fillMaxWidth().padding(top = 24.dp)) { Text(L("快速开始", "Quick start")) }
        OutlinedButton({ go("login") }, Modifier.fillMaxWidth()) { Text(L("登录 / 注册", "Sign in / Create account")) }
        // Goes straight to home with no sign-in.
        TextButton({ go("home") }) { Text(L("先逛逛", "Look around first")) }
        LegalLinks()
    }
}

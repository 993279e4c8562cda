/*
 * Shows the offline map packs stored on the device with their sizes, and lets the user update one
 * pack, delete one, or delete all after a confirmation. On first composition it loads the pack
 * list from PackStore, then checks each pack for an update. The slugs found, together with a
 * missing manifest, decide whether a row's refresh button acts. Downloads run in a coroutine scope
 * tied to the composition, and the busy set swaps a row's buttons for a spinner until the download
 * ends. Each download, delete or delete-all finishes by calling reload, so the list and the size
 * total follow the store.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.data.PackStore
import com.rentetor.tracker.util.L
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Keeps all its state in remembered Compose state, so changing packs, busy, updates or
 * confirmClear recomposes the screen.
 */
@Composable
fun OfflinePacksScreen(nav: NavController) {
    val ctx = LocalContext.current
    // This scope is cancelled when the screen leaves the composition, so a download launched from
    // a row does not outlive the screen.
    val scope = rememberCoroutineScope()
    var packs by remember { mutableStateOf(emptyList<PackStore.Local>()) }
    // Holds the slugs of the packs being downloaded. Several slugs can be tracked at a time.
    var busy by remember { mutableStateOf(setOf<String>()) }
    var updates by remember { mutableStateOf(setOf<String>()) }   // 有新版本的 pack
    // While true, the delete-all dialog below the Scaffold is shown.
    var confirmClear by remember { mutableStateOf(false) }

    // Reassigning packs with a fresh list from the store triggers recomposition. Every action that
    // changes stored packs calls this afterwards.
    fun reload() { packs = PackStore.downloaded(ctx) }
    // 进入页就逐个检查已下载地图是否有更新，检查出错按无更新处理
    androidx.compose.runtime.LaunchedEffect(Unit) {
        reload()
        // The set is filled completely before it is assigned, so all update flags appear in one
        // recomposition. A pack that throws during the check is left out, because
        // getOrDefault(false) treats it as having no update.
        updates = HashSet<String>().apply { for (p in PackStore.downloaded(ctx)) if (runCatching { PackStore.needsUpdate(ctx, p.slug) }.getOrDefault(false)) add(p.slug) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(L("离线地图", "Offline maps")) },
                navigationIcon = { IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } }
            )
        }
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // The sum of all pack sizes in bytes, shown in the header. For example, packs of
            // 2_000_000 and 500_000 bytes give 2_500_000, shown as "2.5 MB".
            val total = packs.sumOf { it.bytes }
            Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp)) {
                Text(L("已下载 ${packs.size} 家 · 占用 ${fmtSize(total)}", "${packs.size} downloaded · ${fmtSize(total)}"), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                Text(
                    L("下载后没有信号也能看雪道图、定位和轨迹", "Available offline: trail map, position and tracks"),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
            HorizontalDivider()

            // An empty list shows a hint instead of the list, so the Delete all button is hidden.
            if (packs.isEmpty()) {
                Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(L("还没下载任何雪场", "No offline maps yet"), style = MaterialTheme.typography.titleMedium)
                    Text(L("在雪场页面点「下载离线雪道图」", "Tap “Download offline map” on a resort page"), style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 6.dp))
                }
            } else {
                // weight(1f) gives the list the space that is left, which keeps the Delete all
                // button below it visible.
                LazyColumn(Modifier.weight(1f)) {
                    // Keying rows by slug keeps each row's identity stable when reload replaces
                    // the list.
                    items(packs, key = { it.slug }) { p ->
                        val zh = p.manifest?.zh?.takeIf { it.isNotBlank() } ?: p.manifest?.en?.takeIf { it.isNotBlank() } ?: p.slug
                        val hasUpdate = p.slug in updates || p.manifest == null   // 无 manifest 也视为需要更新
                        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(zh, style = MaterialTheme.typography.titleSmall)
                                // The line joins the size, an optional 3D tag and an optional
                                // update tag, e.g. "12.3 MB · 3D+2D · update available".
                                Text(
                                    fmtSize(p.bytes) + (if (p.has3D) L(" · 3D+2D"," · 3D+2D") else "") + (if (hasUpdate) L(" · 有新版本"," · update available") else ""),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (hasUpdate) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // During a download the delete button is hidden as well, so a pack
                            // cannot be cleared while it is being downloaded.
                            if (p.slug in busy) {
                                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                            } else {
                                // The button only acts when hasUpdate is true; otherwise the click
                                // does nothing and the icon is greyed. busy is set before
                                // launching so the spinner replaces both buttons at once. After
                                // a successful download, the slug leaves updates and reload()
                                // picks up the new size.
                                IconButton(onClick = { if (hasUpdate) { busy = busy + p.slug; scope.launch { runCatching { PackStore.download(ctx, p.slug) }.onSuccess { updates = updates - p.slug }; busy = busy - p.slug; reload() } } }) {
                                    Icon(Icons.Filled.Refresh, contentDescription = L("更新", "Update"),
                                        tint = if (hasUpdate) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant)
                                }
                                // Deletes at once with no confirmation, unlike Delete all. The
                                // clear call runs on the click handler before reload.
                                IconButton(onClick = { PackStore.clear(ctx, p.slug); reload() }) {
                                    Icon(Icons.Filled.Delete, contentDescription = L("删除", "Delete"), tint = MaterialTheme.colorScheme.error)
                                }
                            }
                        }
                        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                    }
                }
                // Only sets the flag; the actual deletion happens in the dialog's confirm button.
                TextButton(
                    onClick = { confirmClear = true },
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 12.dp)
                ) { Text(L("全部删除", "Delete all"), color = MaterialTheme.colorScheme.error) }
            }
        }
    }

    // Confirming clears each pack in the current list one by one and then reloads. Dismissing or
    // cancelling only resets the flag.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = { packs.forEach { PackStore.clear(ctx, it.slug) }; confirmClear = false; reload() }) { Text(L("删除","Delete"), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text(L("取消","Cancel")) } },
            title = { Text(L("删除所有离线雪场？", "Delete all offline maps?")) },
            text = { Text(L("已下载的雪道图和轨迹会从本机清除，可随时重新下载。", "Downloaded trail data and tracks will be removed. You can re-download anytime.")) }
        )
    }
}

/**
 * Sizes under 1_000_000 bytes are shown in KB using whole-number division by 1024, e.g. 500_000
 * gives "488 KB". Larger sizes are divided by 1_000_000 and shown to one decimal, e.g. 2_500_000
 * gives "2.5 MB". Locale.US keeps the decimal point a dot whatever the device locale.
 */
private fun fmtSize(b: Long): String =
    if (b < 1_000_000) "${b / 1024} KB" else "%.1f MB".format(Locale.US, b / 1_000_000.0)

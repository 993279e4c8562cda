/*
 * Exposes promo cards from the site's ads endpoint as a StateFlow, filtered by the current
 * language and the date window. refresh first fills an empty list from the ads.json cache. Unless
 * forced or still inside the 30-minute window, it then fetches the cards, parses them and rewrites
 * the cache. clicked reports a tap on a fire-and-forget IO coroutine.
 */
package com.rentetor.tracker.ui

import android.content.Context
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.util.Lang
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * 端内推广卡配置：拉站方推广接口，按当前语言+投放日期挑出可展示的卡。
 *
 * 设计要点：
 * - 冷启动先读上次缓存秒出卡位，再刷新；拉不到就沿用缓存/空。
 * - 30 分钟节流：TTL 内不重复请求。
 */
object Ads {
    private const val ttlMs = 30 * 60_000L
    private val _cards = MutableStateFlow<List<AdCard>>(emptyList())
    /** 按当前语言与投放日期挑好的可展示卡。没有 = 空，刷新会补上。 */
    val cards: StateFlow<List<AdCard>> = _cards

    /**
     * Zero until the first successful fetch, so the first refresh always goes to the network.
     */
    private var loadedAt = 0L

    private fun cache(ctx: Context) = File(ctx.filesDir, "ads.json")

    /** 取推广卡。force=true 无视 TTL；否则 TTL 内直接返回已加载的卡位。 */
    suspend fun refresh(ctx: Context, force: Boolean = false) {
        if (_cards.value.isEmpty()) {
            // The cache is read only while the list is empty; a missing or unparsable file yields
            // an empty list.
            _cards.value = runCatching { parse(JSONObject(cache(ctx).readText())) }.getOrNull().orEmpty()
        }
        if (!force && System.currentTimeMillis() - loadedAt < ttlMs) return
        // On failure the current cards stay and loadedAt is unchanged, so the next call retries.
        val json = runCatching { Api.ads() }.getOrNull() ?: return
        loadedAt = System.currentTimeMillis()
        _cards.value = parse(json)
        // Cache write errors are ignored; the in-memory cards are already updated.
        runCatching { cache(ctx).writeText(json.toString()) }
    }

    /** 上报一次卡片点击（后台发，不阻塞跳转，失败不打扰）。 */
    fun clicked(c: AdCard) {
        CoroutineScope(Dispatchers.IO).launch { runCatching { Api.adClick(c.id) } }
    }

    private fun parse(json: JSONObject): List<AdCard> {
        val en = Lang.en
        val today = LocalDate.now().toString()            // yyyy-MM-dd，与 start/end 的日期部分做字符串比较
        val arr = json.optJSONArray("cards") ?: return emptyList()
        val out = ArrayList<AdCard>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val lang = o.optString("lang")              // zh / en 只在对应语言下展示，其余都展示
            if ((lang == "zh" && en) || (lang == "en" && !en)) continue
            val start = o.optString("start").take(10).ifBlank { null }   // 只取日期部分
            val end = o.optString("end").take(10).ifBlank { null }
            // Both bounds are inclusive, so a card whose end equals today still shows; a blank
            // bound means open-ended.
            if (start != null && today < start) continue
            if (end != null && today > end) continue
            fun loc(key: String): String =
                if (en) o.optString(key + "_en").ifBlank { o.optString(key) } else o.optString(key)
            // In English the title falls back from the _en key to the plain key. Cards without a
            // title are skipped, and the title stands in for a blank id.
            val title = loc("title"); if (title.isBlank()) continue
            val img = loc("image").ifBlank { null }?.let {
                if (it.startsWith("http")) it else Api.baseUrl() + it   // 相对路径补站方域名
            }
            out.add(
                AdCard(
                    id = o.optString("id").ifBlank { title },
                    title = title,
                    text = loc("text"),
                    image = img,
                    url = loc("url").ifBlank { null },
                    tag = loc("tag"),
                    color = o.optString("color").ifBlank { "#0B5FA5" },
                ),
            )
        }
        return out
    }
}

/*
 * Builds the ISO country list with names in the app's current locale. The fixed popular codes come
 * first in their listed order, and the rest follow sorted by display name. The result is cached
 * for each language flag.
 */
package com.rentetor.tracker.util

import java.util.Locale

/** 国家列表。名称跟随应用语言。 */
object Countries {
    data class Country(val code: String, val name: String)

    // 常用雪国置顶
    private val popular = listOf("CN","JP","KR","CH","AT","FR","IT","US","CA","NZ","AU","DE","NO","SE","FI","AD","ES")

    /**
     * Keyed by Lang.en, so each language builds its list once; access is synchronized in getAll.
     */
    private val cache = HashMap<Boolean, List<Country>>()

    fun getAll(): List<Country> = synchronized(cache) {
        val en = Lang.en
        cache[en] ?: run {
            val loc = Lang.locale
            val all = Locale.getISOCountries().map { code -> Country(code, Locale("", code).getDisplayCountry(loc)) }
            val byCode = all.associateBy { it.code }
            val head = popular.mapNotNull { byCode[it] }
            val tail = all.filter { it.code !in popular }.sortedBy { it.name }
            val list = head + tail
            cache[en] = list
            list
        }
    }

    /**
     * An unknown code returns the code itself; null returns an empty string.
     */
    fun name(code: String?): String = getAll().firstOrNull { it.code == code }?.name ?: code ?: ""
}

package com.rentetor.tracker.ui

import com.rentetor.tracker.util.Lang

/** The in-app language choices of [Lang], as the settings list shows them. */
internal enum class Language(val mode: String) {
    AUTO(Lang.AUTO), ZH(Lang.ZH), EN(Lang.EN);

    companion object {
        fun of(mode: String): Language = entries.firstOrNull { it.mode == mode } ?: AUTO
    }
}

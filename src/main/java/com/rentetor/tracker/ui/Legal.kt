/*
 * Holds the external page addresses. Terms and support are getters, so each read picks between two
 * addresses by Lang.en at that moment.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.util.Lang

/** 对外页面地址（隐私、条款、支持）。 */
object Legal {
    const val privacy = "https://snowapp.example/privacy"
    val terms: String
        get() = if (Lang.en) "https://snowapp.example/en/terms" else "https://snowapp.example/terms"

    val support: String
        get() = if (Lang.en) "https://snowapp.example/en/support" else "https://snowapp.example/support"
}

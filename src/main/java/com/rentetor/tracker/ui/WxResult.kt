/*
 * Bundles string-and-int pairs with a list of WxDay entries.
 */
package com.rentetor.tracker.ui

import kotlin.Pair

internal class WxResult(val points: List<Pair<String, Int>>, val days: List<WxDay>)

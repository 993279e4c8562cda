/*
 * A lambda that ignores its argument and always returns null.
 */
package com.rentetor.tracker.ui

internal val SkiAreaDefaultKey: (Any?) -> Nothing? = { null }

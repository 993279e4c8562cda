/*
 * A lambda that ignores its argument and always returns null.
 */
package com.rentetor.tracker.ui

internal val SearchPlaceDefaultKey: (Any?) -> Nothing? = { null }

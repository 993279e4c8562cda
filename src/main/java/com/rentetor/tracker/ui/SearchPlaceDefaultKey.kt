package com.rentetor.tracker.ui

/**
 * Yields null for any argument, which is ignored.
 */
private val SearchPlaceDefaultKey: (Any?) -> Nothing? = { null }

package com.rentetor.tracker.ui

/** One page of the georeferencing tutorial. */
internal class HelpStep(val title: String, val body: String)

package com.rentetor.tracker

/** Whether the app's activity is on screen (between onStart and onStop); read from worker threads. */
object AppVisible {
    @Volatile var visible: Boolean = false
}

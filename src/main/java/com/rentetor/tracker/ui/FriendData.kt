package com.rentetor.tracker.ui

/** A friend the settings list holds in its pending state; the list reads no member of it. */
internal class FriendData

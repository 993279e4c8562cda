package com.rentetor.tracker

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// TEMPORARY BUILD SCAFFOLD, not app code: while MainActivityKt.kt (the real SkiTheme and AppNav)
// is on tools/left-out.txt, tools/sources.sh adds this file so that MainActivity, and through it
// MessageCheck and SkiApp, compile. It is dropped as soon as MainActivityKt.kt compiles.

@Composable
fun SkiTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)

@Composable
fun AppNav() = Text("AppNav is still left out of the build")

package com.rentetor.tracker.ui

import android.graphics.Paint

// Greedy word wrap: a word that does not fit starts a new line; a single over-long word keeps its own line.
fun wrapLines(text: String, p: Paint, maxW: Float): List<String> {
  // Empty text splits into one empty word, so the result is an empty list.
  val words = text.split(" "); val out = mutableListOf<String>(); var cur = ""
  for (w in words) { val test = if (cur.isEmpty()) w else "$cur $w"; if (p.measureText(test) <= maxW || cur.isEmpty()) cur = test else { out.add(cur); cur = w } }
  if (cur.isNotEmpty()) out.add(cur); return out
}

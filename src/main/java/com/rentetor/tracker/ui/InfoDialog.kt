/*
 * Shows a modal alert with a semibold title, a body text and one "Luk" button. Both pressing the
 * button and a dismiss request call onDismiss, so the caller alone decides when the dialog goes
 * away.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun InfoDialog(
  title: String,
  body: String,
  onDismiss: () -> Unit,
) {
  // The body is capped at 420 dp and scrolls vertically, so long text scrolls inside the dialog
  // instead of stretching it.
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onClick = onDismiss) { Text("Luk") } },
    title = { Text(text = title, fontWeight = FontWeight.SemiBold) },
    text = {
      Text(
        text = body,
        modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
        fontSize = 13.sp,
        lineHeight = 19.sp,
      )
    },
  )
}

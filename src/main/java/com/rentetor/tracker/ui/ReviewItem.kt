/*
 * Renders a review form card with a star rating, a text field capped at 300 characters, optional
 * tag chips and a submit button. All form state lives in holders the caller passes in; this
 * composable only reads and writes them. Submit sets busy and calls Api.submitReview in the given
 * scope. On success it clears the form and bumps reload; on failure it writes an error into msg,
 * and busy is cleared either way.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.ApiException
import com.rentetor.tracker.util.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * reload is only ever incremented here, after a successful submit, so a caller can key a refresh
 * on its value.
 */
@Composable
fun ReviewItem(
    focus: FocusManager, scope: CoroutineScope,
    stars: MutableIntState,
    msg: MutableState<String?>,
    text: MutableState<String>,
    tags: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
    reload: MutableIntState,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                L("给雪迹传说打个分", "Rate Snowprint Legend"),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )

            // Choosing a rating drops any old result message, since it no longer matches the
            // current input.
            StarPicker(stars.intValue, onRatingChange = {
                stars.intValue = it; msg.value = null; focus.clearFocus()
            })

            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it.take(300) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = ReviewScreenPlaceholder,
                trailingIcon = {
                    IconButton(onClick = { focus.clearFocus(); text.value = "" }) {
                        Icon(Icons.Filled.Close,
                            contentDescription = null)
                    }
                },
                supportingText = { Text("${text.value.length}/300") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                minLines = 4,
            )

            Text(
                L("你是（可多选，也可不选）", "You are (optional, choose any)"),
                style = MaterialTheme.typography.labelMedium,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips appear in this fixed order, and a key missing from REVIEW_TAG_LABEL gets
                // an empty label rather than failing.
                for (tag in listOf("REVIEW_TAG_BEGINNER_DAD", "REVIEW_TAG_ENTHUSIAST", "REVIEW_TAG_MEDIA", "REVIEW_TAG_GUEST")) {
                    val on = tag in tags.value
                    FilterChip(
                        selected = on,
                        onClick = {
                            tags.value = if (on) tags.value - tag else tags.value + tag
                            focus.clearFocus()
                        },
                        label = { Text(REVIEW_TAG_LABEL[tag] ?: "") },
                    )
                }
            }

            // msg holds the last result: the success text, a distinct already-rated text for an
            // ApiException with status 409, or the error's own message or a fallback.
            msg.value?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }

            Button(
                onClick = {
                    busy.value = true; msg.value = null; focus.clearFocus()
                    scope.launch {
                        // Tags are sent as one comma-joined string, so {REVIEW_TAG_MEDIA,
                        // REVIEW_TAG_GUEST} becomes "REVIEW_TAG_MEDIA,REVIEW_TAG_GUEST" and no
                        // tags become an empty string; runCatching sends any thrown error to
                        // onFailure.
                        runCatching { Api.submitReview(stars.intValue, text.value.trim(), tags.value.joinToString(",")) }
                            .onSuccess {
                                // Resetting stars to 0 also disables the button until a new rating
                                // is picked.
                                text.value = ""; tags.value = emptySet(); stars.intValue = 0
                                msg.value = L("提交成功，审核后显示", "Submitted, shows after review")
                                reload.intValue++
                            }
                            .onFailure { e ->
                                msg.value =
                                    if (e is ApiException && e.status == 409) L("你已经评价过了，换个设备才能再评。",
                                        "You already rated. Switch device to rate again.")
                                    else (e.message ?: L("提交失败", "Submit failed"))
                            }
                        // Reached after either branch, so busy clears on success and failure
                        // alike.
                        busy.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !busy.value && stars.intValue > 0 && text.value.trim().length >= 5,
            ) { Text(if (stars.intValue > 0) "${L("提交", "Submit")} ${stars.intValue}★" else L("提交评分", "Submit Rating")) }

            Text(
                L(
                    "评价会以你的昵称和头像显示在官网 rating-site.example 上。审核只看是否含广告或违规内容，好评差评都会公开。",
                    "Reviews appear on rating-site.example with your nickname and photo. We only remove ads or abusive content; good and bad reviews are both published.",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/*
 * Lists three gender choices as radio rows, each pairing the value to store with its label.
 * Choosing a row saves that value under "gender" through meScreenSave, and the radio matching
 * user.gender is shown as selected.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.account.User
import com.rentetor.tracker.util.L
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun MeScreenGenderRadios(
    scope: CoroutineScope,
    context: Context,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    edit: MutableState<String?>,
    user: User,
) {
    Column {
        // The first item of each pair is the stored value and the second is the label; the empty
        // string stores the "Not shown" choice.
        listOf("男" to L("男", "Male"), "女" to L("女", "Female"), "" to L("不显示", "Not shown")).forEach { (v, lbl) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Tapping anywhere on the row saves, so the label is a tap target as well
                        // as the radio.
                        meScreenSave(scope, busy, msg, context, edit, "gender", v)
                    }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Selection is an exact match on user.gender, so a stored value outside these
                // three leaves no radio selected. The radio's own click makes the same save call
                // as the row.
                RadioButton(selected = user.gender == v, onClick = {
                    meScreenSave(scope, busy, msg, context, edit, "gender", v)
                })
                Text(lbl)
            }
        }
    }
}

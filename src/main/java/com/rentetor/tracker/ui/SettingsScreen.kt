package com.rentetor.tracker.ui

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.group.AutoJoin
import com.rentetor.tracker.group.GroupPrefs
import com.rentetor.tracker.group.Loud
import com.rentetor.tracker.tracking.RideAnnouncer
import com.rentetor.tracker.util.L
import com.rentetor.tracker.util.Lang

private val H = `ComposableSingletons$SettingsScreenKt`

/** 设置：频道与位置、对讲、地图标注、离线雪道图、缆车播报、语言、账号与关于。 */
@Composable
fun SettingsScreen(nav: NavController) {
    val context = LocalContext.current
    val shareLoc = remember { mutableStateOf(GroupPrefs.shareLocation(context)) }
    val shareBg = remember { mutableStateOf(GroupPrefs.shareInBackground(context)) }
    val prefs = remember { context.getSharedPreferences("ui", Context.MODE_PRIVATE) }
    val autoJoin = remember { mutableStateOf(AutoJoin.enabled(context)) }
    val showCredit = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<FriendData?>(null) }
    val volKey = remember { mutableStateOf(GroupPrefs.volumeKeyPtt(context)) }
    val boost = remember { mutableFloatStateOf(Loud.boost(context)) }
    val headset = remember { mutableStateOf(GroupPrefs.headsetPtt(context)) }
    val langMode = remember { mutableStateOf(Lang.mode(context)) }
    val draft = remember { mutableStateOf<String?>(null) }
    val lang = remember { derivedStateOf { Language.of(langMode.value) } }
    val title = L("设置", "Settings")
    Column(Modifier.fillMaxSize().background(Color(0xFF0B1018))) {
        BackTopBar(title, nav)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp),
            content = SettingsScreenLambda7(context, shareLoc, shareBg, prefs, autoJoin, showCredit, pending,
                volKey, boost, headset, nav, langMode, draft, title, lang))
    }
    if (showCredit.value) {
        InfoDialog(L("地图署名 / 关于", "Map credits"), MapPrefs.attribution(context)) { showCredit.value = false }
    }
}

/** The settings list, in the order of its sections; [langState] marks the chosen language. */
internal fun settingsScreenItems(
    context: Context,
    shareLocState: MutableState<Boolean>,
    shareBgState: MutableState<Boolean>,
    prefs: SharedPreferences,
    autoJoinState: MutableState<Boolean>,
    showCreditState: MutableState<Boolean>,
    pendingState: MutableState<FriendData?>,
    volKeyState: MutableState<Boolean>,
    boostState: MutableFloatState,
    headsetState: MutableState<Boolean>,
    navController: NavController,
    langModeState: MutableState<String>,
    draftState: MutableState<String?>,
    title: String,
    langState: State<Language>,
    scope: LazyListScope,
) = with(scope) {
    item(content = H.lambda_1)
    item { SettingsScreenCardItem(context, shareLocState, shareBgState)(this) }
    item(content = H.lambda_2)
    item(content = H.lambda_3)
    item {
        val rightHand = remember { mutableStateOf(prefs.getBoolean("rightHand", true)) }
        SettingsScreenTalkCard(context, prefs, autoJoinState, volKeyState, headsetState, rightHand, boostState)
    }
    item(content = H.lambda_4)
    item(content = H.lambda_5)
    item(content = H.lambda_6)
    item(content = H.lambda_7)
    item(content = H.lambda_8)
    item {
        CfgSetCard {
            SettingsScreenManageMapsItem(navController)
            CfgHair()
            SettingsScreenMarkFacilitiesItem(navController)
        }
    }
    item(content = H.lambda_9)
    item {
        val announce = remember { mutableStateOf(RideAnnouncer.enabled(context)) }
        val brief = remember { mutableStateOf(RideAnnouncer.brief(context)) }
        SettingsScreenAnnounceCard(context, announce, brief)
    }
    item(content = H.lambda_10)
    item(content = H.lambda_11)
    item {
        CfgSetCard {
            for (l in Language.entries) {
                val label = when (l) { Language.AUTO -> L("跟随系统", "System language"); Language.ZH -> "中文"; Language.EN -> "English" }
                CfgSetRow(label, checked = langState.value == l) { langModeState.value = l.mode; Lang.set(context, l.mode); (context as? Activity)?.recreate() }
            }
            CfgHair()
            SettingsScreenDiagnosticsItem(navController)
            CfgHair()
            SettingsScreenCreditItem(showCreditState)
        }
    }
    item(content = H.lambda_12)
}

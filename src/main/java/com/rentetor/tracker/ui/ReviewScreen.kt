package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.MyReview
import com.rentetor.tracker.util.L

val REVIEW_TAG_LABEL: Map<String, String>
    get() = mapOf(
        "REVIEW_TAG_BEGINNER_DAD" to L("带娃的新手爸妈", "Beginner parent"),
        "REVIEW_TAG_ENTHUSIAST" to L("滑雪发烧友", "Ski enthusiast"),
        "REVIEW_TAG_MEDIA" to L("媒体 / 博主", "Media / blogger"),
        "REVIEW_TAG_GUEST" to L("路过的游客", "Visitor"),
    )

val ReviewScreenPlaceholder: @Composable () -> Unit = {
    Text(L("说说你的使用感受（至少 5 个字）", "Tell us what you think (at least 5 characters)"))
}

@Composable
fun StarPicker(rating: Int, onRatingChange: (Int) -> Unit) {
    Row {
        for (i in 1..5) IconButton({ onRatingChange(i) }) {
            Icon(if (i <= rating) Icons.Filled.Star else Icons.Filled.StarBorder, "$i★", tint = Color(0xFFF2B01E))
        }
    }
}

@Composable
fun ReviewScreen(nav: NavController, stars: Int) {
    val focus = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val rating = remember { mutableIntStateOf(stars) }
    val msg = remember { mutableStateOf<String?>(null) }
    val text = remember { mutableStateOf("") }
    val tags = remember { mutableStateOf(emptySet<String>()) }
    val busy = remember { mutableStateOf(false) }
    val reload = remember { mutableIntStateOf(0) }
    val mine = remember { mutableStateOf<List<MyReview>>(emptyList()) }
    LaunchedEffect(reload.intValue) { runCatching { Api.myReviews() }.onSuccess { mine.value = it } }

    Scaffold(topBar = { BackTopBar(L("评价雪迹传说", "Review"), nav) }) { pad ->
        LazyColumn(Modifier.padding(pad), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { ReviewItem(focus, scope, rating, msg, text, tags, busy, reload) }
            if (mine.value.isNotEmpty()) item { Text(L("我的评价", "My reviews"), fontWeight = FontWeight.Bold) }
            val list = mine.value
            items(list.size, ReviewItemKeyLookup({ (it as MyReview).id }, list), ReviewItemContentTypeLookup(ReviewItemNoContentType, list)) { i ->
                val r = list[i]
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text("★".repeat(r.stars) + "  " + (if (r.status == "published") L("已公开", "Published") else L("审核中", "In review")),
                            style = MaterialTheme.typography.labelMedium)
                        Text(r.text)
                        if (r.reply.isNotBlank()) Text(L("回复：", "Reply: ") + r.reply, color = MaterialTheme.colorScheme.secondary)
                    }
                }
            }
        }
    }
}

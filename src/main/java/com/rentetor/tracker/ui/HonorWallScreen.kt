package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.beta.Beta
import com.rentetor.tracker.beta.Honors
import com.rentetor.tracker.beta.Medal
import com.rentetor.tracker.util.L

/** Honour wall: special honours as cards, then resort medals and achievements in a grid. */
@Composable
fun HonorWallScreen(nav: NavController) {
    val ctx = LocalContext.current
    val beta by Beta.state.collectAsState()
    val me by Api.me.collectAsState()
    val days = remember { mutableStateOf<List<Honors.Day>>(emptyList()) }
    val detail = remember { mutableStateOf<Medal?>(null) }
    LaunchedEffect(Unit) { days.value = Honors.loadDays(ctx) }
    val specials = remember(beta, me) { Honors.specials(beta, me) }
    val res = remember(days.value) { Honors.compute(days.value, emptyList()) }

    Scaffold(topBar = { BackTopBar(L("荣誉墙", "Honor wall"), nav) }) { pad ->
        LazyVerticalGrid(GridCells.Fixed(3), Modifier.padding(pad), contentPadding = PaddingValues(12.dp)) {
            header(L("滑雪 ${res.skiDays} 天 · ${res.countries} 个国家", "${res.skiDays} ski days · ${res.countries} countries"))
            val full: (Medal) -> Any? = { "card" }
            items(specials.size, HonorWallItemKey2({ it.id }, specials),
                HonorWallItemSpan3({ GridItemSpan(maxLineSpan) }, specials),
                HonorWallItemType4(full, specials)) { HonorWallItemContent5(specials, detail)(this, it) }
            header(L("去过的雪场", "Resorts visited"))
            items(res.resorts.size, HonorWallItemKey7({ it.id }, res.resorts),
                HonorWallItemSpan8({ GridItemSpan(1) }, res.resorts),
                HonorWallItemType9(HonorWallNullKey6, res.resorts)) { HonorWallItemContent10(res.resorts, detail)(this, it) }
            header(L("成就", "Achievements"))
            items(res.achievements.size, HonorWallItemKey12({ it.id }, res.achievements),
                HonorWallItemSpan13({ GridItemSpan(1) }, res.achievements),
                HonorWallItemType14(HonorWallNullKey11, res.achievements)) { HonorWallItemContent15(res.achievements, detail)(this, it) }
        }
    }
    MedalDetailDialog(detail)
}

private fun LazyGridScope.header(text: String) = item(span = { GridItemSpan(maxLineSpan) }) {
    Text(text, Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

/*
 * Shows the photo scaled to fit its container and lays the stats card image and four round corner
 * handles over it. The card and handles are positioned from the shared place, whose left, top and
 * width are fractions of the displayed photo. The drag handlers receive that place, the displayed
 * size, the card aspect and tick. Reading tick makes this layout recompose when tick changes.
 * clampAndSnap keeps a place inside the photo and pulls it onto an edge when it is near one.
 */
package com.rentetor.tracker.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.roundToInt

/** Live preview: photo (fit) with the stats card and its corner resize handles. */
internal class OverlayPreviewContent(
    private val b: Bitmap,
    private val showStats: MutableState<Boolean>,
    private val place: Place,
    private val preview: ImageBitmap,
    private val tick: MutableState<Int>,
) {
    @Suppress("LocalVariableName", "ParameterName", "ParameterNaming", "LongMethod")
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val density = LocalDensity.current
        val containerW = with(density) { scope.maxWidth.toPx() }
        val containerH = with(density) { scope.maxHeight.toPx() }
        // FIT layout of the photo inside the container
        val s = minOf(containerW / b.width, containerH / b.height)
        // Example: a 1000x800 container and a 2000x1000 photo give s = min(0.5, 0.8) = 0.5, so the
        // photo shows at 1000x500 with offX 0 and offY 150, the letterbox split evenly above and
        // below.
        val dispW = b.width * s
        val dispH = b.height * s
        val offX = (containerW - dispW) / 2f
        val offY = (containerH - dispH) / 2f
        val aspect = OverlayArt.aspect(showStats.value)

        Box(modifier = Modifier.fillMaxSize()) {
            Image(
                bitmap = b.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // Reading tick makes this scope recompose when the card changes.
            if (tick.value < 0) {
                Text("")
            }
            val cw = place.width * dispW
            // aspect is height over width: place.width 0.5 on a 1000-wide photo gives cw 500, and
            // aspect 0.6 makes ch 300.
            val ch = cw * aspect * 1f
            val cardLeft = offX + place.left * dispW
            val cardTop = offY + place.top * dispH
            val cardModifier = Modifier
                .offset {
                    IntOffset(
                        cardLeft.roundToInt(),
                        cardTop.roundToInt(),
                    )
                }
                .size(with(density) { cw.toDp() }, with(density) { ch.toDp() })
                .border(1.dp, Color.White.copy(alpha = 0.5f))
                .pointerInput(dispW, dispH, aspect) {
                    // The keys dispW, dispH and aspect restart this gesture block whenever they
                    // change, so a drag never works with an old photo size or card shape.
                    overlayEditorPlaceDrag(place, dispW, aspect, dispH, tick)
                }
            Image(
                bitmap = preview,
                contentDescription = null,
                modifier = cardModifier,
                contentScale = ContentScale.FillBounds,
                alpha = 1f,
            )
            // 4 corner resize handles
            val handlePx = 26.dp
            val handleSizePx = with(density) { handlePx.toPx() }
            for ((sx, sy) in listOf(0 to 0, 1 to 0, 0 to 1, 1 to 1)) {
                // Each handle is centred on its corner: with cardLeft 100, cw 500 and a 52 px
                // handle, the right handles (sx 1) start at 100 + 500 - 26 = 574.
                val hLeft = sx * cw + cardLeft - handleSizePx / 2f
                val hTop = cardTop + sy * ch - handleSizePx / 2f
                Box(
                    modifier = Modifier
                        .offset {
                            IntOffset(
                                hLeft.roundToInt(),
                                hTop.roundToInt(),
                            )
                        }
                        .size(handlePx)
                        .background(Color.White, CircleShape)
                        .border(2.dp, Color(0xFF2B6CB0), CircleShape)
                        .pointerInput(sx, sy, dispW, dispH, aspect) {
                            overlayEditorSizeDrag(place, dispW, aspect, dispH, tick, sx, sy)
                        },
                )
            }
        }
    }
}

/** Keeps the card inside the photo and snaps it to an edge when it is closer than 0.04. */
internal fun clampAndSnap(place: Place, dispW: Float, aspect: Float, dispH: Float) {
    // Card height as a fraction of the displayed photo height, taken from the width as passed in:
    // width 0.5, dispW 1000, aspect 0.6 and dispH 500 give 300 / 500 = 0.6, so maxTop is 0.4.
    val hFrac = place.width * dispW * aspect / dispH
    place.width = place.width.coerceIn(0.12f, 0.95f)
    place.left = place.left.coerceIn(0f, 1f - place.width)
    val maxTop = 1f - hFrac
    // max(0f, ...) keeps the range non-empty when the card is taller than the photo, because
    // coerceIn throws when its minimum exceeds its maximum; such a card is pinned to top 0.
    place.top = place.top.coerceIn(0f, max(0f, maxTop))
    if (place.left < 0.04f) {
        place.left = 0f
    }
    // Snaps to the right edge when the gap there is under 0.04: width 0.5 and left 0.47 leave
    // 0.03, so left becomes 0.5.
    if (1f - place.width - place.left < 0.04f) {
        place.left = 1f - place.width
    }
    if (place.top < 0.04f) {
        place.top = 0f
    }
    if (maxTop - place.top < 0.04f) {
        place.top = max(0f, maxTop)
    }
}

/*
 * Draws the course photo tiles inside a FlowRow: one cropped 80dp thumbnail per held photo, each
 * with a round remove badge, then an add tile while fewer than nine photos are held. The photo
 * list, the picker launcher and the upload counter are passed in and shared with the caller. This
 * code only removes list entries, launches the picker and reads the counter; it never adds photos
 * or changes the count itself.
 */
package com.rentetor.tracker.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.rentetor.tracker.util.L

/**
 * Only the second element of each pair is read here, and it is passed to NetImage. Because the
 * list is a snapshot list, any change to it recomposes the tiles.
 */
internal class CoursePhotoRowContent(
    private val photos: SnapshotStateList<Pair<String, String>>,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    private val uploading: MutableIntState,
) {
    /**
     * As a FlowRowScope extension it must be called from inside a FlowRow's content, so each tile
     * becomes its own item in the flow.
     */
    @Composable
    fun FlowRowScope.Content() {
        // 已上传照片缩略图
        for (photo in photos) {
                Box(Modifier.size(80.dp).clip(RoundedCornerShape(8.dp)), contentAlignment = Alignment.TopStart) {
                    NetImage(photo.second, ContentScale.Crop, Modifier.fillMaxSize())
                    // The lambda is remembered per pair. remove() matches by Pair equality, so if
                    // two equal pairs exist, only the first one is dropped.
                    val onRemovePhoto: () -> Unit = remember(photo) { { photos.remove(photo) } }
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(2.dp)
                            .size(20.dp)
                            .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                            .clickable(onClick = onRemovePhoto),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.Close, L("去掉", "Remove"), Modifier.size(14.dp), tint = Color.White)
                    }
                }
        }
        // 加照片按钮（最多 9 张）
        if (photos.size < 9) {
            // Any nonzero upload count blocks new picks until the counter returns to 0.
            val canClickAdd = uploading.intValue == 0
            // The launcher is typed to return a list of Uris. Each launch asks the system picker
            // for images only.
            val onAddPhoto: () -> Unit = remember(picker) {
                { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
            }
            val addPhotoModifier = Modifier
                .size(80.dp)
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
                .clickable(enabled = canClickAdd, onClick = onAddPhoto)
            Box(addPhotoModifier, contentAlignment = Alignment.Center) {
                        // The spinner replaces the icon for as long as any upload is counted,
                        // which matches the disabled click above.
                        if (uploading.intValue > 0) {
                            CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                        } else {
                            Icon(Icons.Filled.AddAPhoto, L("添加照片", "Add photos"), tint = MaterialTheme.colorScheme.primary)
                        }
                    }
        }
    }
}

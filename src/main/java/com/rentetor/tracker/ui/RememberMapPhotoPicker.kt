/*
 * Gives one remembered picker with two actions: a camera shot into a file from
 * ImageUtil.newCameraFile, or a gallery pick copied off the main flow. Both paths end by passing a
 * File to onFile.
 */
package com.rentetor.tracker.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.rentetor.tracker.util.ImageUtil
import java.io.File
import kotlinx.coroutines.launch

/** Camera (into cacheDir/camera through the FileProvider) or gallery pick; either hands the photo file to [onFile]. */
@Composable
fun rememberMapPhotoPicker(onFile: (File) -> Unit): MapPhotoPicker {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This one-slot holder survives recomposition. It is filled just before the camera launches so
    // the result callback knows which file to check.
    val shot = remember { arrayOfNulls<File>(1) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = shot[0]
        // The file is delivered only when the camera reports success and the file is non-empty.
        if (ok && f != null && f.length() > 0) onFile(f)
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch { copyAndDeliverPhoto(onFile, ctx, uri) }
    }
    // The picker is rebuilt only when a launcher instance changes.
    return remember(camera, gallery) {
        MapPhotoPicker(
            takePhoto = { val (f, uri) = ImageUtil.newCameraFile(ctx); shot[0] = f; camera.launch(uri) },
            pickFromGallery = { gallery.launch("image/*") },
        )
    }
}

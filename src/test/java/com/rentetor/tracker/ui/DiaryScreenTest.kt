package com.rentetor.tracker.ui

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.app.ActivityOptionsCompat
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.util.L
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class DiaryScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val date = LocalDate.now().minusDays(2)

    /** Images written to Pictures/Snowprint, by MIME type. */
    private fun saved(mime: String) = shadowOf(ctx.contentResolver).insertStatements.count {
        it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI && it.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE) == mime &&
            it.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) == "Pictures/Snowprint"
    }

    private fun openDiary(picked: Uri? = null) {
        runBlocking { seedDay("Diaryberg", date) }
        // Robolectric has no media provider: the inserted rows get streams to write to.
        for (i in 1..9) shadowOf(ctx.contentResolver).registerOutputStream(
            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$i"), ByteArrayOutputStream())
        // The photo picker answers at once with [picked].
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, picked)
                }
            }
        }
        compose.show {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { DiaryScreen(rememberNavController(), date.toEpochDay()) }
        }
        compose.waitForText(L("保存到相册", "Save to Photos"))
    }

    @Test
    fun savesBothPosters() {
        openDiary()
        compose.onNodeWithText(L("保存到相册", "Save to Photos")).performScrollTo().performClick()
        compose.waitForText(L("已保存 2 张图片到相册（Pictures/Snowprint）", "Saved 2 images to Photos (Pictures/Snowprint)"))
        assertEquals(2, saved("image/jpeg"))
    }

    @Test
    fun putsTheStatsOnAPickedPhoto() {
        val photo = File(ctx.cacheDir, "pick.jpg")
        photo.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        openDiary(Uri.fromFile(photo))
        compose.onNodeWithText(L("照片", "Photo")).performScrollTo().performClick()
        compose.waitForText(L("保存照片", "Save photo"))
        compose.onNodeWithText(L("保存照片", "Save photo")).performScrollTo().performClick()
        compose.waitForText(L("已保存到相册 Pictures/Snowprint", "Saved to Pictures/Snowprint"))
        assertEquals(1, saved("image/jpeg"))
    }

    /** Robolectric has no codec: the picked clip is followed until the Transformer starts writing to cache/export. */
    @Test
    fun followsAPickedClipToTheVideoExport() {
        val clip = Uri.fromFile(File(ctx.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) })
        val src = DataSource.toDataSource(ctx, clip)
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280")
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720")
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        ShadowMediaMetadataRetriever.addFrame(src, 0L, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888))
        openDiary(clip)
        compose.onNodeWithText(L("视频", "Video")).performScrollTo().performClick()
        compose.waitForText(L("导出视频", "Export video"))
        compose.onNodeWithText(L("导出视频", "Export video")).performScrollTo().performClick()
        // The export hops to the main looper, which waitUntil alone does not run.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); File(ctx.cacheDir, "export").isDirectory }
        compose.onNodeWithText(L("导出视频", "Export video")).assertIsNotEnabled()
    }
}

/*
 * Records a demo day on the Record screen by running TrackingService by hand with fed location
 * fixes. It then reaches the diary from the track list in a NavHost that uses the app's day and
 * diary routes. A fake ActivityResultRegistry answers every picker launch at once with a chosen
 * Uri. MediaStore inserts are captured by the shadow content resolver, and saved() counts the
 * JPEGs written to Pictures/Snowprint. The tests save both posters, put the stats on a picked
 * photo, and follow a picked clip until the video export starts.
 */
package com.rentetor.tracker.ui

import android.Manifest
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
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.rentetor.tracker.DayDetailComposable
import com.rentetor.tracker.DiaryComposable
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.startTestServer
import com.rentetor.tracker.tracking.TrackingService
import com.rentetor.tracker.tracking.TrackingState
import com.rentetor.tracker.util.L
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiaryScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(kotlinx.coroutines.Dispatchers.Main)
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = startTestServer()
    @After fun stop() = server.stop()

    /** Images written to Pictures/Snowprint, by MIME type. */
    private fun saved(mime: String) = shadowOf(ctx.contentResolver).insertStatements.count {
        it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI && it.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE) == mime &&
            it.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) == "Pictures/Snowprint"
    }

    /** Signed in, records a day at the demo resort (its pack installed at start) on the Record screen: down a run, up the lift, down again. */
    private fun recordDay() {
        // Waits until the demo pack has been installed, which the app does at start.
        compose.waitTill { ctx.getSharedPreferences("demo", Context.MODE_PRIVATE).getBoolean("demo_track_v1", false) }
        val app = compose.activity.application
        // Location permissions are granted first, so starting a recording can go ahead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        compose.show { RecordScreen(rememberNavController()) }
        runBlocking { Api.quickStart("Anna") }
        compose.onNodeWithText(L("开始记录", "Start recording")).performClick()
        // Robolectric only records the started service, so the test builds it from that intent and
        // delivers the start with start id 1.
        val svc = Robolectric.buildService(TrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        compose.waitTill { TrackingState.live.value.sessionId > 0 }
        // Feeds three legs of fixes to the running service: a run down, the lift up, and another
        // run down.
        FixFeed(app, 40.968, 115.39, 2000.0).run { leg(100, -10.0, -2.0, 10f); leg(300, 3.0, 0.67, 3f); leg(100, -10.0, -2.0, 10f) }
        compose.onNodeWithText(L("结束记录", "Stop recording")).performClick()
        // The first click asks for confirmation and this one confirms the stop.
        compose.onNodeWithText(L("结束", "Stop")).performClick()
        // Skips recorded service starts until the ACTION_STOP intent. It then delivers that intent
        // to the same service instance with start id 2.
        svc.withIntent(generateSequence { shadowOf(app).nextStartedService }.first { it.action == TrackingService.ACTION_STOP }).startCommand(0, 2)
        compose.waitTill { !TrackingState.live.value.recording }
    }

    /** A recorded day: Tracks → the day → "Make a ski diary to share", with the photo picker answering [picked]. */
    private fun openDiary(picked: Uri? = null) {
        recordDay()
        // Robolectric has no media provider: the inserted rows get streams to write to.
        for (i in 1..9) shadowOf(ctx.contentResolver).registerOutputStream(
            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$i"), ByteArrayOutputStream())
        // The photo picker answers at once with [picked].
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // Every launch, whatever its contract, returns picked through dispatchResult
                // straight away. With the default null, the picker reports nothing chosen.
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, picked)
                }
            }
        }
        compose.show {
            // The provided owner replaces the activity's registry for every launcher created in
            // this composition.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                val nav = rememberNavController()
                NavHost(nav, "tracks") {
                    composable("tracks") { TracksScreen(nav) }
                    composable("day/{epochDay}", listOf(navArgument("epochDay") { type = NavType.LongType })) { DayDetailComposable(nav)(this, it) }
                    composable("diary/{epochDay}", listOf(navArgument("epochDay") { type = NavType.LongType })) { DiaryComposable(nav)(this, it) }
                }
            }
        }
        // The recorded day appears in the track list under the demo resort's name, and clicking it
        // opens that day's detail.
        compose.waitForText("万龙度假天堂")
        compose.onNodeWithText("万龙度假天堂").performClick()
        compose.waitForText(L("生成小红书滑雪日记", "Make a ski diary to share"), substring = true)
        compose.onNodeWithText(L("生成小红书滑雪日记", "Make a ski diary to share"), substring = true).performClick()
        compose.waitForText(L("保存到相册", "Save to Photos"))
    }

    @Test
    fun savesBothPosters() {
        openDiary()
        compose.onNodeWithText(L("保存到相册", "Save to Photos")).performScrollTo().performClick()
        compose.waitForText(L("已保存 2 张图片到相册（Pictures/Snowprint）", "Saved 2 images to Photos (Pictures/Snowprint)"))
        // Both posters are saved as JPEGs to the same folder.
        assertEquals(2, saved("image/jpeg"))
    }

    @Test
    fun putsTheStatsOnAPickedPhoto() {
        val photo = File(ctx.cacheDir, "pick.jpg")
        // An 800×600 JPEG in the cache serves as the picked photo.
        photo.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        openDiary(Uri.fromFile(photo))
        compose.onNodeWithText(L("照片", "Photo")).performScrollTo().performClick()
        compose.waitForText(L("保存照片", "Save photo"))
        compose.onNodeWithText(L("保存照片", "Save photo")).performScrollTo().performClick()
        compose.waitForText(L("已保存到相册 Pictures/Snowprint", "Saved to Pictures/Snowprint"))
        // Saving the photo writes exactly one image.
        assertEquals(1, saved("image/jpeg"))
    }

    /** Robolectric has no codec: the picked clip is followed until the Transformer starts writing to cache/export. */
    @Test
    fun followsAPickedClipToTheVideoExport() {
        // The clip's bytes are never decoded, because the shadow retriever registered below
        // supplies its width, height, duration and first frame.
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
        // The export button stays disabled while the export is running.
        compose.onNodeWithText(L("导出视频", "Export video")).assertIsNotEnabled()
    }
}

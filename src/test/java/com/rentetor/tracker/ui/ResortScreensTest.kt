/*
 * Robolectric UI tests for the resort screens, each composed inside a small NavHost on a fixed
 * 411×891 dp screen so touch offsets land predictably. show() makes home the start destination and
 * navigates once to the screen under test. It also registers day and georef routes that only print
 * their argument, so a test can tell by text where navigation went. Most tests first wait for the
 * demo seeder's flag, because they use its resort or pack. The stub gallery provider at the end
 * lets the roadbook test capture the saved picture's bytes.
 */
package com.rentetor.tracker.ui

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.data.PackStore
import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.geo.GeorefMethod
import com.rentetor.tracker.geo.Georeferencer
import com.rentetor.tracker.util.ControlPointsJson
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ResortScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // Effects resume off the main thread under the test dispatcher; navigation checks the thread.
    @Before fun anyThreadIsMain() = ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        // Disk work runs inline on the calling thread.
        override fun executeOnDiskIO(r: Runnable) = r.run()
        override fun postToMainThread(r: Runnable) = r.run()
        // Every thread counts as main, so the main-thread checks made through ArchTaskExecutor
        // pass wherever an effect resumes.
        override fun isMainThread() = true
    })
    /**
     * Restores the default executor so the override does not carry into later tests in the same
     * JVM.
     */
    @After fun reset() = ArchTaskExecutor.getInstance().setDelegate(null)
    private val db get() = SkiApp.db
    /**
     * A getter, so each use reads the rule's current activity.
     */
    private val ctx: Context get() = rule.activity

    /** Opens [body] over [home] in a NavHost that also has the day and georef routes (navigateUp returns to home). */
    private fun show(home: @Composable (NavHostController) -> Unit = {}, body: @Composable (NavHostController) -> Unit) {
        // setContent must run on the UI thread; it replaces whatever MainActivity composed itself.
        rule.runOnUiThread {
            rule.activity.setContent {
                val nav = rememberNavController()
                NavHost(nav, "home") {
                    // opened limits this to one navigation. Home re-enters composition when body
                    // navigates up, and without the flag it would push start again.
                    composable("home") { home(nav); LaunchedEffect(Unit) { if (!opened) { opened = true; nav.navigate("start") } } }
                    composable("start") { body(nav) }
                    // Stub destinations that print the argument, e.g. "DAY 19800", so a test can
                    // find the navigation by text.
                    composable("day/{d}") { Text("DAY " + it.arguments?.getString("d")) }
                    composable("georef/{id}") { Text("GEOREF " + it.arguments?.getString("id")) }
                }
            }
        }
        rule.waitForIdle()
    }

    /**
     * JUnit builds a new instance for each test, so each test navigates to start exactly once.
     */
    private var opened = false
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(20_000) { what() }
    private fun waitForSeed() = waitFor { ctx.getSharedPreferences("demo", Context.MODE_PRIVATE).getBoolean("demo_track_v1", false) }
    private fun text(s: String) = rule.onNodeWithText(s)

    @Test
    fun addAndEditAResort() {
        // Compose state, so setting it recomposes home into the editor for the saved row.
        var id by mutableLongStateOf(0L)
        // Body edits a new resort (id 0). Home stays blank until id is set and then shows the
        // editor for the saved row, which is where navigateUp after Save returns.
        show({ nav -> if (id != 0L) ResortEditScreen(nav, id) }) { nav -> ResortEditScreen(nav, 0L) }
        text("Name").performTextReplacement("Test Peak")
        text("Latitude").performTextReplacement("46.5")
        text("Longitude").performTextReplacement("7.5")
        text("Save").performClick()
        // Save writes asynchronously, so the test polls the database rather than the UI.
        waitFor { runBlocking { db.resorts().all().any { it.name == "Test Peak" } } }
        id = runBlocking { db.resorts().all().first { it.name == "Test Peak" }.id }
        waitFor { rule.onAllNodes(hasText("Test Peak")).fetchSemanticsNodes().isNotEmpty() }
        // Matches the editable field, not other text showing the name.
        rule.onNode(hasText("Test Peak") and hasSetTextAction()).performTextReplacement("Test Peak 2")
        text("Save").performClick()
        waitFor { runBlocking { db.resorts().get(id)?.name == "Test Peak 2" } }
        // The rename kept the stored coordinates.
        assertEquals(46.5, runBlocking { db.resorts().get(id)!!.lat }, 1e-9)
    }

    @Test
    fun importAPhotoMapAndGeoreferenceItWithThreePoints() {
        // insert returns the new row id, which the import screen gets as its resort.
        val rid = runBlocking { db.resorts().insert(Resort(name = "Photo Hill", countryCode = "CN", lat = 40.96, lon = 115.39)) }
        val photo = File(ctx.cacheDir, "trail.jpg")
        photo.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        var mapId by mutableLongStateOf(0L)
        // Body imports the photo. Home becomes the georef editor once mapId is set.
        show({ nav -> if (mapId != 0L) GeorefEditorScreen(nav, mapId) }) { nav -> ImportMapScreen(nav, photo.absolutePath, rid) }
        waitFor { rule.onAllNodes(hasText("Photo Hill")).fetchSemanticsNodes().isNotEmpty() }
        text("Save").performClick()
        waitFor { runBlocking { db.maps().forResort(rid).isNotEmpty() } }
        val map = runBlocking { db.maps().forResort(rid).single() }
        // Read from the imported image, 400 px as created above.
        assertEquals(400, map.width)
        assertTrue(File(map.imagePath).exists())

        // The granted permission and an enabled GPS provider let the standing-here action get
        // fixes from the shadow LocationManager.
        shadowOf(rule.activity.application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = ctx.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        mapId = map.id
        waitFor { rule.onAllNodes(hasText("Close")).fetchSemanticsNodes().isNotEmpty() }
        text("Close").performClick()   // first-time tutorial
        // Each entry pairs a tap position on the photo with the location simulated for it. The
        // positions and coordinates are all distinct and not on one line.
        val taps = listOf(Offset(100f, 280f) to (40.96 to 115.38), Offset(200f, 300f) to (40.97 to 115.39), Offset(300f, 320f) to (40.95 to 115.40))
        // A fix that arrives after the marker was cancelled adds no point.
        rule.onRoot().performTouchInput { click(taps[0].first) }
        // Moves the test clock past the double-tap wait so the tap is handled as a single tap.
        rule.mainClock.advanceTimeBy(500)
        text("I'm standing here").performClick()
        text("Cancel").performClick()
        rule.runOnUiThread { shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.9; longitude = 115.3 }) }
        rule.waitForIdle()
        assertTrue(rule.onAllNodes(hasText("Used the current GPS location", substring = true)).fetchSemanticsNodes().isEmpty())
        for ((at, ll) in taps) {
            rule.onRoot().performTouchInput { click(at) }
            rule.mainClock.advanceTimeBy(500)
            text("I'm standing here").performClick()
            rule.waitForIdle()
            // Only these fixes carry an accuracy (5 m); the one after Cancel has none.
            rule.runOnUiThread { shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = ll.first; longitude = ll.second; accuracy = 5f }) }
            // Each point's confirmation must appear before the next tap, which keeps taps and
            // fixes paired in order.
            waitFor { rule.onAllNodes(hasText("Used the current GPS location", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
        // Control points are saved in the background, so this waits for all three before reading
        // the row.
        waitFor { runBlocking { ControlPointsJson.decode(db.maps().get(map.id)!!.controlPoints).size == 3 } }
        val saved = runBlocking { db.maps().get(map.id)!! }
        // Fits with the method stored on the map; the stored name must match a GeorefMethod
        // constant or valueOf throws.
        assertNotNull(Georeferencer.fit(ControlPointsJson.decode(saved.controlPoints), GeorefMethod.valueOf(saved.method)))
        // Residuals: one "error N px" per point plus the fit's own line.
        assertTrue(rule.onAllNodes(hasText("error ", substring = true)).fetchSemanticsNodes().size >= 4)
    }

    @Test
    fun generateADemoDayForTheSeededResort() {
        waitForSeed()
        // The seeded resort is found by its exact stored name.
        val r = runBlocking { db.resorts().all().first { it.name == "万龙度假天堂" } }
        // Home and body are the same editor, so after Save returns to home the Generate button is
        // still there.
        show({ nav -> ResortEditScreen(nav, r.id) }) { nav -> ResortEditScreen(nav, r.id) }
        // Saving (then back on the same resort) attaches the built-in OSM file (resorts/wanlong.json), which the demo day follows.
        text("Save").performClick()
        waitFor { runBlocking { db.resorts().get(r.id)?.osmFile != null } }
        // The button sits below the fold, so performScrollTo brings it into view first.
        text("Generate a demo day").performScrollTo().performClick()
        val day = LocalDate.now().minusDays(1).toEpochDay()
        waitFor { rule.onAllNodes(hasText("DAY $day")).fetchSemanticsNodes().isNotEmpty() }
        // Spans the UTC midnights from the day before yesterday to two days after it. For example,
        // day 20000 gives a start of 1,727,913,600,000 ms, leaving a day's margin on either side
        // of yesterday.
        val start = day * 86_400_000L - 86_400_000L
        // Passes only if a session for this resort has at least one run.
        assertTrue(runBlocking { db.sessions().between(start, start + 3 * 86_400_000L) }.any { it.resortId == r.id && it.runCount > 0 })
    }

    @Test
    fun offlinePacksListsTheSeededPackAndDeletesIt() {
        waitForSeed()
        show { nav -> OfflinePacksScreen(nav) }
        text("万龙").assertExists()
        // Deletes the first listed pack; the empty-state text below shows it was the only one.
        rule.onAllNodesWithContentDescription("Delete")[0].performClick()
        text("No offline maps yet").assertExists()
        // The pack is gone from the store, not just from the list.
        assertTrue(PackStore.downloaded(ctx).none { it.slug == "wanlong" })
    }

    @Test
    fun markAFacilityAndCopyItAsJson() {
        waitForSeed()
        show { nav -> PoiAnnotateScreen(nav) }
        rule.onRoot().performTouchInput { click(Offset(205f, 300f)) }
        rule.waitForIdle()
        // Advances the main looper's clock by 600 ms so delayed work posted after the tap runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        waitFor { rule.onAllNodes(hasText("位置 ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        text("Add").performClick()
        // Add stores the facility locally; this waits for exactly one facility under the pack's
        // slug.
        waitFor { PoiLocal.list(ctx, "wanlong").size == 1 }
        // The map opens fitted to the pack: the tap lands inside the pack's bounding box.
        val poi = PoiLocal.list(ctx, "wanlong").single(); val box = PackStore.localManifest(ctx, "wanlong")!!
        // The tapped position is converted to coordinates, which must fall within the manifest's
        // bounds.
        assertTrue(poi.lat in box.south..box.north && poi.lon in box.west..box.east)
        // Takes the second of the Copy JSON buttons shown.
        rule.onAllNodes(hasText("Copy JSON"))[1].performClick()
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The added facility is stored with kind lodge, written with a space after the colon.
        assertTrue(clip.contains("\"kind\": \"lodge\""))
    }

    @Test
    fun roadbookForTheSeededResortSavesItsPicture() {
        waitForSeed()
        Robolectric.setupContentProvider(GalleryProvider::class.java, "media")
        val picture = java.io.ByteArrayOutputStream()
        // Anything written to the row URI the provider returns for an insert lands in this buffer.
        shadowOf(ctx.contentResolver).registerOutputStream(Uri.parse("content://media/external/images/media/1"), picture)
        show { nav -> RoadbookScreen(nav) }
        waitFor { rule.onAllNodes(hasText("Save card")).fetchSemanticsNodes().isNotEmpty() }
        text("Save card").performClick()
        assertEquals("已存到 相册/Pictures/Snowprint", ShadowToast.getTextOfLatestToast())
        // Some picture bytes were actually written.
        assertTrue(picture.size() > 0)
    }
}

/** The device gallery (MediaStore) stand-in: gives the inserted picture its row; the test holds its bytes. */
class GalleryProvider : ContentProvider() {
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "1")
    /**
     * Queries return no cursor, and updates and deletes report zero rows.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null
}

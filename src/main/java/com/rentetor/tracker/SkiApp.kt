/*
 * Application subclass that runs startup in a fixed order: crash handling, language, singleton,
 * API state, crash reporting, the Room database, osmdroid tile settings, the recording
 * notification channel, message checks and demo data. The companion exposes the instance, its
 * database and an app-wide coroutine scope, usable only after onCreate.
 */
package com.rentetor.tracker

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

import androidx.room.Room

import com.rentetor.tracker.account.Api
import com.rentetor.tracker.data.AppDatabase
import com.rentetor.tracker.data.DemoSeeder
import com.rentetor.tracker.notify.MessageCheck
import com.rentetor.tracker.util.CrashGuard
import com.rentetor.tracker.util.Lang
import com.rentetor.tracker.util.L

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.osmdroid.config.Configuration

open class SkiApp : Application(), androidx.work.Configuration.Provider {
    lateinit var db: AppDatabase
        private set

    override fun onCreate() {
        // Installed before super.onCreate so it is in place before the rest of startup runs.
        CrashGuard.install(this)
        super.onCreate()
        Lang.init(this)
        // Assigned early so later startup calls can reach SkiApp.instance, though SkiApp.db still
        // fails until the database below is built.
        instance = this
        Api.restore(this)
        CrashReporter.install(this)
        // A schema change without a migration drops and recreates ski.db, losing its stored rows.
        db = Room.databaseBuilder(this, AppDatabase::class.java, "ski.db")
            .fallbackToDestructiveMigration()
            .build()

        // OSM tile cache: 600 MB on disk.
        Configuration.getInstance().apply {
            userAgentValue = packageName + " (SkiTracker Android)"
            osmdroidBasePath = File(filesDir, "osmdroid")
            osmdroidTileCache = File(cacheDir, "osm-tiles")
            // 600 × 1024 × 1024 = 629,145,600 bytes.
            tileFileSystemCacheMaxBytes = 600L * 1024L * 1024L
        }

        val nm = getSystemService(NotificationManager::class.java)
        // Low importance keeps the ongoing recording notification quiet.
        val ch = NotificationChannel(
            CHANNEL_TRACKING,
            L("滑行记录", "Ride recording"),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = L("记录滑行时的常驻通知", "Ongoing notification while recording")
            setShowBadge(false)
        }
        nm.createNotificationChannel(ch)
        MessageCheck.setup(this)

        DemoSeeder.seedIfNeeded(this)
    }

    /** WorkManager starts on demand with this configuration (MessageCheck's worker). */
    override val workManagerConfiguration: androidx.work.Configuration
        get() = androidx.work.Configuration.Builder().build()

    companion object {
        lateinit var instance: SkiApp
            private set
        /** App-lifetime scope. */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        val db: AppDatabase get() = instance.db
        const val CHANNEL_TRACKING = "tracking"
    }
}

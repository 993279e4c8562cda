/*
 * Registers a high-importance notification channel and a unique periodic job that, while a network
 * is connected, refreshes badge counts and posts notifications for new incoming thread messages
 * and for a rise in friend requests. Progress is kept in the "msgcheck" preferences as lastTs and
 * lastReq, so each run reports only what is newer than the previous run. Nothing is posted on the
 * first run or while the app is visible. Tapping a notification opens MainActivity with an "open"
 * extra naming the target screen.
 */
package com.rentetor.tracker.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.rentetor.tracker.AppVisible
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.R
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.util.L

import java.util.concurrent.TimeUnit

/**
 * 离线通知：页面关闭后也能收到新私信/群通知，以及好友申请提醒。
 * 实现：WorkManager 周期任务（约每 15 分钟），App 在前台时不发通知。
 */
object MessageCheck {
    const val CHANNEL = "messages"
    private const val WORK = "message-check"

    /**
     * Calling this on every launch is harmless: KEEP leaves an already scheduled job untouched,
     * and re-creating an existing channel only updates its name and description.
     */
    fun setup(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL,
            L("消息和通知","Messages & notices"), NotificationManager.IMPORTANCE_HIGH).apply {
            description = L("新消息、好友申请、雪迹传说官方通知","New messages, friend requests and Snowprint Legend notices")
        })
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val req = PeriodicWorkRequestBuilder<Worker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, req)
    }

    class Worker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
        override suspend fun doWork(): Result {
            val app = applicationContext
            // Logged-out runs still report success, so the periodic job stays scheduled.
            if (Api.token(app) == null || Api.me.value == null) return Result.success()
            // Failures are swallowed and the preferences are not written, because the write comes
            // last in check, so the next run retries from the same baseline.
            try { check(app) } catch (_: Throwable) {}
            return Result.success()
        }
    }

    private suspend fun check(ctx: Context) {
        val sp = ctx.getSharedPreferences("msgcheck", Context.MODE_PRIVATE)
        Api.refreshBadges()
        val b = Api.badges.value
        val lastTs = sp.getLong("lastTs", 0L)
        val lastReq = sp.getInt("lastReq", 0)
        val visible = AppVisible.visible
        // Holds the newest foreign message timestamp seen in this run; it advances even while the
        // app is visible, so messages seen in the foreground are not notified later.
        var newTs = lastTs

        if (b.unread > 0) {
            val me = Api.me.value?.id
            for (t in Api.threads()) {
                if (t.unread <= 0) continue
                if (t.last.from == me) continue
                // Example: with lastTs=1000 and a thread whose last message has ts=1500, a
                // notification is posted and newTs becomes 1500.
                if (t.last.ts <= lastTs) continue
                newTs = maxOf(newTs, t.last.ts)
                // 首次运行只记录时间，避免把历史消息补发一遍；前台不发通知
                if (lastTs != 0L && !visible) {
                    val title = if (t.last.kind == "notice" && t.last.title.isNotBlank()) t.last.title else t.user.nickname
                    val text = if (t.last.kind == "group")
                        L("把你拉进了「${t.last.groupName}」","added you to “${t.last.groupName}”")
                    else t.last.text
                    // The id comes from the sender's id hash, so a newer message from the same
                    // user replaces the earlier notification.
                    post(ctx, t.user.id.hashCode(), title, text, "chat:${t.user.id}")
                }
            }
        }
        // Posts only when the count has risen: going from 1 to 2 posts, while a drop just lowers
        // the stored baseline.
        if (b.requests > lastReq && !visible && lastTs != 0L) {
            post(ctx, 9001, L("新的好友申请","New friend request"),
                L("有 ${b.requests} 个好友申请，打开「朋友」同意","${b.requests} friend request(s). Open Friends to accept"),
                "friends")
        }
        // The current time is stored only when lastTs was 0 and nothing newer was found, so the
        // first run still leaves a non-zero baseline.
        sp.edit().putLong("lastTs", if (newTs == 0L) System.currentTimeMillis() else newTs)
            .putInt("lastReq", b.requests).apply()
    }

    private fun post(ctx: Context, id: Int, title: String, text: String, open: String) {
        // On API 33 and above, posting is skipped when POST_NOTIFICATIONS has not been granted.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val intent = Intent(ctx, MainActivity::class.java)
            .putExtra("open", open).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Using the notification id as the request code keeps one PendingIntent per target, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        val pi = PendingIntent.getActivity(ctx, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        NotificationManagerCompat.from(ctx).notify(id, NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_ski).setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text)).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true).setContentIntent(pi).build())
    }
}

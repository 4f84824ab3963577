/*
 * Builds the single ongoing upload notification shown by UploadJobService. Its title carries the
 * done/all counts from UploadStore.progressText, its bar shows the current slot's percentage, and
 * tapping it opens the app's launch activity.
 */
package ru.quaberen.dsuploader

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

object UploadNotifications {
    /**
     * A fixed id means each rebuilt notification replaces the previous one instead of stacking.
     */
    const val ID = 1970302052
    const val CHANNEL = "ds-uploads"

    fun build(ctx: Context, sent: Long = 0, total: Long = 0): Notification {
        // Runs on every build so the channel exists before any notification that names it is
        // posted.
        ensureChannel(ctx)
        val (done, all) = UploadStore.progressText()
        val builder = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Отправка фото $done из $all")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_PROGRESS)
        if (total > 0) {
            // Example: sent 32768 of total 131072 gives 3276800 / 131072 = 25 percent. Multiplying
            // before dividing keeps integer precision.
            builder.setProgress(100, (sent * 100 / total).toInt(), false)
        } else {
            // The default total of 0, used for the first notification of a job, shows an
            // indeterminate bar.
            builder.setProgress(0, 0, true)
        }
        // This is null when the app has no launcher activity, and then the notification has no tap
        // action.
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        if (launch != null) {
            builder.setContentIntent(
                PendingIntent.getActivity(
                    ctx, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }
        return builder.build()
    }

    fun ensureChannel(ctx: Context) {
        // Without a NotificationManager the channel step is silently skipped.
        val manager = ctx.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as is, so changing the name or importance here does not
        // affect an already created channel.
        if (manager.getNotificationChannel(CHANNEL) != null) return
        val channel = NotificationChannel(
            CHANNEL, "Отправка фото", NotificationManager.IMPORTANCE_LOW
        )
        channel.description = "Фото и документы отправляются на сервер в фоне"
        channel.setShowBadge(false)
        manager.createNotificationChannel(channel)
    }
}

/*
 * Posts and cancels the app's single ongoing playback notification, which both functions keep
 * under ID 1, so status_on replaces an existing one and status_off removes it. Tapping the
 * notification opens MainActivity through an immutable PendingIntent. On API 26+ status_on first
 * creates low-importance channel "1" and posts through NotificationManagerCompat. Older releases
 * build the notification without a channel and post it through NotificationManager.
 */
package com.evdavel.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

fun status_on(context: Context) {

    val notificationId = 1

    val builder: NotificationCompat.Builder
    val intent = Intent(context, MainActivity::class.java)
    // With the same intent and request code 0 on every call, FLAG_UPDATE_CURRENT reuses one
    // PendingIntent. FLAG_IMMUTABLE meets the mutability flag that Android 12 requires.
    val pendingIntent: PendingIntent = PendingIntent.getActivity(context, 0, intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channelId = "1"
        val description = context.getString(R.string.app_name)
        val importance = NotificationManager.IMPORTANCE_LOW
        val mChannel = NotificationChannel(channelId, description, importance)
        mChannel.description = context.getString(R.string.app_name)
        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists only updates its name and description, so the
        // repeated calls made on each play keep a single channel.
        notificationManager.createNotificationChannel(mChannel)
        // Low priority matches the channel importance for releases that read the priority.
        // setOngoing keeps the notification in place until status_off cancels ID 1.
        builder = NotificationCompat.Builder(context, channelId).setSmallIcon(R.drawable.logo)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.online))
            .setOngoing(true)
            .setContentIntent(pendingIntent)
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        // From API 33, without POST_NOTIFICATIONS the function returns silently and nothing is
        // posted. Before that the permission does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        notificationManagerCompat.notify(notificationId, builder.build())
    } else {
        // Releases before API 26 use the builder without a channel ID, and priority is left at its
        // default.
        builder = NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.online))
            .setOngoing(true)
            .setContentIntent(pendingIntent)
        val notification: Notification = builder.build()
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, notification)
    }
}

/**
 * Cancelling an ID with nothing posted does nothing, so status_off can run on every pause, buffer
 * and stop.
 */
fun status_off(context: Context) {

    val notificationId = 1

    val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.cancel(notificationId)
}

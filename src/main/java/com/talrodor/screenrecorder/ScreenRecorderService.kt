/*
 * Runs as a started, unbound service that puts itself in the foreground with a low-importance,
 * ongoing notification typed for media projection, and removes that notification when it is
 * destroyed.
 */
package com.talrodor.screenrecorder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * The foreground service that media projection needs on Android 10+; ScreenRecorderModule starts
 * and stops it, and cancels its notification 9999.
 */
class ScreenRecorderService : Service() {

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val channel = "screen_recorder"
    // Creating a channel that already exists is allowed, so each start can repeat this step.
    getSystemService(NotificationManager::class.java).createNotificationChannel(
      NotificationChannel(channel, "Screen recording", NotificationManager.IMPORTANCE_LOW),
    )
    val notification = NotificationCompat.Builder(this, channel)
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle("Recording the screen")
      .setOngoing(true)
      .build()
    // ServiceCompat passes the media-projection type only on API levels whose startForeground
    // accepts a type.
    ServiceCompat.startForeground(this, 9999, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
    // The system does not restart the service if it kills it.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }
}

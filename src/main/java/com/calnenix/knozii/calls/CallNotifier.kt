package com.calnenix.knozii.calls

import android.app.Activity
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.calnenix.knozii.MainActivity
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Incoming-call notifications are keyed by TAG plus call id, so cancel can remove exactly one
 * call.
 */
object CallNotifier {

  private const val CHANNEL = "chatplus_calls"

  private const val TAG = "chatplus_call"

  const val EXTRA_CALL = "chatplus_call_id"

  /**
   * Posts a ringing call for the payload's callId; ids of zero or below are ignored.
   */
  fun ring(ctx: Context, data: JSONObject) {
    val callId = data.optInt("callId")
    if (callId <= 0) return
    channel(ctx)

    val caller = data.optString("callerName", "Someone")
    val avatar = photo(data.optString("callerPhoto"))

    val callerPerson = Person.Builder().setName(caller).setImportant(true)
    avatar?.let { callerPerson.setIcon(IconCompat.createWithBitmap(it)) }
    val person = callerPerson.build()

    // Each call reserves three request codes so its PendingIntents do not replace each other; call
    // 7 uses 70 for open, 71 for answer and 72 for decline.
    val base = callId * 10
    val open = activityIntent(ctx, callId, answer = false, requestCode = base)
    val answer = activityIntent(ctx, callId, answer = true, requestCode = base + 1)

    val decline = Intent(ctx, CallActionReceiver::class.java)
      .setAction(CallActionReceiver.DECLINE)
      .putExtra(EXTRA_CALL, callId)
      .putExtra("sig", data.optString("declineSig"))
    val declinePi = PendingIntent.getBroadcast(
      ctx,
      base + 2,
      decline,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    // ringSeconds defaults to 45, so the notification times out after 45000 ms.
    val notification = NotificationCompat.Builder(ctx, CHANNEL)
      .setSmallIcon(ctx.applicationInfo.icon)
      .setContentTitle(caller)
      .setContentText("Chat+ video call")
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(false)
      .setTimeoutAfter(data.optLong("ringSeconds", 45) * 1000)
      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
      .setContentIntent(open)
      .setFullScreenIntent(open, true)
      .setStyle(NotificationCompat.CallStyle.forIncomingCall(person, declinePi, answer))
      .build()

    // FLAG_INSISTENT repeats the sound until the notification is cancelled or opened.
    notification.flags = notification.flags or Notification.FLAG_INSISTENT
    // A SecurityException from notify is dropped; the overlay or activity below is still tried.
    try {
      ctx.getSystemService(NotificationManager::class.java).notify(TAG, callId, notification)
    } catch (_: SecurityException) {
    }

    // The overlay is preferred; otherwise the call screen opens directly only while this process
    // is in the foreground.
    if (CallOverlay.canShow(ctx)) {
      CallOverlay.show(
        ctx,
        callId,
        caller,
        data.optString("declineSig"),
        data.optLong("ringSeconds", 45),
      ) { openCall(ctx, callId, answer = false) }
    } else if (inFront()) {
      openCall(ctx, callId, answer = false)
    }
  }

  fun cancel(ctx: Context, callId: Int) {
    if (callId > 0) ctx.getSystemService(NotificationManager::class.java).cancel(TAG, callId)
    CallOverlay.hide(ctx, callId)
  }

  /**
   * Handles launches from the call links; only an answer link dismisses the keyguard and clears
   * the notification, so a plain open leaves it ringing.
   */
  fun onActivityIntent(activity: Activity, intent: Intent?) {
    val callId = intent?.getIntExtra(EXTRA_CALL, 0) ?: 0
    if (callId <= 0) return

    // answer=1 is present only in links built with answer = true.
    val answer = intent?.data?.getQueryParameter("answer") == "1"

    CallOverlay.hide(activity)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      activity.setShowWhenLocked(true)
      activity.setTurnScreenOn(true)
      if (answer) {
        activity.getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(activity, null)
      }
    }

    if (answer) cancel(activity, callId)
  }

  private fun channel(ctx: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val mgr = ctx.getSystemService(NotificationManager::class.java)
    // An existing channel is kept as is, so its sound and vibration are fixed at first creation.
    if (mgr.getNotificationChannel(CHANNEL) != null) return
    val ch = NotificationChannel(CHANNEL, "Chat+ calls", NotificationManager.IMPORTANCE_HIGH).apply {
      description = "Incoming video calls"
      setSound(
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
      )
      enableVibration(true)
      vibrationPattern = longArrayOf(0, 800, 600, 800, 600)
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
    mgr.createNotificationChannel(ch)
  }

  /**
   * Reads this process's importance, not that of any single activity.
   */
  private fun inFront(): Boolean {
    val state = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(state)
    return state.importance ==
      ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  }

  private fun link(callId: Int, answer: Boolean): Uri =
    Uri.parse("knozii://chatplus-call?incoming=1&callId=$callId${if (answer) "&answer=1" else ""}")

  private fun activityIntent(ctx: Context, callId: Int, answer: Boolean, requestCode: Int) =
    PendingIntent.getActivity(
      ctx,
      requestCode,
      Intent(Intent.ACTION_VIEW, link(callId, answer), ctx, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        putExtra(EXTRA_CALL, callId)
      },
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

  fun openCall(ctx: Context, callId: Int, answer: Boolean) {
    try {
      ctx.startActivity(
        Intent(Intent.ACTION_VIEW, link(callId, answer), ctx, MainActivity::class.java).apply {
          flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
          putExtra(EXTRA_CALL, callId)
        },
      )
    } catch (_: Exception) {
    }
  }

  /**
   * Downloads on the calling thread, up to 2.5 s to connect plus 2.5 s to read; any failure means
   * no avatar.
   */
  private fun photo(url: String?): Bitmap? =
    if (url.isNullOrEmpty()) null else try {
      val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 2_500
        readTimeout = 2_500
      }
      conn.inputStream.use { BitmapFactory.decodeStream(it) }
    } catch (_: Exception) {
      null
    }
}

package com.calnenix.knozii.calls

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Reports call-related permission state to React Native and opens the matching settings screens.
 */
class CallPermissionsModule(private val rc: ReactApplicationContext) : ReactContextBaseJavaModule(rc) {

  override fun getName() = "KnoziiCallPermissions"

  @ReactMethod
  fun status(promise: Promise) {
    promise.resolve(
      Arguments.createMap().apply {
        putBoolean("overlay", Settings.canDrawOverlays(rc))
        putBoolean(
          "fullScreen",
          Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            rc.getSystemService(NotificationManager::class.java).canUseFullScreenIntent(),
        )
        putBoolean("notifications", NotificationManagerCompat.from(rc).areNotificationsEnabled())
      },
    )
  }

  @ReactMethod
  fun openOverlaySettings() = open(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)

  @ReactMethod
  fun openFullScreenSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      open(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
    } else {
      openNotificationSettings()
    }
  }

  @ReactMethod
  fun openNotificationSettings() {
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
      .putExtra(Settings.EXTRA_APP_PACKAGE, rc.packageName)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
      rc.startActivity(intent)
    } catch (_: Exception) {
      // Falls back to the app details screen when the notification settings screen cannot start.
      open(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    }
  }

  private fun open(action: String) {
    val intent = Intent(action, Uri.parse("package:${rc.packageName}"))
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
      rc.startActivity(intent)
    } catch (_: Exception) {
      // This fallback start is not caught, so its failure reaches the caller.
      rc.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${rc.packageName}"))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
    }
  }
}

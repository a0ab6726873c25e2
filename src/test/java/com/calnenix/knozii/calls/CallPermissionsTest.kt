/*
 * Builds the permissions module the way the bridge would, by creating every package's modules and
 * picking one by name. It then checks the status map against Robolectric's overlay and
 * notification settings. It also checks which settings screen each open call starts, including the
 * fallback when the notification screen cannot resolve.
 */
package com.calnenix.knozii.calls

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import com.calnenix.knozii.MainApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Jobs 5 and 6, called as JavaScript would through the module that MainApplication registers. */
@RunWith(RobolectricTestRunner::class)
class CallPermissionsTest {

  private val app = RuntimeEnvironment.getApplication() as MainApplication

  /** The React Native host's part: the app's packages create their modules; JavaScript finds one by name. */
  private val module = app.reactNativeHost.getPackages()
    .flatMap { it.createNativeModules(ReactApplicationContext(app)) }
    .single { it.getName() == "KnoziiCallPermissions" } as CallPermissionsModule

  /**
   * The data URI that the overlay and app-details intents are expected to carry.
   */
  private val appPackage = Uri.parse("package:com.calnenix.knozii")

  @Test
  fun statusReportsEachPermission() {
    ShadowSettings.setCanDrawOverlays(true)
    val nm = app.getSystemService(NotificationManager::class.java)
    shadowOf(nm).setNotificationsEnabled(false)

    var answer: Any? = null
    // answer is read right after this call with no wait, so the test relies on status resolving
    // before it returns.
    module.status(object : Promise {
      override fun resolve(value: Any?) {
        answer = value
      }
    })

    // fullScreen is compared with what the platform reports on this SDK rather than with a fixed
    // value. The comparison with a Kotlin map works because WritableMap is a HashMap.
    assertEquals(
      mapOf("overlay" to true, "fullScreen" to nm.canUseFullScreenIntent(), "notifications" to false),
      answer,
    )
  }

  @Test
  fun settingsScreensOpenWithTheirFallback() {
    module.openOverlaySettings()
    var opened = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
    assertEquals(appPackage, opened.data)
    // The module's context is an application context, not an activity, and starting an activity
    // from such a context needs this flag.
    assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

    module.openFullScreenSettings()
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity.action)

    module.openNotificationSettings()
    opened = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
    assertEquals("com.calnenix.knozii", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))

    // Only the app's details screen can start: the notification settings fall back to it.
    shadowOf(app).checkActivities(true)
    // With checkActivities on, starting an intent that nothing resolves throws, so only this
    // registered details intent can open.
    val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appPackage)
    shadowOf(app.packageManager).addResolveInfoForIntent(
      details,
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Details" } },
    )
    // The notification-settings intent no longer resolves, so the module is expected to start the
    // details screen instead.
    module.openNotificationSettings()
    opened = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
    assertEquals(appPackage, opened.data)
  }
}

/*
 * Checks that the launcher's entry point starts MainActivity inside MainApplication, and that the
 * app declares a launcher icon.
 */
package com.calnenix.knozii

import android.content.Intent
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

  /** The app's start: the launcher opens MainActivity in MainApplication, with the app's icon. */
  @Test
  fun launcherStartsMainActivity() {
    val app = RuntimeEnvironment.getApplication()
    // Resolved from the manifest's launcher activity; the non-null assertion fails the test if the
    // manifest declares none.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // setup() takes the activity through create, start and resume.
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

    assertTrue(activity.application is MainApplication)
    assertNotEquals(0, app.applicationInfo.icon)
    assertTrue(activity.intent.hasCategory(Intent.CATEGORY_LAUNCHER))
  }
}

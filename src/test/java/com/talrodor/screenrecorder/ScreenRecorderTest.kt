/*
 * Calls the module through its definition's function map and activity-result handler, as the Expo
 * host does. Each start is answered with a fabricated projection token. The tests then inspect the
 * service that was started and stopped, the virtual display, and the log line that names the
 * output file. A shadow MediaRecorder whose start throws covers the failure path.
 */
package com.talrodor.screenrecorder

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.media.MediaRecorder
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Looper
import com.calnenix.knozii.MainActivity
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File
import java.lang.reflect.Proxy

/** Jobs 7 and 8, called as the Expo host calls the module, on a 1200 x 1000 px display. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h1000dp-mdpi")
class ScreenRecorderTest {

  /**
   * setup() brings MainActivity to resumed, so it can start the capture request and the service.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val module = ScreenRecorderModule().apply { appContext.currentActivity = activity }
  /**
   * One definition is built per test instance; its function map and onActivityResult are what the
   * calls below reach.
   */
  private val definition = module.definition()

  /** Calls a module function as JavaScript would and waits, as the host's main thread, for its answer. */
  private fun call(name: String, vararg args: Any?, then: () -> Unit = {}): Any? {
    var answer: Any? = null
    // Arguments arrive as a list, as the host passes them; a function registered with one
    // parameter reads only the first element.
    definition.functions[name]!!(args.toList(), object : Promise {
      override fun resolve(value: Any?) {
        answer = value
      }
    })
    // Runs between the call and the wait, so a capture request the call has started can be
    // answered before the module resolves.
    then()
    val end = System.currentTimeMillis() + 10_000
    // Idles the main looper every 10 ms for up to 10 s, because the module may resolve from
    // another thread or from posted work. A null return means it never resolved.
    while (answer == null && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    return answer
  }

  /** The system's answer to the capture request: a projection token when the user allows it. */
  private fun captureResult(resultCode: Int) {
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(ScreenRecorderModule.REQUEST_CODE, request.requestCode)
    val token = Binder()
    // The proxy answers every IMediaProjection method with a fixed value: true for booleans, 0 for
    // ints, the token for binders, null otherwise.
    val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
      when (m.returnType) {
        Boolean::class.javaPrimitiveType -> true
        Int::class.javaPrimitiveType -> 0
        android.os.IBinder::class.java -> token
        else -> null
      }
    } as IMediaProjection
    // Attaching the proxy makes the binder's local-interface lookup return it, so a projection
    // built from this token calls the proxy in-process.
    token.attachInterface(projection, IMediaProjection::class.java.name)
    val data = Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token)
    definition.onActivityResult(activity, OnActivityResultPayload(request.requestCode, resultCode, data))
  }

  private fun start() = call("startRecording", true) { captureResult(Activity.RESULT_OK) }

  @Test
  fun startRecordsTheScreenInTheForeground() {
    assertEquals(mapOf("status" to "started"), start())

    val started = shadowOf(activity).nextStartedService
    assertEquals(ScreenRecorderService::class.java.name, started.component!!.className)
    // Replays the service start that the module requested and runs onStartCommand, so the
    // foreground notification id can be read.
    val service = Robolectric.buildService(ScreenRecorderService::class.java, started).create().startCommand(0, 1).get()
    assertEquals(9999, shadowOf(service).lastForegroundNotificationId)

    val display = activity.getSystemService(DisplayManager::class.java).displays.single { it.name == "KnoziiRecorder" }
    // On the 1200 x 1000 px display, the virtual display is expected at 720 x 600, which is 0.6 of
    // each side.
    assertEquals(Point(720, 600), Point().also { display.getRealSize(it) })
  }

  @Test
  fun stopSavesTheRecording() {
    start()
    // The encoder's output, where the module says it records.
    val path = ShadowLog.getLogsForTag(ScreenRecorderModule.TAG).map { it.msg }
      .single { it.startsWith("Recording to: ") }.removePrefix("Recording to: ").substringBefore(" (")
    // Creates a file at the logged path, the text before " (", so that stopRecording finds output
    // there.
    File(path).writeBytes(ByteArray(64))

    assertEquals(mapOf("status" to "success", "outputURL" to "file://$path"), call("stopRecording"))
    assertEquals(ScreenRecorderService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
  }

  /** A device whose encoder is held by another app: start() throws after the recorder is prepared. */
  @Implements(MediaRecorder::class)
  class BusyEncoder : ShadowMediaRecorder() {
    /**
     * Throws where recording would begin, after the prepare step has already passed.
     */
    @Implementation
    override fun start(): Unit = throw IllegalStateException("Encoder busy")
  }

  @Test
  @Config(shadows = [BusyEncoder::class])
  fun aFailedStartFreesTheScreenAndTheService() {
    assertEquals(mapOf("status" to "error", "error" to "Encoder busy"), start())

    // A failed start is expected to stop the service and release the KnoziiRecorder display.
    assertEquals(ScreenRecorderService::class.java.name, shadowOf(activity).nextStoppedService?.component?.className)
    assertEquals(emptyList<String>(), activity.getSystemService(DisplayManager::class.java).displays.map { it.name }.filter { it == "KnoziiRecorder" })
  }

  @Test
  fun failuresResolveWithTheirStatus() {
    // Covers three failures in turn: a stop with nothing started, a cancelled capture request, and
    // a start with no current activity, which fails before any request is sent.
    assertEquals(mapOf("status" to "error", "error" to "Not recording"), call("stopRecording"))
    assertEquals(mapOf("status" to "permission_denied"), call("startRecording", true) { captureResult(Activity.RESULT_CANCELED) })

    module.appContext.currentActivity = null
    assertEquals(mapOf("status" to "error", "error" to "No activity"), call("startRecording", true))
  }
}

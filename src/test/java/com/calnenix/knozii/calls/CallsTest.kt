/*
 * Drives the call flow under Robolectric. Pushes go through CallMessagingService, notifications
 * and overlay views are read from shadows, and decline requests land on a local HTTP server. The
 * server and its https redirect are built once, on first use, because a JVM allows only one URL
 * stream handler factory. Helpers idle the main looper after each push or tap, so posted work has
 * run before the assertions.
 */
package com.calnenix.knozii.calls

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.calnenix.knozii.MainActivity
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Jobs 1-4: a push rings; the overlay, Decline and Answer work from where a phone starts them. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {

  companion object {
    /** Bodies posted to the decline endpoint. */
    val declines = LinkedBlockingQueue<String>()

    /** A server on this machine serves the caller's photo and stands for the decline endpoint. */
    val server: HttpServer by lazy {
      // Port 0 lets the OS pick a free port, which the tests read back through address.port.
      HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/photo.png") { ex ->
          val png = File("src/main/res/mipmap/ic_launcher.png").readBytes()
          // Sends the launcher icon's bytes with their exact length, so the notification can load
          // a real image as the caller's photo.
          ex.sendResponseHeaders(200, png.size.toLong())
          ex.responseBody.use { it.write(png) }
        }
        createContext("/api/v1/chatplus/call/decline-signed") { ex ->
          declines.add(ex.requestBody.readBytes().decodeToString())
          // The length 2 is the size of the body written on the next line.
          ex.sendResponseHeaders(200, 2)
          ex.responseBody.use { it.write("{}".toByteArray()) }
        }
        start()
        // The endpoint stays as the code names it; its https requests reach this server instead.
        URL.setURLStreamHandlerFactory { protocol ->
          if (protocol != "https") null else object : URLStreamHandler() {
            // Keeps the request's path and query but sends it over plain http to the local port.
            // Returning null for other protocols leaves http to the default handler, which this
            // reconnection itself needs.
            override fun openConnection(u: URL) = URL("http://127.0.0.1:${address.port}${u.file}").openConnection()
          }
        }
      }
    }
  }

  private val app = RuntimeEnvironment.getApplication()
  private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

  /** Delivers a call push to the app's messaging service as Firebase would. */
  private fun push(vararg data: Pair<String, String>) {
    Robolectric.setupService(CallMessagingService::class.java).onMessageReceived(
      RemoteMessage.Builder("knozii@fcm.googleapis.com").setData(mapOf(*data)).build(),
    )
    idle()
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Expects each call notification under the tag chatplus_call, with the callId as its id; the
   * result is null if it was never posted or was cancelled.
   */
  private fun call(id: Int) = notifications.getNotification("chatplus_call", id)

  /**
   * Throws if no action has that title.
   */
  private fun action(n: Notification, title: String) = n.actions.first { "${it.title}" == title }.actionIntent

  private fun overlays() =
    Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

  private fun tap(label: String) {
    val found = ArrayList<View>()
    // findViewsWithText matches text case-insensitively by containment, so the label must match
    // exactly one view in exactly one overlay.
    overlays().single().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
    found.single().performClick()
    idle()
  }

  @Test
  fun pushRingsTheCall() {
    push(
      "callId" to "7", "callerName" to "Ada", "ringSeconds" to "30", "declineSig" to "sig7",
      "callerPhoto" to "http://127.0.0.1:${server.address.port}/photo.png",
    )

    val n = call(7)!!
    assertEquals("Ada", n.extras.getCharSequence(Notification.EXTRA_TITLE))
    // A ringSeconds of 30 is expected to become a 30 000 ms notification timeout.
    assertEquals(30_000L, n.timeoutAfter)
    assertEquals(listOf("Decline", "Answer"), n.actions.map { "${it.title}" })
    assertNotNull(n.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person::class.java)!!.icon)
    assertNotNull(n.contentIntent)

    // A push without a callId must be ignored, leaving only call 7 posted.
    push("callerName" to "Nobody")
    assertEquals(1, notifications.size())
  }

  @Test
  fun overlayAnswersDeclinesAndTimesOut() {
    // Grants drawing over other apps, which the overlay assertions depend on.
    ShadowSettings.setCanDrawOverlays(true)
    push("callId" to "7", "callerName" to "Ada")
    assertEquals(1, overlays().size)

    tap("Answer")
    assertTrue(overlays().isEmpty())
    assertNull(call(7))
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, opened.component!!.className)
    assertEquals("1", opened.data!!.getQueryParameter("answer"))

    push("callId" to "8", "callerName" to "Bob")
    tap("Decline")
    assertTrue(overlays().isEmpty())
    assertNull(call(8))

    push("callId" to "9", "callerName" to "Cy", "ringSeconds" to "20")
    // Advancing the main looper's clock by the 20-second ring length lets the timeout remove the
    // overlay.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
    assertTrue(overlays().isEmpty())
  }

  @Test
  fun declineActionPostsTheSignedDecline() {
    // Reading the lazy server starts it and installs the https redirect before any decline request
    // is made.
    server // the decline endpoint's stand-in
    push("callId" to "7", "callerName" to "Ada", "declineSig" to "sig7")
    action(call(7)!!, "Decline").send()
    idle()

    assertNull(call(7))
    assertEquals(
      """{"jsonrpc":"2.0","method":"call","params":{"call_id":7,"sig":"sig7"}}""",
      declines.poll(10, TimeUnit.SECONDS),
    )
    assertTrue(declineFinished())

    push("callId" to "8", "callerName" to "Bob")
    action(call(8)!!, "Decline").send()
    idle()
    assertNull(call(8))
    assertTrue(declineFinished())
    // Call 8 had no declineSig, so no request should arrive within 500 ms.
    assertNull(declines.poll(500, TimeUnit.MILLISECONDS))
  }

  /** Whether the last Decline broadcast was finished, once the request's thread is done. */
  private fun declineFinished(): Boolean {
    // Finds the receiver that handled the Decline broadcast among those registered with the
    // application.
    val receiver = shadowOf(app).registeredReceivers.first { it.broadcastReceiver is CallActionReceiver }
    val result = shadowOf(receiver.broadcastReceiver).originalPendingResult
    // The future completes once the pending result from goAsync is finished. If it is not finished
    // within 10 s, runCatching reports false.
    return runCatching { shadowOf(result).future.get(10, TimeUnit.SECONDS) }.isSuccess
  }

  @Test
  fun answerLinkClearsTheCallButOpenLeavesItRinging() {
    // A locked keyguard is the case in which the opened activity must show over the lock screen.
    shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
    push("callId" to "7", "callerName" to "Ada")
    val n = call(7)!!

    val activity = Robolectric.buildActivity(MainActivity::class.java, intentOf(n.contentIntent)).setup()
    assertTrue(shadowOf(activity.get()).showWhenLocked)
    assertNotNull(call(7))

    // Delivered to the already running activity through onNewIntent.
    activity.newIntent(intentOf(action(n, "Answer")))
    idle()
    assertNull(call(7))
  }

  private fun intentOf(pi: PendingIntent): Intent = shadowOf(pi).savedIntent
}

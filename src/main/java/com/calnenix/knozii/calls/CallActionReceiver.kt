package com.calnenix.knozii.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class CallActionReceiver : BroadcastReceiver() {
  companion object {
    const val DECLINE = "com.calnenix.knozii.CHATPLUS_DECLINE"

    const val ENDPOINT = "https://app.calls.example/api/v1/chatplus/call/decline-signed"

    fun declineAsync(callId: Int, sig: String, done: () -> Unit = {}) = declineThread(callId, sig, done)
  }

  override fun onReceive(ctx: Context, intent: Intent) {
    if (intent.action != DECLINE) return
    val callId = intent.getIntExtra(CallNotifier.EXTRA_CALL, 0)
    val sig = intent.getStringExtra("sig") ?: ""

    // Ringing stops before the network request, even when the decline is skipped or fails.
    CallNotifier.cancel(ctx, callId)

    // goAsync keeps the broadcast alive until the done callback calls finish.
    val pending = goAsync()
    declineAsync(callId, sig) { pending.finish() }
  }
}

internal fun declineThread(callId: Int, sig: String, done: () -> Unit) {
  // A missing id or signature sends nothing, but done still runs so the caller's pending broadcast
  // is finished.
  if (callId <= 0 || sig.isEmpty()) {
    done()
    return
  }

  Thread {
    try {
      val conn = (URL(CallActionReceiver.ENDPOINT).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 5_000
        readTimeout = 5_000
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
      }
      val body = JSONObject().put("jsonrpc", "2.0").put("method", "call")
        .put("params", JSONObject().put("call_id", callId).put("sig", sig)).toString()
      conn.outputStream.use { it.write(body.toByteArray()) }
      conn.inputStream.use { it.readBytes() }
    } catch (_: Exception) {
    } finally {
      // Failures are dropped; done runs on every path.
      done()
    }
  }.start()
}

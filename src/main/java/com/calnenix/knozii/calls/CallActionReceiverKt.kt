package com.calnenix.knozii.calls

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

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

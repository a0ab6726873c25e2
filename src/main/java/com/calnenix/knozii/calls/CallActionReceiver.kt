package com.calnenix.knozii.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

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

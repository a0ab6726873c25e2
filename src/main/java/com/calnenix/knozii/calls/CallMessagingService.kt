package com.calnenix.knozii.calls

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

/**
 * Call pushes arrive as Firebase data messages; ring reads their data and ignores any without a
 * positive callId.
 */
class CallMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    CallNotifier.ring(this, JSONObject(message.data))
  }
}

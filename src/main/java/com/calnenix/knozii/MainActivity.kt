package com.calnenix.knozii

import android.content.Intent
import android.os.Bundle
import com.calnenix.knozii.calls.CallNotifier
import com.facebook.react.ReactActivity

/**
 * The app's React Native activity; every launch intent may carry a call link.
 */
class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    CallNotifier.onActivityIntent(this, intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    CallNotifier.onActivityIntent(this, intent)
  }
}

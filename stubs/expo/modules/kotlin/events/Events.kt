// Stand-in for Expo's activity-result event (the host runtime cannot run on a JVM).
package expo.modules.kotlin.events

import android.content.Intent

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

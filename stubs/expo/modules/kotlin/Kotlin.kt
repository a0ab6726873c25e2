// Stand-in for Expo's module host (a JavaScript engine with a native bridge, which cannot run on a
// JVM): only the members that the app calls.
package expo.modules.kotlin

import android.app.Activity

/** The JavaScript side's pending answer. */
interface Promise {
  fun resolve(value: Any?)
}

/** What the host gives a module: the activity in front, if any. */
class AppContext {
  var currentActivity: Activity? = null
}

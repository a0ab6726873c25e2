// Stand-in for Expo's module definition DSL (the host runtime cannot run on a JVM). It keeps the
// module's functions and activity-result handler so that the host can call them by name.
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload

abstract class Module {
  val appContext = AppContext()

  abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }

  init {
    block()
  }

  /** The name JavaScript knows the module by; nothing here looks modules up by it. */
  fun Name(name: String) = Unit

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    functions[name] = { _, promise -> body(promise) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <A> AsyncFunction(name: String, body: (A, Promise) -> Unit) {
    functions[name] = { args, promise -> body(args[0] as A, promise) }
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult = body
  }
}

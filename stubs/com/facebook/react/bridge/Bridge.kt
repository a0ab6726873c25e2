// Stand-in for React Native's bridge classes (the host runtime cannot run on a JVM): only the
// members that the app calls.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

interface NativeModule {
  fun getName(): String
}

class ReactApplicationContext(base: Context) : ContextWrapper(base)

abstract class ReactContextBaseJavaModule(rc: ReactApplicationContext) : NativeModule

/** Marks a method that JavaScript may call. */
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/** The JavaScript side's pending answer. */
interface Promise {
  fun resolve(value: Any?)
}

/** A map handed to JavaScript as an object. */
class WritableMap : HashMap<String, Any?>() {
  fun putBoolean(key: String, value: Boolean) {
    put(key, value)
  }
}

object Arguments {
  fun createMap() = WritableMap()
}

// Stand-in for React Native's host classes (a JavaScript engine with a native bridge, which cannot
// run on a JVM): only the members that the app calls.
package com.facebook.react

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
  fun createNativeModules(rc: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(rc: ReactApplicationContext): List<ViewManager<*, *>>
}

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}

/** Holds the app's packages; the bridge (a test, here) creates their native modules. */
abstract class ReactNativeHost(application: Application) {
  abstract fun getPackages(): List<ReactPackage>
}

/** The activity that hosts the JavaScript screens. */
open class ReactActivity : Activity()

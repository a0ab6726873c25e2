// Stand-in for React Native's native view type (the host runtime cannot run on a JVM).
package com.facebook.react.uimanager

abstract class ViewManager<T, C>

package com.valrevio.seguridadai.k14new

import android.app.NotificationManager
import android.view.WindowManager
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val manager = activity.getSystemService(NotificationManager::class.java)

  /** Sends a call as the Dart side does and returns the reply. */
  private fun dart(method: String, arguments: Any? = null) =
    activity.flutterEngine!!.dartExecutor.binaryMessenger.send("ysa.k14/notifications", MethodCall(method, arguments))

  @Test
  fun startSecuresWindowCreatesChannelAndAnswers() {
    assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("k14_attendance").importance)
    assertEquals("success 0", dart("pendingNotificationCount").text)
  }
}

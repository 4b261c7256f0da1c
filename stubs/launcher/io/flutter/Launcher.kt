// Stand-in for the phone and Flutter's Dart side, not Flutter's code: starts MainActivity under Robolectric, sends
// each line of the file named by -Dcalls on ysa.k14/notifications as the Dart side does, and prints the reply and what
// the device then shows. Run by JUnit's runner (see README); not a test.
package io.flutter

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import com.valrevio.seguridadai.k14new.MainActivity
import io.flutter.plugin.common.MethodCall
import java.io.File
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launcher {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    // A phone has an ANDROID_ID; Robolectric leaves it unset.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    val manager = app.getSystemService(NotificationManager::class.java)
    File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }.forEach { line ->
      val json = line.substringAfter(' ', "").trim()
      val arguments = if (json.isEmpty()) null else fromJson(JSONTokener(json).nextValue())
      println("> $line\n  ${messenger.send(activity.channelName, MethodCall(line.substringBefore(' '), arguments)).text}")
      // The user taps Allow on the permission dialog that the app opened.
      if (shadowOf(activity).lastRequestedPermission?.requestedPermissions?.contains(POST_NOTIFICATIONS) == true) {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
      }
      manager.activeNotifications.forEach {
        val extras = it.notification.extras
        println("  notification ${it.id}: ${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
      }
      generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("  started ${it.action} ${it.data}") }
    }
    println("preferences k14_notifications: ${app.getSharedPreferences("k14_notifications", 0).all}")
  }

  private fun fromJson(value: Any?): Any? =
    when (value) {
      JSONObject.NULL -> null
      is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
      else -> value
    }
}

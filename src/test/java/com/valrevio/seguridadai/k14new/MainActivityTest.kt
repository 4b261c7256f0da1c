/*
 * Robolectric tests that drive MainActivity through the ysa.k14/notifications channel as the Dart
 * side does. They check the secured window, the attendance channel, posted notifications, markers
 * kept in the k14_notifications preferences, permission requests and browser intents. Each call
 * goes through dart(), which returns a Reply whose text, value or code the assertions read.
 * Notification ids are expected to be hash() of the event id, or of "title|body" when the id is
 * null.
 */
package com.valrevio.seguridadai.k14new

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.WindowManager
import com.isa.ultrapro.R
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * setup() runs onCreate, so the engine and its channel handler exist before any dart() call;
   * JUnit builds these fields anew for each test.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val manager = activity.getSystemService(NotificationManager::class.java)
  private val preferences = activity.getSharedPreferences("k14_notifications", 0)
  /**
   * A week in milliseconds, 604,800,000, used to age an event marker past its window.
   */
  private val week = 7L * 24 * 60 * 60 * 1000

  /** Sends a call as the Dart side does and returns the reply. */
  private fun dart(method: String, arguments: Any? = null) =
    activity.flutterEngine!!.dartExecutor.binaryMessenger.send("ysa.k14/notifications", MethodCall(method, arguments))

  /**
   * Null values are passed on in the map, which the default-filling test relies on.
   */
  private fun show(id: String?, title: String?, body: String?) = dart("showAttendance", mapOf("id" to id, "title" to title, "body" to body))

  /**
   * Without this grant showAttendance posts nothing and writes no marker.
   */
  private fun grant() = shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)

  /**
   * Clears the sign bit so the id is never negative; a hashCode of -5 gives 2147483643.
   */
  private fun hash(id: String) = id.hashCode() and 0x7fffffff

  /**
   * Joins title and text with "|"; a missing extra shows as "null".
   */
  private fun text(posted: StatusBarNotification) =
    posted.notification.extras.let { "${it.getCharSequence(Notification.EXTRA_TITLE)}|${it.getCharSequence(Notification.EXTRA_TEXT)}" }

  /** The active notifications, id to "title|text". */
  private fun shown() = manager.activeNotifications.associate { it.id to text(it) }

  private fun ids() = shown().keys

  /**
   * Posts id 5 on a second channel so tests can prove that clearing and counting leave it alone.
   */
  private fun postOnOtherChannel() {
    manager.createNotificationChannel(NotificationChannel("other", "Other", NotificationManager.IMPORTANCE_LOW))
    manager.notify(5, Notification.Builder(activity, "other").setSmallIcon(R.drawable.ic_stat_asistencia).build())
  }

  @Test
  fun startSecuresWindowCreatesChannelAndAnswers() {
    // A nonzero masked value means FLAG_SECURE is set on the window.
    assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("k14_attendance").importance)
    // Nothing has been posted yet, so the count is 0.
    assertEquals("success 0", dart("pendingNotificationCount").text)
  }

  @Test
  fun requestPermissionAsksOnlyWhileNotGranted() {
    grant()
    assertEquals("success null", dart("requestPermission").text)
    // With the permission already held, no request is made.
    assertNull(shadowOf(activity).lastRequestedPermission)
    shadowOf(activity.application).denyPermissions(POST_NOTIFICATIONS)
    dart("requestPermission")
    val request = shadowOf(activity).lastRequestedPermission
    // The request code MainActivity is expected to use.
    assertEquals(1407, request.requestCode)
    assertArrayEquals(arrayOf(POST_NOTIFICATIONS), request.requestedPermissions)
  }

  @Test
  fun showAttendancePostsNotificationThatOpensTheApp() {
    grant()
    assertEquals("success null", show("e1", "Ingreso", "Ana 08:00").text)
    val posted = manager.activeNotifications.single()
    assertEquals(hash("e1"), posted.id)
    assertEquals("Ingreso|Ana 08:00", text(posted))
    val intent = shadowOf(posted.notification.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    // Exact equality, so no other flag may be set on the intent.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.flags)
  }

  @Test
  fun showAttendanceMarksDeparturesFillsDefaultsAndKeysByTexts() {
    grant()
    // Departure wording is matched regardless of case and accent: "salida remota" and "SALIDA
    // AUTOMATICA" also count, and "Salida automática" is rewritten inside the body.
    show("a", "Marcación", "Salida automática 18:02")
    show("b", "salida remota", "Juan")
    show("c", "Aviso", "SALIDA AUTOMATICA Luis")
    // Null title and body get the default texts.
    show("d", null, null)
    // With no id the notification is keyed by hash("T|B").
    show(null, "T", "B")
    val expected =
      mapOf(
        hash("a") to "SALIDA REGISTRADA|SALIDA REGISTRADA 18:02",
        hash("b") to "SALIDA REGISTRADA|Juan",
        hash("c") to "SALIDA REGISTRADA|SALIDA REGISTRADA Luis",
        hash("d") to "Nueva marcacion|Asistencia actualizada",
        hash("T|B") to "T|B",
      )
    assertEquals(expected, shown())
  }

  @Test
  fun showAttendanceShowsAnEventAndABodyOnceWithinTheirWindows() {
    grant()
    show("e1", "Ingreso", "Ana")
    // A repeated event id is dropped, and so is a new id with an already shown body ("Ana").
    show("e1", "Ingreso", "Otro")
    show("e2", "Ingreso", "Ana")
    assertEquals(mapOf(hash("e1") to "Ingreso|Ana"), shown())
    val now = System.currentTimeMillis()
    // Ages the body marker by 120 s and the event marker by a week; the expected ids show both are
    // then outside their windows.
    preferences.edit().putLong("recent_${hash("Ana")}", now - 120_000).putLong("event_${hash("e1")}", now - week).apply()
    // Cancels all so ids() sees only what the next two calls post.
    manager.cancelAll()
    show("e2", "Ingreso", "Ana")
    show("e1", "Ingreso", "Otro")
    assertEquals(setOf(hash("e1"), hash("e2")), ids())
  }

  @Test
  fun showAttendancePrunesOldMarkersAndKeepsTheNewest256() {
    var now = System.currentTimeMillis()
    // Expired markers and the shown_/body_ keys are removed on the next show, while
    // attendance_employees survives.
    preferences.edit().putLong("event_old", now - week).putLong("recent_old", now - 120_000).putLong("shown_1", now)
      .putLong("body_1", now).putString("attendance_employees", "{}").apply()
    grant()
    show("e1", "Ingreso", "Ana")
    val kept = setOf("event_${hash("e1")}", "recent_${hash("Ana")}", "attendance_employees")
    assertEquals(kept, preferences.all.keys)
    now = System.currentTimeMillis()
    // Adds 300 fresh event markers, where a higher number means older: event_1 is 60,001 ms old
    // and event_300 is 60,300 ms old.
    preferences.edit().apply { (1..300).forEach { putLong("event_$it", now - 60_000 - it) } }.apply()
    show("e2", "Ingreso", "Luis")
    // event_e1, event_e2 and event_1..event_254 make 256 event markers, so event_255..event_300
    // are dropped; recent_ markers are kept apart from that count.
    val newest = (1..254).map { "event_$it" } + "event_${hash("e2")}" + "recent_${hash("Luis")}"
    assertEquals(kept + newest, preferences.all.keys)
  }

  @Test
  fun showAttendanceWithoutPermissionShowsNothingAndWritesNoMarker() {
    show("e1", "Ingreso", "Ana")
    assertEquals(emptySet<Int>(), ids())
    // A refused post leaves no marker, so the same event still shows after granting.
    assertEquals(emptySet<String>(), preferences.all.keys)
    grant()
    show("e1", "Ingreso", "Ana")
    assertEquals(setOf(hash("e1")), ids())
  }

  @Test
  fun deviceInfoReportsTheInstalledPackage() {
    // The id field of the reply is read from ANDROID_ID.
    Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
    val expected =
      mapOf(
        "id" to "a1b2c3",
        "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
        "appVersion" to "1.0.0",
        "packageName" to "com.isa.ultrapro",
        "versionCode" to 1L,
      )
    // versionCode is expected as a Long.
    assertEquals(expected, dart("deviceInfo").value)
  }

  @Test
  fun clearAttendanceNotificationsCancelsOnlyItsChannel() {
    grant()
    show("e1", "Ingreso", "Ana")
    postOnOtherChannel()
    assertEquals("success null", dart("clearAttendanceNotifications").text)
    // Only the other channel's id 5 remains.
    assertEquals(setOf(5), ids())
  }

  @Test
  fun pendingNotificationCountCountsOnlyItsChannel() {
    grant()
    show("e1", "Ingreso", "Ana")
    show("e2", "Ingreso", "Luis")
    postOnOtherChannel()
    // Counts 2 attendance notifications, not the third on the other channel.
    assertEquals(2, dart("pendingNotificationCount").value)
  }

  @Test
  fun markAttendanceNotificationSeenCancelsThatIdOnly() {
    grant()
    show("e1", "Ingreso", "Ana")
    show("e2", "Ingreso", "Luis")
    // With no argument nothing is cancelled.
    dart("markAttendanceNotificationSeen")
    assertEquals(setOf(hash("e1"), hash("e2")), ids())
    assertEquals("success null", dart("markAttendanceNotificationSeen", "e1").text)
    assertEquals(setOf(hash("e2")), ids())
  }

  @Test
  fun cacheAttendanceEmployeesStoresMapAsJsonElseEmpty() {
    dart("cacheAttendanceEmployees", mapOf("7" to "Ana"))
    assertEquals("""{"7":"Ana"}""", preferences.getString("attendance_employees", null))
    // A non-map argument stores an empty JSON object.
    dart("cacheAttendanceEmployees", "Ana")
    assertEquals("{}", preferences.getString("attendance_employees", null))
  }

  @Test
  fun openUpdateDownloadOpensTheOfficialUrlInABrowser() {
    val url = "https://apk-updates.example/apk/supervisor.apk"
    assertEquals("success null", dart("openUpdateDownload", url).text)
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString)
  }

  @Test
  fun openUpdateDownloadRefusesOtherUrlsAndNeedsABrowser() {
    // Each URL changes one part, namely scheme, host, file, user info, fragment or port, and each
    // is refused.
    listOf(
      "http://apk-updates.example/apk/supervisor.apk",
      "https://other.example/apk/supervisor.apk",
      "https://apk-updates.example/apk/administrator.apk",
      "https://user@apk-updates.example/apk/supervisor.apk",
      "https://apk-updates.example/apk/supervisor.apk#top",
      "https://apk-updates.example:8443/apk/supervisor.apk",
    ).forEach { url -> assertEquals(url, "INVALID_DOWNLOAD", dart("openUpdateDownload", url).code) }
    // Refused URLs start no activity.
    assertNull(shadowOf(activity).nextStartedActivity)
    // Makes Robolectric resolve started intents; with no browser registered the call answers
    // NO_BROWSER.
    shadowOf(activity.application).checkActivities(true)
    assertEquals("NO_BROWSER", dart("openUpdateDownload", "https://apk-updates.example/apk/supervisor.apk").code)
  }

  @Test
  fun unknownCallIsNotImplemented() {
    // A method name the handler does not know gets notImplemented.
    assertEquals("notImplemented", dart("unknownMethod").text)
  }
}

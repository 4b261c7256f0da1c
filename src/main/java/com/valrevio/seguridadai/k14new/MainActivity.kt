/*
 * Connects a Flutter UI to Android notification and device services over one method channel.
 * configureFlutterEngine creates the attendance notification channel and sends every incoming call
 * to handleMethodCall, which picks the activity helper by method name. Attendance notifications
 * are identified by a non-negative hash of the event id, so showing, cancelling and marking one
 * seen all reach the same notification. Shown events are stored as timestamps in a private
 * preferences file, and showAttendanceNotification has pruneOldPreferences trim that file before
 * it checks a new event for duplicates.
 */
package com.valrevio.seguridadai.k14new

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager

import com.isa.ultrapro.R

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONObject

class MainActivity : FlutterActivity() {
  val channelName = "ysa.k14/notifications"
  val channelId = "k14_attendance"
  /**
   * Window in which the same body text is not shown twice: 120,000 ms, or two minutes.
   */
  val recentWindowMillis = 120_000L
  /**
   * Window in which the same event id is not shown twice: 7 × 24 × 60 × 60 × 1000 = 604,800,000
   * ms.
   */
  val eventWindowMillis = 7L * 24 * 60 * 60 * 1000
  /**
   * Upper bound on how many timestamp entries survive pruning once expired ones are gone.
   */
  val maxKeptMarkers = 256

  companion object {
    /**
     * Static, so the activity is passed in explicitly rather than captured; each recognised method
     * replies through result, and any other name gets notImplemented.
     */
    @JvmStatic
    fun handleMethodCall(
      activity: MainActivity,
      call: MethodCall,
      result: MethodChannel.Result,
    ) {
      when (call.method) {
        "requestPermission" -> {
          activity.requestNotificationPermission()
          result.success(null)
        }

        "showAttendance" -> {
          // Without an explicit id, title and body together form the id, so the same text reaches
          // the same notification id and dedup marker.
          val id = call.argument<String>("id") ?: "${call.argument<String>("title")}|${call.argument<String>("body")}"
          val title = call.argument<String>("title") ?: "Nueva marcacion"
          val body = call.argument<String>("body") ?: "Asistencia actualizada"
          activity.showAttendanceNotification(id, title, body)
          result.success(null)
        }

        "deviceInfo" -> {
          val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
          result.success(
            mapOf(
              "id" to Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID),
              "model" to "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
              "appVersion" to packageInfo.versionName,
              "packageName" to activity.packageName,
              "versionCode" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong(),
            ),
          )
        }

        "clearAttendanceNotifications" -> {
          activity.clearAttendanceNotifications()
          result.success(null)
        }

        "pendingNotificationCount" -> {
          result.success(activity.countPendingNotifications())
        }

        "markAttendanceNotificationSeen" -> {
          // The argument is the raw event id, hashed in cancelNotification the same way as when
          // the notification was shown.
          val id = call.arguments?.toString()
          if (id != null) {
            activity.cancelNotification(id)
          }
          result.success(null)
        }

        "cacheAttendanceEmployees" -> {
          // Arguments that are not a map are stored as an empty JSON object, which replaces any
          // earlier cache.
          val employees = call.arguments as? Map<*, *> ?: emptyMap<Any, Any>()
          val preferences = activity.getSharedPreferences("k14_notifications", Context.MODE_PRIVATE)
          preferences.edit().putString("attendance_employees", JSONObject(employees).toString()).apply()
          result.success(null)
        }

        "openUpdateDownload" -> {
          val downloadUrl = call.arguments?.toString()
          // Null arguments become an empty string, which parses without a scheme and so fails the
          // check below.
          val uri = Uri.parse(downloadUrl.orEmpty())
          // Each app package has its own APK path, so one flavor cannot be pointed at the other
          // flavor's download.
          val expectedPath = if (activity.packageName == "com.isa.ultrapro") "/apk/supervisor.apk" else "/apk/administrator.apk"
          // Only the exact HTTPS download location for this app flavor is opened
          val isOfficialDownload =
            uri.scheme == "https" &&
              uri.host == "apk-updates.example" &&
              uri.path == expectedPath &&
              uri.userInfo == null &&
              uri.fragment == null &&
              (uri.port == -1 || uri.port == 443)
          // A port of -1 means none was given; anything other than the default HTTPS port is
          // refused, as are credentials and fragments.
          if (!isOfficialDownload) {
            result.error("INVALID_DOWNLOAD", "Invalid update URL", null)
            return
          }
          try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            result.success(null)
          } catch (_: ActivityNotFoundException) {
            result.error("NO_BROWSER", "No browser available", null)
          }
        }

        else -> result.notImplemented()
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set before super.onCreate builds the Flutter view, so the window is secure from the first
    // frame: screenshots and display on non-secure screens are blocked.
    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    super.onCreate(savedInstanceState)
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    // The channel exists before Dart can call showAttendance, because on Android O and later
    // notifications posted to a missing channel are not shown.
    createNotificationChannel()
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName).setMethodCallHandler { call, result ->
      handleMethodCall(this, call, result)
    }
  }

  fun createNotificationChannel() {
    // Channels only exist from Android O; older versions rely on the builder's priority and
    // defaults instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }

    val channel =
      NotificationChannel(
        channelId,
        "Marcaciones de asistencia",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description = "Avisos de ingreso y salida del personal"
        enableVibration(true)
        vibrationPattern = longArrayOf(0, 220, 100, 220)
        enableLights(true)
        lightColor = Color.rgb(33, 150, 243)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        setShowBadge(true)
      }

    val manager = getSystemService(NotificationManager::class.java)
    // Creating an existing channel again leaves the settings the user changed untouched.
    manager.createNotificationChannel(channel)
  }

  fun isDepartureEvent(title: String, body: String): Boolean {
    val text = "${title.lowercase()} ${body.lowercase()}"
    // Any mention of "salida" in either text, in any letter case, counts as a departure.
    return text.contains("salida")
  }

  fun cancelNotification(id: String) {
    // Clearing the sign bit keeps the id non-negative, e.g. a hash of -5 becomes 2147483643,
    // matching the id used when posting.
    val notificationId = id.hashCode() and 0x7fffffff
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.cancel(notificationId)
  }

  fun normalizeDepartureText(value: String): String =
    value.replace(Regex("salida\\s+(remota|automática|automatica)", RegexOption.IGNORE_CASE), "SALIDA REGISTRADA")

  fun countPendingNotifications(): Int {
    val manager = getSystemService(NotificationManager::class.java)
    // Before Android O there are no channel ids, so every notification from this package is
    // counted.
    return manager.activeNotifications.count { notification ->
      notification.packageName == packageName &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || notification.notification.channelId == channelId)
    }
  }

  fun clearAttendanceNotifications() {
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.activeNotifications
        .filter { notification ->
          notification.packageName == packageName && notification.notification.channelId == channelId
        }
        .forEach { notification -> manager.cancel(notification.id) }
    } else {
      // Without channels the attendance notifications cannot be told apart, so all of this app's
      // notifications are cleared.
      manager.cancelAll()
    }
  }

  fun pruneOldPreferences(
    preferences: SharedPreferences,
    now: Long,
  ) {
    // Only Long values are considered; each entry records its key, its timestamp and its age
    // relative to now.
    val timestamps =
      preferences.all.entries
        .mapNotNull { (key, value) ->
          (value as? Long)?.let { timestamp -> Triple(key, timestamp, now - timestamp) }
        }
    // Expired dedup markers and legacy "shown_"/"body_" keys are always removed
    val keysToRemove =
      timestamps
        .filter { (key, _, age) ->
          when {
            // A negative age (timestamp in the future) never expires here.
            key.startsWith("event_") -> age >= eventWindowMillis
            key.startsWith("recent_") -> age >= recentWindowMillis
            key.startsWith("shown_") -> true
            key.startsWith("body_") -> true
            else -> false
          }
        }
        .map { (key, _, _) -> key }
        .toMutableSet()
    // Of the remaining timestamps only the newest ones are kept
    timestamps
      .filterNot { (key, _, _) -> key in keysToRemove }
      .sortedWith(compareBy({ it.third }, { it.first }))
      .drop(maxKeptMarkers)
      .forEach { (key, _, _) -> keysToRemove += key }
    if (keysToRemove.isNotEmpty()) {
      preferences.edit().also { editor ->
        keysToRemove.forEach(editor::remove)
      }.apply()
    }
  }

  fun requestNotificationPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
      PackageManager.PERMISSION_GRANTED
    ) {
      return
    }

    // Asked for only on Android 13 and later when the permission is not yet granted.
    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1407)
  }

  fun showAttendanceNotification(
    eventId: String,
    rawTitle: String,
    rawBody: String,
  ) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
      // Without the permission the event is not recorded either, so it can still appear once
      // permission is granted.
      return
    }

    val notificationId = eventId.hashCode() and 0x7fffffff
    val title = if (isDepartureEvent(rawTitle, rawBody)) "SALIDA REGISTRADA" else rawTitle
    val body = normalizeDepartureText(rawBody)
    val preferences = getSharedPreferences("k14_notifications", MODE_PRIVATE)
    val now = System.currentTimeMillis()
    // Pruning first removes expired markers, so only live markers can suppress this event.
    pruneOldPreferences(preferences, now)
    // Suppress repeats of the same event and of the same text shown moments ago
    val eventKey = "event_$notificationId"
    // Keyed on the raw body, before departure wording is normalised.
    val recentKey = "recent_${rawBody.hashCode() and 0x7fffffff}"
    val eventAlreadyShown =
      now - preferences.getLong(eventKey, 0L) < eventWindowMillis
    val recentlyShown = now - preferences.getLong(recentKey, 0L) < recentWindowMillis
    if (eventAlreadyShown || recentlyShown) {
      return
    }

    val openAppIntent =
      Intent(this, MainActivity::class.java).apply {
        // An existing MainActivity instance is brought forward instead of a new one being stacked
        // on top.
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      }
    // Every notification shares this request code, so FLAG_UPDATE_CURRENT reuses one
    // PendingIntent; FLAG_IMMUTABLE is required on Android 12 and later.
    val pendingIntent =
      PendingIntent.getActivity(
        this,
        1407,
        openAppIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

    val notification =
      (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          Notification.Builder(this, channelId)
        } else {
          @Suppress("DEPRECATION")
          Notification.Builder(this)
        })
        .setSmallIcon(R.drawable.ic_stat_asistencia)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(Notification.BigTextStyle().bigText(body))
        .setPriority(Notification.PRIORITY_HIGH)
        .setCategory(Notification.CATEGORY_MESSAGE)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .build()

    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.notify(notificationId, notification)
    // Markers are written only after notify, so events dropped earlier leave no record.
    preferences.edit()
      .putLong(eventKey, now)
      .putLong(recentKey, now)
      .apply()
  }
}

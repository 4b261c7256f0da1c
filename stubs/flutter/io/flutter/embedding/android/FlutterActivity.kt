// Stand-in for Flutter's engine (not served by the registries here): only what MainActivity and the
// Dart side use. Like Flutter's own, the activity creates its engine in onCreate and configures it.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
  var flutterEngine: FlutterEngine? = null
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    flutterEngine = FlutterEngine().also(::configureFlutterEngine)
  }

  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}

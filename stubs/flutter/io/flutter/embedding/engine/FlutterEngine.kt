// Stand-in for Flutter's engine (not served by the registries here): the engine holds the messenger
// that joins the Dart side to the method channels.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
  val dartExecutor = DartExecutor()
}

class DartExecutor {
  val binaryMessenger = BinaryMessenger()
}

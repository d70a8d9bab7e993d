/*
 * Flutter host activity whose only addition is registering two plugins on each engine it
 * configures, after the superclass has set that engine up. The preview plugin receives a lambda
 * returning this activity, not the activity itself.
 */
package com.prileria.baozhiqi

import app.bridge.GromoreMediationPlugin
import app.bridge.PreviewToolPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * 启动页：把广告聚合与预览工具两个 Method Channel 挂到 Flutter 引擎上。
 */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        GromoreMediationPlugin().attachToEngine(flutterEngine, application)
        PreviewToolPlugin { this }.attachToEngine(flutterEngine)
    }
}

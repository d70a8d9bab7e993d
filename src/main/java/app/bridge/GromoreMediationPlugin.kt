/*
 * Exposes a Flutter method channel that handles only "register": it runs
 * MediationInitializer.initialize with the given Application and replies true, and any other
 * method gets notImplemented. Dart calls reach the handler only after attachToEngine has run for
 * that engine.
 */
package app.bridge

import android.app.Application
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * GroMore 初始化通道，收到 Flutter 端调用后立即触发 MediationInitializer。
 */
class GromoreMediationPlugin {

    companion object {
        private const val CHANNEL_NAME = "com.prileria.baozhiqi/gromore_mediation"
    }

    private fun handleRegisterCall(
        application: Application,
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        when (call.method) {
            "register" -> {
                // The reply is true even when registration failed, because initialize returns
                // nothing and catches its own exceptions.
                MediationInitializer.initialize(application)
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }

    fun attachToEngine(flutterEngine: FlutterEngine, application: Application) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
            .setMethodCallHandler { call, result ->
                handleRegisterCall(application, call, result)
            }
    }
}

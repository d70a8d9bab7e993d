/*
 * Starts the mediation test tool from a Flutter "launch" call. It takes the current Activity,
 * builds a dynamic proxy for the tool's ImageCallBack interface that loads images with Glide, and
 * calls the static launchTestTools by reflection. The tool classes are never referenced at compile
 * time. When they are absent, the ClassNotFoundException becomes a NOT_FOUND error sent back to
 * Dart.
 */
package app.bridge

import android.app.Activity
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bytedance.sdk.openadsdk.TTAdSdk
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * 预览工具 Method Channel 桥接，通过反射对接 tools-release.aar 的入口 API。
 */
class PreviewToolPlugin(
    private val activityProvider: () -> Activity?
) {

    companion object {
        private const val CHANNEL_NAME = "com.prileria.baozhiqi/csj_preview_tool"
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "launch" -> launchPreviewTool(result)
            else -> result.notImplemented()
        }
    }

    fun attachToEngine(flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
            .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                handleMethodCall(call, result)
            }
    }

    private fun launchPreviewTool(result: MethodChannel.Result) {
        // The provider is read on every launch, so the Activity used is whichever one is current
        // then. Null ends the call with NO_ACTIVITY.
        val activity = activityProvider()
        if (activity == null) {
            result.error("NO_ACTIVITY", "当前没有可用的 Activity", null)
            return
        }

        // This also catches exceptions thrown inside launchTestTools. Those arrive wrapped in
        // InvocationTargetException, whose message may be null and then reports 未知错误.
        runCatching {
            // 查询 SDK 状态，结果不参与判断
            isSdkReady()

            // 反射构造 ImageCallBack 代理
            val imageCallbackClass = Class.forName("com.bytedance.mtesttools.api.TTMediationTestTool\$ImageCallBack")
            val imageCallback = Proxy.newProxyInstance(
                imageCallbackClass.classLoader,
                arrayOf(imageCallbackClass),
                ImageLoaderHandler(activity)
            )

            // 反射调用 launchTestTools(Activity, ImageCallBack)
            val toolClass = Class.forName("com.bytedance.mtesttools.api.TTMediationTestTool")
            val method = toolClass.getMethod(
                "launchTestTools",
                Activity::class.java,
                imageCallbackClass
            )
            // The receiver is null because the method is called as static; an instance method here
            // would throw and end as LAUNCH_FAILED.
            method.invoke(null, activity, imageCallback)
            result.success(true)
        }.onFailure { throwable ->
            when (throwable) {
                is ClassNotFoundException ->
                    result.error("NOT_FOUND", "未找到 tools-release.aar，请确认使用 Debug 构建并已引入预览工具依赖", null)

                else -> result.error("LAUNCH_FAILED", throwable.message ?: "未知错误", null)
            }
        }
    }

    /**
     * Any reflection failure or non-Boolean return gives false.
     */
    private fun isSdkReady(): Boolean = runCatching {
        val result = TTAdSdk::class.java
            .getMethod("isSdkReady")
            .invoke(null)
        (result as? Boolean) == true
    }.getOrDefault(false)

    private class ImageLoaderHandler(private val activity: Activity) : InvocationHandler {
        override fun invoke(proxy: Any?, method: Method?, args: Array<out Any?>?): Any? {
            // Only loadImage with an ImageView and a non-empty String as its first two arguments
            // does any work. Every call through the proxy returns null.
            if (method?.name == "loadImage" && args != null && args.size >= 2) {
                val imageView = args[0] as? ImageView
                val url = args[1] as? String
                if (imageView != null && !url.isNullOrEmpty()) {
                    // Glide is bound to the Activity, so the load follows that Activity's
                    // lifecycle.
                    Glide.with(activity).load(url).into(imageView)
                }
            }
            return null
        }
    }
}

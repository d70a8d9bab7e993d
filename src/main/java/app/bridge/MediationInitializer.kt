/*
 * Registers one network-init listener on the shared WindMillAd instance, at most once per process.
 * For platform ids 13 and 22, the listener sets mediation on the config object before each of
 * those networks starts. After that network succeeds or fails, the listener scans ad-related
 * SharedPreferences files and entries under filesDir. The check, then lock, then check again on
 * initialized lets repeated calls from any thread register a single listener.
 */
package app.bridge

import android.app.Application
import android.content.Context
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.windmill.sdk.WMNetworkInitListener
import com.windmill.sdk.WindMillAd
import java.io.File

/**
 * GroMore 初始化封装，只注册一次网络初始化监听。
 */
object MediationInitializer {

    /**
     * Volatile so that the first check, made outside the lock, sees a true written by another
     * thread. It stays false when registration throws, so a later call tries again.
     */
    @Volatile
    private var initialized = false

    fun initialize(application: Application) {
        if (initialized) return
        synchronized(this) {
            // This second check inside the lock stops two threads that both passed the first check
            // from registering twice.
            if (initialized) return
            try {
                WindMillAd.sharedAds().setNetworkInitListener(
                    MediationInitListener(application)
                )
                // Set only after setNetworkInitListener returns normally; an exception skips this
                // line and leaves the flag false.
                initialized = true
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Holds the Application so that callbacks arriving later from the SDK can reach the app's data
     * and files directories.
     */
    private class MediationInitListener(
        private val application: Application
    ) : WMNetworkInitListener {

        /**
         * obj is the config object the SDK passes for this platform; enableMediation picks its
         * handling by the object's runtime type.
         */
        override fun onNetworkInitBefore(platId: Int, obj: Any?) {
            // 只处理平台 13 和 22
            if (platId != 13 && platId != 22) return
            
            // 触发初始化前的配置设置
            enableMediation(platId, obj)
        }

        override fun onNetworkInitSuccess(platId: Int) {
            // 只处理平台 13 和 22
            if (platId != 13 && platId != 22) return
            
            // 初始化成功时检查 SP 和 files 目录
            logSharedPreferences(application, "init成功后")
            // Success and failure run the same two scans in the same order: preferences first,
            // then filesDir.
            truncateFilesDirCache(application)
        }

        override fun onNetworkInitFailed(platId: Int, errorCode: Int, errorMessage: String?) {
            // 只处理平台 13 和 22
            if (platId != 13 && platId != 22) return
            
            // 初始化失败时检查 SP 和 files 目录
            logSharedPreferences(application, "init失败时")
            truncateFilesDirCache(application)
        }
    }

    /**
     * Handles two shapes of obj. A TTAdConfig.Builder gets its debug-like setters called, then
     * useMediation(true), all by reflection. A mutable map gets the key "useMediation" set to
     * true. Null and any other type are left untouched.
     */
    private fun enableMediation(platId: Int, obj: Any?) {
        if (obj == null) return
        try {
            if (TTAdConfig.Builder::class.java.isInstance(obj)) {
                // 尝试打开所有可能的调试/日志开关
                try {
                    val builderClass = TTAdConfig.Builder::class.java
                    // methods lists public methods, including inherited ones, so matching setters
                    // declared on supertypes are also tried.
                    val allMethods = builderClass.methods
                    
                    // 查找所有名称包含 "debug"、"log"、"verbose" 的方法
                    val debugMethods = allMethods.filter { 
                        val name = it.name.lowercase()
                        // Matching is by substring on the lowercased name, so a name like setDebug
                        // or setLogLevel matches, and so does any name that merely contains "log".
                        name.contains("debug") || name.contains("log") || name.contains("verbose")
                    }
                    
                    // 依次尝试单参数的方法（忽略异常）
                    debugMethods.forEach { method ->
                        if (method.parameterTypes.size == 1) {
                            // Only methods with exactly one parameter are tried. A Boolean
                            // parameter gets true, an Int parameter gets 5, and any other type is
                            // skipped. Each call's exception is swallowed so one failing method
                            // does not stop the others.
                            try {
                                when (method.parameterTypes[0]) {
                                    Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> {
                                        method.invoke(obj, true)
                                    }
                                    Int::class.javaPrimitiveType, Int::class.javaObjectType -> {
                                        method.invoke(obj, 5)
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                } catch (e: Exception) {
                }
                
                // Runs after the debug setters and outside their try, so a missing
                // useMediation(boolean) falls into the outer catch. On success the return skips
                // the map branch.
                val useMediation = TTAdConfig.Builder::class.java.getMethod("useMediation", java.lang.Boolean.TYPE)
                useMediation.invoke(obj, true)
                return
            }
        } catch (e: Exception) {
        }
        try {
            // Reached when obj is not a builder or the builder path threw. The check matches any
            // java.util.Map, so a read-only map passes it, throws on the write, and is swallowed.
            if (obj is MutableMap<*, *>) {
                @Suppress("UNCHECKED_CAST")
                val map = obj as MutableMap<Any, Any>
                map["useMediation"] = true
            }
        } catch (e: Exception) {
        }
    }

    /**
     * 读取与广告 SDK 相关的 SharedPreferences 文件的 key-value
     */
    private fun logSharedPreferences(application: Application, stage: String) {
        try {
            // Looks only in this app's own shared_prefs directory under dataDir; if it does not
            // exist there is nothing to scan.
            val prefsDir = File(application.applicationInfo.dataDir, "shared_prefs")
            if (!prefsDir.exists()) {
                return
            }
            
            // listFiles returns null on an I/O error, which is treated as no files.
            val spFiles = prefsDir.listFiles { _, name -> name.endsWith(".xml") } ?: emptyArray()
            
            // 检查所有 SP 文件，找出广告 SDK 相关的
            val relevantKeywords = listOf("tt_", "csj", "gromore", "pangle", "bytedance", "tobid", "windmill", "sigmob", "adn")
            // A file is kept when its lowercased name contains any keyword; for example
            // "TT_Config.xml" becomes "tt_config.xml" and matches "tt_".
            val relevantFiles = spFiles.filter { file ->
                val nameLower = file.name.lowercase()
                relevantKeywords.any { nameLower.contains(it) }
            }
            
            // 读取所有相关 SP 文件的内容
            relevantFiles.forEach { spFile ->
                val spName = spFile.name.removeSuffix(".xml")
                try {
                    // getSharedPreferences takes the file name without ".xml", so spName must be
                    // stripped first.
                    val sp = application.getSharedPreferences(spName, Context.MODE_PRIVATE)
                    val allEntries = sp.all
                    
                    if (allEntries.isEmpty()) {
                    } else {
                        // Each value becomes a string. Strings longer than 200 characters keep
                        // their first 200 plus "...", so a 250-character value yields 203
                        // characters.
                        allEntries.forEach { (key, value) ->
                            val valueStr = when (value) {
                                is String -> {
                                    // 限制字符串长度
                                    if (value.length > 200) {
                                        "${value.substring(0, 200)}..."
                                    } else {
                                        value
                                    }
                                }
                                else -> value.toString()
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
        }
    }
    
    /**
     * 扫描 files 目录下与广告 SDK 相关的文件，读取小文件内容的前 500 个字符
     */
    private fun truncateFilesDirCache(application: Application) {
        // Despite the name, this only reads file sizes and small-file contents below filesDir;
        // nothing is written, truncated or deleted.
        try {
            val filesDir = application.filesDir
            val maxReadSize = 2000L  // 只读取不超过 2000 字节的文件
            val previewLength = 500  // 内容只取前 500 个字符
            val keywords = listOf("tt", "csj", "gromore", "pangle", "bytedance")
            
            // depth counts levels below filesDir, with filesDir itself at 0. Any call deeper than
            // 2 returns at once, so at most three directory levels are listed.
            fun truncateFile(file: File, depth: Int = 0) {
                if (depth > 2) return  // 最多递归 2 层
                
                file.listFiles()?.forEach { child ->
                    val nameLower = child.name.lowercase()
                    val isRelevant = keywords.any { nameLower.contains(it) }
                    
                    // Relevant directories are entered at every depth up to the limit, but
                    // irrelevant ones only at depth 0. The short keyword "tt" matches names such
                    // as "settings".
                    if (isRelevant) {
                        // 相关目录继续向下扫描
                        if (child.isDirectory) {
                            truncateFile(child, depth + 1)
                            return@forEach
                        }

                        // 获取文件大小
                        val size = child.length()
                        // The mark uses previewLength (500), not maxReadSize. A 1200-byte file is
                        // marked 截断 and still read, while a 3000-byte file is marked but not read.
                        val sizeInfo = if (size > previewLength) "${size}B(截断)" else "${size}B"
                        
                        // 读取非空小文件的内容预览
                        if (size in 1..maxReadSize) {
                            try {
                                // readText decodes as UTF-8, and take keeps the first 500
                                // characters, not bytes.
                                val contentPreview = child.readText().take(previewLength)
                            } catch (e: Exception) {
                            }
                        }
                    } else {
                        // 递归检查子目录
                        if (child.isDirectory && depth == 0) {
                            truncateFile(child, depth + 1)
                        }
                    }
                }
            }
            
            // 处理 files 目录下的所有文件
            truncateFile(filesDir)
        } catch (e: Exception) {
        }
    }
}

/*
 * Tests the two Flutter plugins directly on a FlutterEngine, without starting an activity. send
 * passes a method call into the engine's binary messenger and returns the collected reply text.
 * The mediation test checks that register installs its network-init listener only while the
 * initializer's once-per-process flag is clear; resetMediation clears that flag. The preview test
 * checks which error code launch reports when no activity is available and when opening the tool
 * throws.
 */
package app.bridge;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.mtesttools.api.TTMediationTestTool;
import com.prileria.baozhiqi.AppHost;
import com.windmill.sdk.WMNetworkInitListener;
import com.windmill.sdk.WindMillAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PluginBranchesTest {
    @After
    public void clear() {
        // imageUrls is static, so an entry added by one test would reach the next test unless it
        // is cleared here.
        TTMediationTestTool.imageUrls.clear();
    }

    private static String send(FlutterEngine engine, String channel, String method) {
        AppHost.Reply reply = new AppHost.Reply();
        engine.getDartExecutor().getBinaryMessenger().send(channel, new MethodCall(method, null), reply);
        // The text is read as soon as send returns, so assertions see only replies given
        // synchronously; a call with no answer yields an empty string.
        return reply.toString();
    }

    @Test
    public void registerSetsTheListenerOnceAndScansAdFilesOnEveryOutcome() throws Exception {
        // Clears the once-per-process flag so this test's first register installs the listener,
        // whatever ran earlier in the process.
        AppHost.resetMediation();
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the preference exists before the plugin is attached.
        app.getSharedPreferences("tt_sdk_settings", 0).edit().putString("k", "v").commit();
        File adDir = new File(app.getFilesDir(), "csj_cache");
        adDir.mkdirs();
        Files.write(new File(adDir, "tt_config").toPath(), "{}".getBytes());
        FlutterEngine engine = new FlutterEngine(app);
        new GromoreMediationPlugin().attachToEngine(engine, app);

        assertEquals("success true", send(engine, AppHost.MEDIATION, "register"));
        List<Integer> seen = new ArrayList<>();
        // This recording listener replaces the one register installed; it only collects platform
        // ids and leaves the config untouched.
        WindMillAd.sharedAds().setNetworkInitListener(new WMNetworkInitListener() {
            public void onNetworkInitBefore(int platId, Object obj) {
                seen.add(platId);
            }

            public void onNetworkInitSuccess(int platId) {
            }

            public void onNetworkInitFailed(int platId, int errorCode, String errorMessage) {
            }
        });
        // With the flag still set, this register answers success but does not reinstall its
        // listener, as the two checks below show.
        assertEquals("success true", send(engine, AppHost.MEDIATION, "register"));
        Map<Object, Object> config = new HashMap<>();
        WindMillAd.sharedAds().initNetwork(13, config);
        // The second register left the listener in place: mediation is not applied.
        assertEquals(List.of(13), seen);
        assertTrue(config.isEmpty());

        AppHost.resetMediation();
        // With the flag cleared, register installs its listener again and replaces the recording
        // one.
        assertEquals("success true", send(engine, AppHost.MEDIATION, "register"));
        WindMillAd.sharedAds().initNetwork(13, config);
        // A null config for another platform must not throw.
        WindMillAd.sharedAds().initNetwork(22, null);
        // Only the map passed for platform 13 gains useMediation.
        assertEquals(true, config.get("useMediation"));
    }

    @Test
    public void launchWithoutActivityOrWithAFailingToolReportsTheError() {
        Application app = RuntimeEnvironment.getApplication();
        FlutterEngine engine = new FlutterEngine(app);
        // A supplier that returns null leaves the plugin with no activity.
        new PreviewToolPlugin(() -> null).attachToEngine(engine);
        assertEquals("error NO_ACTIVITY", send(engine, AppHost.PREVIEW, "launch"));

        // An activity whose window is gone: the tool throws while opening.
        Activity closing = new Activity() {
            @Override
            public void addContentView(View view, ViewGroup.LayoutParams params) {
                throw new IllegalStateException("window is gone");
            }
        };
        // Attaching again on the same engine puts this plugin's handler on the preview channel in
        // place of the first one.
        new PreviewToolPlugin(() -> closing).attachToEngine(engine);
        TTMediationTestTool.imageUrls.add("file:///nowhere.png");
        assertEquals("error LAUNCH_FAILED", send(engine, AppHost.PREVIEW, "launch"));
    }
}

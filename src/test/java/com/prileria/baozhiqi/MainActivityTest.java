package com.prileria.baozhiqi;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bytedance.mtesttools.api.TTMediationTestTool;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.prileria.baozhiqi.wxapi.WXEntryActivity;
import com.windmill.sdk.WindMillAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Tests MainActivity's channel wiring through AppHost, which sends method calls into the
 * activity's Flutter engine and records the replies as text. Each test starts a fresh activity
 * after clearing the mediation initializer's once-per-process flag. Each test ends by clearing the
 * static preview image list and tearing Glide down, so no state reaches the next test. The tests
 * cover unknown methods and channels, which platform configs register marks for mediation, the
 * preview image reaching the tool's view, and WXEntryActivity starting.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Without this reset, a register from an earlier test in the same process would leave the
        // flag set.
        AppHost.resetMediation();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        TTMediationTestTool.imageUrls.clear();
        // Drops the Glide singleton so the next test's activity builds a new one.
        Glide.tearDown();
    }

    @Test
    public void startAttachesBothChannels() {
        assertEquals("notImplemented", AppHost.call(activity, AppHost.MEDIATION, "unknown").toString());
        assertEquals("notImplemented", AppHost.call(activity, AppHost.PREVIEW, "unknown").toString());
        // A channel with no handler replies the same as an unknown method.
        assertEquals("notImplemented", AppHost.call(activity, "other/channel", "register").toString());
    }

    @Test
    public void registerTurnsMediationOnForPlatforms13And22() {
        assertEquals("success true", AppHost.call(activity, AppHost.MEDIATION, "register").toString());
        TTAdConfig.Builder builder13 = new TTAdConfig.Builder();
        Map<Object, Object> config22 = new HashMap<>();
        TTAdConfig.Builder builder16 = new TTAdConfig.Builder();
        Map<Object, Object> config16 = new HashMap<>();
        // Platform 16 gets both kinds of config and must change neither, and a null config for 22
        // must not throw.
        WindMillAd.sharedAds().initNetwork(13, builder13);
        WindMillAd.sharedAds().initNetwork(22, config22);
        WindMillAd.sharedAds().initNetwork(16, builder16);
        WindMillAd.sharedAds().initNetwork(16, config16);
        WindMillAd.sharedAds().initNetwork(22, null);

        // Platform 13 is switched through its builder, and 22 through the map's useMediation
        // entry.
        assertTrue(builder13.build().isUseMediation());
        assertEquals(true, config22.get("useMediation"));
        assertFalse(builder16.build().isUseMediation());
        assertTrue(config16.isEmpty());
    }

    @Test
    public void launchLoadsThePreviewImageWithGlide() throws Exception {
        // The PNG is written into the rule's temporary folder, which JUnit deletes after the test.
        TTMediationTestTool.imageUrls.add(AppHost.pngUrl(folder.getRoot(), 0xFF2040));

        assertEquals("success true", AppHost.call(activity, AppHost.PREVIEW, "launch").toString());

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The tool's view is taken to be the last child added to the content frame.
        ImageView tool = (ImageView) content.getChildAt(content.getChildCount() - 1);
        assertNotNull(AppHost.awaitDrawable(tool));
    }

    @Test
    public void weChatCallbackActivityStarts() {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // The entry activity must still be open after setup rather than finishing at once.
        assertFalse(entry.isFinishing());
    }
}

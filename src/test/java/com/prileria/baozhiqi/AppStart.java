/*
 * Runs a whole app start under Robolectric and prints each result instead of asserting, so the
 * output is checked by reading it. It registers mediation, then runs network init for three
 * platform ids, each given a builder or a map. Next it adds a generated PNG to the preview tool's
 * image list, launches the tool and waits for the image to reach the tool's ImageView. Last it
 * sends share.
 */
package com.prileria.baozhiqi;

import com.bytedance.mtesttools.api.TTMediationTestTool;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.windmill.sdk.WindMillAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The app's start in its host, Robolectric: launches MainActivity, plays the Dart side on both
 * channels and prints each reply. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // setup takes the activity through create, start and resume, so the channels the calls
        // below use are attached.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity started: " + activity.getComponentName().flattenToShortString());

        System.out.println("register -> " + AppHost.call(activity, AppHost.MEDIATION, "register"));
        TTAdConfig.Builder builder13 = new TTAdConfig.Builder();
        Map<Object, Object> config22 = new HashMap<>();
        TTAdConfig.Builder builder16 = new TTAdConfig.Builder();
        // Platforms 13 and 16 get builders and 22 gets a map; the printout shows which of them
        // register switched to mediation.
        WindMillAd.sharedAds().initNetwork(13, builder13);
        WindMillAd.sharedAds().initNetwork(22, config22);
        WindMillAd.sharedAds().initNetwork(16, builder16);
        System.out.println("  network 13 useMediation=" + builder13.build().isUseMediation()
                + ", 22 " + config22 + ", 16 useMediation=" + builder16.build().isUseMediation());

        File dir = Files.createTempDirectory("preview").toFile();
        TTMediationTestTool.imageUrls.add(AppHost.pngUrl(dir, 0x3060C0));
        System.out.println("launch -> " + AppHost.call(activity, AppHost.PREVIEW, "launch"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The tool's view is taken to be the last child added to the content frame.
        ImageView tool = (ImageView) content.getChildAt(content.getChildCount() - 1);
        // awaitDrawable idles the main looper for up to 500 tries of 10 ms each, so this prints
        // null if no image arrives in time.
        System.out.println("  preview image loaded into the tool's ImageView: " + AppHost.awaitDrawable(tool));

        // The share reply is only printed; nothing here checks it.
        System.out.println("share -> " + AppHost.call(activity, AppHost.MEDIATION, "share"));
    }
}

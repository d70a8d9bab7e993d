/*
 * Stand-in for ByteDance's ad preview tool (found by reflection): it opens in the calling activity and
 * asks the image callback to load each of the image URLs it is given into its own ImageView.
 */
package com.bytedance.mtesttools.api;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public final class TTMediationTestTool {
    /** The image URLs the tool shows; the host fills it. */
    public static final List<String> imageUrls = new ArrayList<>();

    public interface ImageCallBack {
        void loadImage(ImageView imageView, String url);
    }

    public static void launchTestTools(Activity activity, ImageCallBack callBack) {
        for (String url : imageUrls) {
            ImageView imageView = new ImageView(activity);
            activity.addContentView(imageView, new ViewGroup.LayoutParams(96, 96));
            callBack.loadImage(imageView, url);
        }
    }
}

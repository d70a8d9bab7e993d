package com.prileria.baozhiqi;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import app.bridge.MediationInitializer;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import static org.robolectric.Shadows.shadowOf;

/** Plays the Dart side and the device around the app: sends method calls and collects the replies. */
public final class AppHost {
    public static final String MEDIATION = "com.prileria.baozhiqi/gromore_mediation";
    public static final String PREVIEW = "com.prileria.baozhiqi/csj_preview_tool";

    private AppHost() {
    }

    /** One reply to a method call, as Dart would see it. */
    public static final class Reply implements MethodChannel.Result {
        public final List<String> got = new ArrayList<>();

        @Override
        public void success(Object result) {
            got.add("success " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            got.add("error " + errorCode);
        }

        @Override
        public void notImplemented() {
            got.add("notImplemented");
        }

        @Override
        public String toString() {
            return String.join(", ", got);
        }
    }

    public static Reply call(MainActivity activity, String channel, String method) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send(channel, new MethodCall(method, null), reply);
        return reply;
    }

    /** A real PNG file of one colour, as a file URL. */
    public static String pngUrl(File dir, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        File file = new File(dir, "preview.png");
        ImageIO.write(image, "png", file);
        return file.toURI().toString();
    }

    /** Glide decodes on its own threads: runs the main looper until the view has its drawable. */
    public static Drawable awaitDrawable(ImageView view) throws InterruptedException {
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return view.getDrawable();
    }

    /** The mediation initializer registers once per process: a new app start begins unregistered. */
    public static void resetMediation() throws Exception {
        Field initialized = MediationInitializer.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(MediationInitializer.INSTANCE, false);
    }
}

/*
 * Downloads an image in a background thread with an HTTP GET and a 30-second connect timeout, and
 * decodes the body into slot 0 of an array the caller shares. When the thread finishes, whether it
 * succeeded or not, it notifies every thread waiting on that array.
 */
package label.painter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UrlBitmapLoader extends Thread {
    public Bitmap[] bitmaps;
    public String url;

    @Override
    public final void run() {
        InputStream inputStream = null;
        try {
            try {
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setConnectTimeout(30000);
                // Any status other than 200, or any exception, leaves bitmaps[0] as it was.
                if (httpURLConnection.getResponseCode() == 200) {
                    inputStream = httpURLConnection.getInputStream();
                    // decodeStream returns null for data it cannot decode, so the slot can end up
                    // null even after a 200 response.
                    bitmaps[0] = BitmapFactory.decodeStream(inputStream);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // wake up the thread waiting for the result
        synchronized (bitmaps) {
            bitmaps.notifyAll();
        }
    }

    public UrlBitmapLoader(LabelCanvas canvas, String url, Bitmap[] bitmaps) {
        this.url = url;
        this.bitmaps = bitmaps;
    }
}

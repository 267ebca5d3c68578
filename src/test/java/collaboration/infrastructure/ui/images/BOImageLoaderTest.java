/*
 * Serves two PNG files from the app's drawables over a local HTTP server and checks BOImageLoader
 * against it. When one ImageView is given two URLs in a row, the second ends up shown. After the
 * server stops, DisplayLargeImage can still show a URL that was fetched before. Images are told
 * apart by bitmap width, read by width().
 */
package collaboration.infrastructure.ui.images;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import testsupport.Wait;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BOImageLoaderTest {

    @Test
    public void aViewGetsItsLatestImageAndDownloadsAreKeptForLater() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (final String name : new String[]{"action_location_normal", "image_placeholder"}) {
            // Each file is read once, and its bytes are sent for every request to its path.
            final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/" + name + ".png"));
            server.createContext("/" + name, exchange -> {
                exchange.sendResponseHeaders(200, png.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(png);
                }
            });
        }
        server.start();
        String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        final ImageView view = new ImageView(Robolectric.setupActivity(Activity.class));
        try {
            // A recycled row: the second image asked for is the one that stays.
            BOImageLoader.getInstance().DisplayImage(root + "image_placeholder", view);
            BOImageLoader.getInstance().DisplayImage(root + "action_location_normal", view);
            // The wait reaches width 64 from the second image; the idle period then gives a late
            // first download time to replace it, which the repeated assertion rules out.
            Wait.until(() -> width(view) == 64);
            Wait.idleFor(200);
            assertEquals(64, width(view));
        } finally {
            server.stop(0);
        }
        // Clearing the view makes the next wait depend on DisplayLargeImage, which must now
        // succeed with the server stopped.
        view.setImageDrawable(null);
        BOImageLoader.getInstance().DisplayLargeImage(root + "action_location_normal", view);
        Wait.until(() -> width(view) == 64);
    }

    private static int width(ImageView view) {
        // -1 stands for no bitmap, so a missing or non-bitmap drawable never matches a width.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
    }
}

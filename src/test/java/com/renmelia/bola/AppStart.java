/*
 * Starts a small HTTP server on loopback port 8765 that serves the files under stubs/web. It then
 * runs MainActivity in Robolectric with native graphics on a fixed 360x640dp xhdpi screen. Once
 * the channel and news lists both show rows, it prints every visible text and draws the decor view
 * into a PNG. The server is stopped in finally, so the port is freed even after a failure.
 */
package com.renmelia.bola;

import static com.renmelia.bola.FragmentHost.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The README's start command (not part of the test run): serves stubs/web on this machine's
 * loopback at the shipped settings' port, runs MainActivity, waits for the rows to load, prints the
 * texts on screen and writes the screen to target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Path web = Paths.get("stubs/web");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/", exchange -> {
            // The leading slash is removed so the path resolves under stubs/web. normalize folds
            // dot segments, so a request for /a/../../x becomes stubs/x, fails the startsWith
            // check and gets a 404.
            Path file = web.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(web) && Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // An empty body, whether from a missing file, a path outside the folder or an empty
            // file, gets a 404 with length -1, which means no body is sent.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView channels = activity.findViewById(R.id.channelRecycler), news = activity.findViewById(R.id.feedRecycler);
            // The lists fill asynchronously from the local server, so the screen is read only
            // after both lists show a row.
            waitFor(() -> channels.getChildCount() > 0 && news.getChildCount() > 0);
            View screen = activity.getWindow().getDecorView();
            printTexts(screen);
            // Sized from the decor view's current layout; at xhdpi the density is 2, so 360dp is
            // 720 pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
                // PNG is lossless, so quality 100 is ignored. The target folder must already
                // exist, or FileOutputStream throws.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/home-screen.png");
        } finally {
            server.stop(0);
        }
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with its whole subtree, so only text that is on screen
        // is printed.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("screen: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}

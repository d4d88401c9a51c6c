/*
 * Serves a zipped theme from a local HTTP server and sets its URL as the Banner's
 * customUiRemoteUrl. The test waits until the theme is unpacked in the app's cache, then checks
 * that the native ad is built from the theme's widgets instead of the default layout. serveTheme
 * creates and starts the server that tearDown stops, so the test calls it before anything else
 * uses the server.
 */
package net.vallara.ads.expressad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.common.bitmap.FileUtils;
import net.vallara.ads.expressad.UI.FlashBubbleTextView;
import net.vallara.ads.expressad.nativead.ExpressNativeAd;

/** A native ad in the Banner is shown with the placement's theme, downloaded from customUiRemoteUrl. */
@RunWith(RobolectricTestRunner.class)
public class ExpressThemeTest {

    /**
     * The theme's root as JSON with single quotes: a LinearLayout with three children. Each
     * child's 'key' property names the ad slot it fills (icon, title, action), and the action
     * widget is given by its full class name.
     */
    private static final String THEME = "{'widget':'LinearLayout','properties':[],'views':["
            + "{'widget':'AcbNativeAdIconView','properties':[{'name':'key','value':'icon'}]},"
            + "{'widget':'TextView','properties':[{'name':'key','value':'title'}]},"
            + "{'widget':'net.vallara.ads.expressad.UI.FlashBubbleTextView','properties':[{'name':'key','value':'action'}]}]}";

    /**
     * Set by serveTheme and stopped in tearDown.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * Builds the theme zip in memory, serves it at /theme.zip and returns the URL to download it
     * from.
     */
    private String serveTheme() throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        out.putNextEntry(new ZipEntry("root.json"));
        out.write(THEME.getBytes("UTF-8"));
        // a file in a folder that has no entry of its own, as many zip tools write it
        out.putNextEntry(new ZipEntry("images/bg.png"));
        // The image bytes are arbitrary; only the file's presence after unpacking is checked.
        out.write(new byte[]{1, 2, 3});
        out.close();
        final byte[] body = zip.toByteArray();
        // Port 0 lets the system choose a free port, which is read back from getAddress for the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/theme.zip", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The declared length equals the zip's size, so the client reads exactly the
                // archive.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/theme.zip";
    }

    @Test
    public void nativeAdIsShownWithTheDownloadedTheme() throws Exception {
        Map<String, Object> banner = ExpressAdViewTest.banner("DfpNative", "native");
        // The theme URL goes under the key 'default' of customUiRemoteUrl.
        banner.put("customUiRemoteUrl", Collections.singletonMap("default", serveTheme()));
        ExpressAdViewTest.activateBanner(banner);
        FrameLayout frame = ExpressAdViewTest.shownLayout();

        AcbExpressAdView view = new AcbExpressAdView(frame.getContext(), "Banner");
        // The cache folder the theme is expected to unpack into; the check below wants exactly one
        // subfolder in it.
        final File themes = new File(FileUtils.getCacheDirPath(RuntimeEnvironment.getApplication()), "com.acb.expressads.theme.NativeAdThemeManager");
        // Waits until the single unpacked theme holds both root.json and images/bg.png; the image
        // shows the folder without its own zip entry was created. The view is added only after
        // this, so its first ad can use the theme.
        ExpressAdViewTest.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                File[] dirs = themes.listFiles();
                return dirs != null && dirs.length == 1 && new File(dirs[0], "root.json").exists() && new File(dirs[0], "images/bg.png").exists();
            }
        }, 10000);
        int[] shown = ExpressAdViewTest.addCountingShown(frame, view);
        ExpressAdViewTest.showAgainAfterSdkStart(frame, shown);

        assertEquals(1, shown[0]);
        AcbNativeAdContainerView container = (AcbNativeAdContainerView) ExpressAdViewTest.adContent(view);
        assertTrue(container.getContentView() instanceof LinearLayout); // the theme's root (the default layout's is a RelativeLayout)
        // The theme's views are reached through the ViewHolder stored as the content view's tag.
        ExpressNativeAd.ViewHolder holder = (ExpressNativeAd.ViewHolder) container.getContentView().getTag();
        assertTrue(holder.titleView instanceof TextView);
        assertSame(holder.titleView, container.getAdTitleView());
        assertTrue(container.getAdIconView() instanceof AcbNativeAdIconView);
        assertTrue(container.getAdActionView() instanceof FlashBubbleTextView);
        assertTrue(holder.titleView.isAttachedToWindow());
    }
}

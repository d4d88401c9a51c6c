/*
 * Writes blank square PNGs into a temp folder and decodes them with a BitmapLoader whose screen is
 * set to 100 by 100. The 800 pixel image and the 200 pixel image must both come back 100 wide, so
 * the second decode is sized for its own source and not by the one before.
 */
package net.vallara.ads.common.bitmap;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BitmapLoaderTest {

    /**
     * The file is named after its size, so each call writes a separate file holding a transparent
     * ARGB square.
     */
    private static String writePng(File dir, int size) throws Exception {
        File file = new File(dir, size + ".png");
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", file);
        return file.getPath();
    }

    @Test
    public void eachImageIsSampledDownToTheScreenOnItsOwn() throws Exception {
        File dir = Files.createTempDirectory("bitmaps").toFile();
        BitmapLoader loader = new BitmapLoader(RuntimeEnvironment.getApplication());
        loader.setScreenSize(100, 100);

        assertEquals(100, loader.loadFromFileSync(writePng(dir, 800)).getWidth());
        assertEquals(100, loader.loadFromFileSync(writePng(dir, 200)).getWidth());
    }
}

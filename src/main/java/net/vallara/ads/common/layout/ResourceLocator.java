/*
 * Names a resource by its source (a plain file or the app's assets) plus a path, and opens it as a
 * stream. resolve derives a child locator with the same source; open picks the matching reader and
 * returns null instead of throwing when the resource can't be opened.
 */
package net.vallara.ads.common.layout;

import android.content.Context;

import net.vallara.ads.common.concurrent.AdLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ResourceLocator {

    public enum ResourceSource {
        FILE,
        ASSETS
    }

    private ResourceSource source;
    private String path;

    public ResourceLocator(ResourceSource source, String path) {
        this.source = source;
        this.path = path;
    }

    /**
     * A null base yields just the child, so resolving "img.png" against a null path gives
     * "img.png", while a base of "layouts" gives "layouts/img.png".
     */
    private static String joinPath(String s1, String s2) {
        if (s1 != null) {
            return s1 + "/" + s2;
        } else {
            return s2;
        }
    }

    static ResourceLocator resolve(ResourceLocator sl, String subPath) {
        ResourceSource source = sl.source;
        String joinedPath = joinPath(sl.getPath(), subPath);
        return new ResourceLocator(source, joinedPath);
    }

    /**
     * The caller owns any returned stream and must close it, and must check for null, since
     * failures are only logged at debug level when logging is enabled.
     */
    InputStream open(Context context) {
        InputStream in;

        switch (source) {
            case FILE:
                try {
                    in = new FileInputStream(path);
                } catch (FileNotFoundException e) {
                    if (AdLog.isEnabled()) {
                        AdLog.debugWithTag(this.getClass().getName(), e.toString());
                    }
                    in = null;
                }
                break;
            case ASSETS:
                try {
                    in = context.getAssets().open(path);
                } catch (IOException e) {
                    if (AdLog.isEnabled()) {
                        AdLog.debugWithTag(this.getClass().getName(), e.toString());
                    }
                    in = null;
                }
                break;
            default:
                in = null;
        }

        return in;
    }

    ResourceSource getSource() {
        return source;
    }

    String getPath() {
        return path;
    }
}

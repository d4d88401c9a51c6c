/*
 * Opens an asset by path and passes its stream, with a fresh Inflater, to
 * CompressedJsonReader.readJsonMap, which parses it. Any exception while opening or parsing
 * returns null instead of a map.
 */
package net.vallara.ads.common.concurrent;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.Inflater;

/**
 * 从 assets 读取按照对应规则压缩过的 json 文本文件并将
 * 文件内容解析为对应的数据结构。
 */

public class AssetJsonLoader {

    public static Map<String, Object> loadFromAssets(AssetManager am, String path) {
        InputStream in = null;
        Inflater inflater = null;
        Map<String, Object> result = null;
        try {
            in = am.open(path);
            inflater = new Inflater();
            result = CompressedJsonReader.readJsonMap(in, inflater);
        } catch (Exception e) {
            result = null;
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // end() releases the Inflater's native resources once parsing is over.
                if (null != inflater) {
                    inflater.end();
                }
            }
        }
        return result;
    }
}

/*
 * File helpers. readAssetMap delegates to AssetJsonLoader. writeStringToFile and copyStreamToFile
 * create missing parent directories and the file, then overwrite its contents. readRawResource and
 * readFileBytes read whole contents through readStreamBytes and can pass the bytes to
 * CryptoUtils.decryptBytes. Failures are reported as false or null, with stack traces printed
 * rather than thrown.
 */
package net.vallara.ads.common.concurrent;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * 文件读写工具：写入字符串、拷贝流、读取 raw 资源与文件内容
 */

public class FileUtils {

    /**
     * 辅助方法。用于从 assets 中加载压缩过的 json 配置文件并解析为 Map 提供给外部
     */
    public static Map<String, ?> readAssetMap(Context context, String name) {
        // A null or empty name returns null without touching the assets.
        if (!TextUtils.isEmpty(name)) {
            return AssetJsonLoader.loadFromAssets(context.getAssets(), name);
        }
        return null;
    }
    public static boolean writeStringToFile(File file, String content){
        FileOutputStream fileOutputStream = null;
        // A failed createNewFile is only printed; the FileOutputStream below then decides the
        // result.
        if(!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            fileOutputStream = new FileOutputStream(file);

            // Opening the stream truncates any existing contents; the string is encoded with the
            // platform default charset.
            fileOutputStream.write(content.getBytes());
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if(fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * A null stream returns false at once. A non-null stream is always closed in finally, so the
     * caller must not reuse it.
     */
    public static boolean copyStreamToFile(InputStream in, String targetFile) {
        if(null != in) {
            File outFile = new File(targetFile);
            if(!outFile.exists()) {
                outFile.getParentFile().mkdirs();
                try {
                    outFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(targetFile);
                byte[] buff = new byte[1024 + 420];
                int read = -1;
                while ((read = in.read(buff)) != -1) {
                    out.write(buff, 0, read);
                }
                // finally still runs after this return, closing both streams before true reaches
                // the caller.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
    /**
     * 读取raw文件内容
     */
    public static byte[] readRawResource(Context context, int id, boolean decrypt) {
        InputStream is = null;
        byte[] result = null;
        if (null == context)
            return result;
        try {
            is = context.getResources().openRawResource(id);
            if (null == is)
                return result;
            result = readStreamBytes(is);
            // Decryption runs only when reading produced bytes and decrypt is set.
            if (result != null && decrypt) {
                result = CryptoUtils.decryptBytes(result);
            }
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 读取文件内容
     */
    public static byte[] readFileBytes(Context context, String relatedPath, boolean decrypt) {
        byte[] result = null;
        FileInputStream fis = null;
        // relatedPath is resolved under the app's internal files directory.
        File configFile = new File(context.getFilesDir(), relatedPath);
        try {
            // A missing path or a directory falls through to the else branch and returns null.
            if (configFile.isFile() && configFile.exists()) {
                fis = new FileInputStream(configFile);
                result = readStreamBytes(fis);
                if (decrypt) {
                    result = CryptoUtils.decryptBytes(result);
                }
            } else {
                AdLog.debug("找不到指定的文件");
                result = null;
                fis = null;
            }
        } catch (Exception e) {
            // On any exception, result keeps whatever was assigned before the failure, possibly
            // null.
            AdLog.debug("读取文件内容出错");
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Reads in 1024-byte chunks until read returns 0 or less. On any read exception it returns
     * null rather than the partial data.
     */
    private static byte[] readStreamBytes(InputStream inputStream) {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len = -1;
        do {
            try {
                len = inputStream.read(buffer);
                if (len > 0) {
                    bos.write(buffer, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } while (len > 0);
        return bos.toByteArray();
    }
}

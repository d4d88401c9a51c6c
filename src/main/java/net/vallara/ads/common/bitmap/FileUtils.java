/*
 * Helpers for the download code: choosing and memoizing a cache directory, naming cache files by
 * the MD5 of a key, reading text from assets, files and streams, writing bytes to a file, and
 * deleting directory trees. Most methods report failure by returning null, false, -1 or "" rather
 * than by throwing. getCacheFilePath joins the chosen directory with the hex MD5 of the key, and
 * FileDownload uses it to place downloads whose path is empty.
 */
package net.vallara.ads.common.bitmap;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;

import net.vallara.ads.common.concurrent.AdLog;

public class FileUtils {
    /**
     * Set once by getCacheDirPath and reused on every later call. It ends with a separator so file
     * names can be appended directly.
     */
    private static String cacheDirPath;
    private static String cachedDir = null;
/**
 * Picks external cache only when storage is mounted, the directory is writable and at least 10 MB
 * is free; otherwise it uses internal cache. A failed space check returns -1, which is below 10,
 * so it also falls back. Null is returned, and nothing is memoized, when no directory is
 * available.
 */
public static String getCacheDirPath(Context context) {
        String result = null;
        try {
            if (cacheDirPath == null) {
                File directory = null;
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    directory = context.getExternalCacheDir();
                }
                if (directory != null && !directory.canWrite()) {
                    directory = null;
                }
                if (directory == null) {
                    directory = context.getCacheDir();
                    if (directory == null) return result;
                } else if (getAvailableExternalSpaceMb(context) < 10) {
                    directory = context.getCacheDir();
                    if (directory == null) return result;
                }
                cacheDirPath = directory.getPath() + File.separator;
            }
            // Runs on every call, so the directory is recreated if it was deleted after being
            // memoized.
            new File(cacheDirPath).mkdirs();
            result = cacheDirPath;
        } catch (NullPointerException ignore) {
        }
        return result;
    }

    public static String readAssetText(Context context, String fileName) {
        String json = null;
        try {
            AssetManager am = context.getAssets();
            InputStream is = am.open(fileName);
            json = readStreamText(is);
        } catch (IOException e) {
            if (AdLog.isEnabled()) {
                AdLog.debugWithTag(FileUtils.class.getName(), e.toString());
            }
        }
        return json;
    }

    public static String readFileText(File file) {
        String json = null;
        try {
            json = readStreamText(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            if (AdLog.isEnabled()) {
                AdLog.debugWithTag(FileUtils.class.getName(), e.toString());
            }
        }
        return json;
    }

    /**
     * Each line gets "\n" appended, so line endings become "\n" and the text always ends with a
     * newline when any line was read. On an IOException it returns null. The stream is closed in
     * every case.
     */
    public static String readStreamText(InputStream inputStream) {
        String json = null;
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            bufferedReader.close();
            json = sb.toString();
        } catch (IOException e) {
            if (AdLog.isEnabled()) {
                AdLog.debugWithTag(FileUtils.class.getName(), e.toString());
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return json;
    }

    /**
     * Each digest byte becomes two lower-case hex digits, high nibble first. For example, byte
     * 0xA3 gives "a" then "3", so the result is 32 characters. Any failure, such as a null value,
     * is printed and gives null.
     */
    public static String md5(String value) {
        String md5 = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(value.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte bt : digest.digest()) {
                sb.append(Integer.toHexString((bt >> 4) & 0x0F));
                sb.append(Integer.toHexString(bt & 0x0F));
            }
            md5 = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

/**
 * Overwrites any existing file and creates missing parent directories. A path with no parent
 * returns false. On an IOException the stream is closed and the partly written file is deleted.
 */
public static boolean writeFile(String filePath, byte[] data) {
        FileOutputStream fileOutputStream = null;
        boolean result;
        try {
            File file = new File(filePath);
            File dir = file.getParentFile();
            if(dir== null){
                result = false;
            }else {
                dir.mkdirs();

                fileOutputStream = new FileOutputStream(filePath, false);
                fileOutputStream.write(data);
                fileOutputStream.flush();
                fileOutputStream.close();
                result = true;
            }
        } catch (IOException e) {
            result = false;
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            File file = new File(filePath);
            file.delete();
        }
        return result;
    }

    /**
     * Free bytes are available blocks times block size, then divided by 1024 twice. For example,
     * 5000 blocks of 4096 bytes gives 20480000 bytes, which is 19 MB. It returns -1 when storage
     * is unmounted or any step throws, for example when there is no external cache directory.
     */
    public static long getAvailableExternalSpaceMb(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                File thisFileCacheDir = context.getExternalCacheDir().getAbsoluteFile();
                StatFs stat = new StatFs(thisFileCacheDir.getPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                return availableBlocks * blockSize / 1024 / 1024;
            } catch (Exception e) {
                // Ignored
            }
        }
        return -1;
    }

    /**
     * Returns "" rather than null for an empty key or when no cache directory exists, so callers
     * test with isEmpty.
     */
    public static String getCacheFilePath(Context context, String key) {

        if (TextUtils.isEmpty(key)) {
            return "";
        } else {
            String dir = FileUtils.getCacheDirPath(context);
            if (TextUtils.isEmpty(dir)) {
                return "";
            } else {
                return dir + FileUtils.md5(key);
            }
        }

    }

    /**
     * Deletes depth-first, since a directory must be empty before it can be deleted. The result
     * reflects only the final delete of the given file.
     */
    public static boolean deleteRecursively(File file) {

        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteRecursively(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return file.delete();

    }


}

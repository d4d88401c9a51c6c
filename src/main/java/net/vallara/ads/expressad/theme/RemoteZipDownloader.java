/*
 * Downloads a zip from a URL and unpacks it into a local directory, reporting the outcome to one
 * ZipDownloadListener. start writes the body to localPath + ".tmp.zip", unzips it into localPath +
 * ".tmp", then renames that directory to localPath, so the final directory appears only after
 * extraction completes. The zip file is deleted after either HTTP outcome, and release cancels the
 * request and drops the listener.
 */
package net.vallara.ads.expressad.theme;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.vallara.ads.common.bitmap.FileUtils;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.http.HttpRequest;

public class RemoteZipDownloader {
    public interface ZipDownloadListener {
        void onFinished(RemoteZipDownloader zipDownloadTask, String destPath);

        void onFailed(RemoteZipDownloader zipDownloadTask, ErrorInfo errorInfo);
    }

    private String logTag = "RemoteUI";

    private HttpRequest downloader;
    private ZipDownloadListener listener;
    private String localPath;
    private String url;

    public RemoteZipDownloader(String url, String localPath) {
        this.url = url;
        this.localPath = localPath;
    }

    /**
     * Posts the failure through a new Handler, so failures found inside start reach the listener
     * after start returns; the calling thread must have a Looper.
     */
    private void notifyFailureDelayed(final int code, final ZipDownloadListener zipDownloadListener) {
        if (zipDownloadListener != null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    notifyFailure(code, zipDownloadListener);
                }
            });
        }
    }

    private void notifySuccess(final String path, final ZipDownloadListener zipDownloadListener) {
        if (zipDownloadListener != null) {
            zipDownloadListener.onFinished(this, path);
        }
    }

    /**
     * Empties and recreates destDir, then writes each entry beneath it. Returns false on the first
     * entry whose canonical path leaves destDir, on a directory that cannot be made, or on any IO
     * error, leaving partial output for the caller to delete.
     */
    private boolean unzip(File zipFile, File destDir) {
        FileUtils.deleteRecursively(destDir);
        if (!destDir.mkdir()) {
            AdLog.debugWithTag("", String.format("mkdir %s for unzip fail", destDir.getPath()));
            return false;
        }

        ZipInputStream inputStream;
        try {
            inputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        } catch (FileNotFoundException e) {
            if (AdLog.isDebugBuild()) {
                AdLog.debug(e.toString());
            }
            return false;
        }
        byte[] buffer = new byte[8192];
        try {
            // The trailing separator stops a sibling such as theme.tmpX from passing the prefix
            // check for theme.tmp.
            String destRoot = destDir.getCanonicalPath() + File.separator;
            ZipEntry ze;
            while ((ze = inputStream.getNextEntry()) != null) {
                File path = new File(destDir, ze.getName());
                // reject entries that would be written outside destDir
                if (!path.getCanonicalPath().startsWith(destRoot)) {
                    return false;
                }
                if (ze.isDirectory()) {
                    if (!path.isDirectory() && !path.mkdirs()) {
                        AdLog.debugWithTag(logTag, String.format("mkdir %s for unzipped dir fail", path.getPath()));
                        return false;
                    }
                } else {
                    path.getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(path);
                    try {
                        int offset;
                        // read returns -1 at the end of the current entry, not the whole archive,
                        // so each file receives only its own bytes.
                        while ((offset = inputStream.read(buffer)) != -1) {
                            fout.write(buffer, 0, offset);
                        }
                    } finally {
                        fout.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private void notifyFailure(int code, ZipDownloadListener zipDownloadListener) {
        if (zipDownloadListener != null) {
            zipDownloadListener.onFailed(this, new ErrorInfo(code, "RemoteZipDownloader"));
        }
    }

    /**
     * A second call is ignored once the request exists. Failure codes: 4 means the destination
     * already exists, 3 means the temp zip could not be replaced or created, 1 means the HTTP
     * result was not successful, and 2 means unzip or rename failed.
     */
    public void start() {
        if (downloader != null) {
            return;
        }
        AdLog.debugWithTag(logTag, String.format("start download RemoteUI(%s) to localPath(%s)", this.url, this.localPath));

        final File destDir = new File(localPath);
        if (destDir.exists()) {
            AdLog.debugWithTag(logTag, "Download path is already exists");
            notifyFailureDelayed(4, listener);
            return;
        }
        // extraction target; renamed to destDir once unzipping succeeds
        final File unzippingDir = new File(localPath + ".tmp");

        downloader = new HttpRequest(url);
        final File downloadZipFile = new File(localPath + ".tmp.zip");
        if (downloadZipFile.exists() && !downloadZipFile.delete()) {
            AdLog.debugWithTag(logTag, String.format("Remove exiting downloadZipFile(%s) fail", downloadZipFile.getPath()));
            notifyFailureDelayed(3, listener);
            return;
        }

        boolean createFile = false;
        try {
            createFile = downloadZipFile.createNewFile();
        } catch (IOException e) {
            if (AdLog.isDebugBuild()) {
                AdLog.debugWithTag(logTag, e.toString());
            }
        }
        if (!createFile) {
            AdLog.debugWithTag(logTag, String.format("Create downloadZipFile(%s) fail", downloadZipFile.getPath()));
            notifyFailureDelayed(3, listener);
            return;
        }

        downloader.setDownloadFile(downloadZipFile);
        downloader.setResultListener(new HttpRequest.ResultListener() {
            @Override
            public void onFinished(HttpRequest download) {
                if (download.isSuccess()) {
                    // The rename is what makes the finished directory appear at localPath; if
                    // unzip or rename fails, the partial .tmp directory is removed.
                    if (unzip(downloadZipFile, unzippingDir) && unzippingDir.renameTo(destDir)) {
                        notifySuccess(localPath, listener);
                    } else {
                        FileUtils.deleteRecursively(unzippingDir);
                        notifyFailure(2, listener);
                    }
                } else {
                    AdLog.debugWithTag(logTag, String.format("Download remoteUI(%s) fail", url));
                    notifyFailure(1, listener);
                }
                downloadZipFile.delete();
            }

            @Override
            public void onFailed(HttpRequest download, ErrorInfo errorInfo) {
                if (AdLog.isEnabled()) {
                    AdLog.debugWithTag(logTag, String.format("Download remoteUI(%s) fail : %s", url, errorInfo.toString()));
                }

                if (listener != null) {
                    listener.onFailed(RemoteZipDownloader.this, errorInfo);
                }
                downloadZipFile.delete();
            }
        });
        downloader.start();
    }

    public void setListener(ZipDownloadListener zipDownloadListener) {
        this.listener = zipDownloadListener;
    }

    /**
     * With the listener nulled, every later success or failure callback does nothing.
     */
    void release() {
        if (downloader != null) {
            downloader.cancel();
        }
        listener = null;
    }
}

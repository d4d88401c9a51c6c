/*
 * Builds native-ad views for placements from themes described by a root.json file. A theme
 * downloaded for the placement is preferred, and a theme bundled in assets is the fallback.
 * Callers run init once, then updatePlacementTheme records each placement's ThemeInfo. On the work
 * handler, downloadTheme either reuses an existing directory or queues a ThemeDownloadTask, and
 * when that task completes the theme is parsed and its path recorded. Placement-to-directory paths
 * live in storePathMap under this object's lock and are saved to preferences as JSON, while parsed
 * themes are cached in loadedThemes; createThemeView reads both.
 */
package net.vallara.ads.expressad.theme;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.vallara.ads.common.bitmap.FileUtils;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.AppContext;
import net.vallara.ads.common.concurrent.AppVersionUtil;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.concurrent.ProcessNameUtils;
import net.vallara.ads.common.concurrent.ThreadHandlers;
import net.vallara.ads.common.layout.ResourceLocator;
import net.vallara.ads.common.layout.ViewBuilder;
import net.vallara.ads.common.preference.PrefsManager;
import net.vallara.ads.common.scheduling.Task;
import net.vallara.ads.common.scheduling.TaskDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdThemeManager {

    /**
     * Static guard so only the first init call takes effect; later calls keep the first context,
     * preferences and map.
     */
    private static boolean initialized = false;

    private static NativeAdThemeManager instance = new NativeAdThemeManager();

    private Context context;

    /**
     * Maps placement name to the theme directory it last used. It is read and written under
     * synchronized(this) and written to preferences whenever it changes; it stays null until init
     * runs.
     */
    private JSONObject storePathMap;

    private PrefsManager preferences;

    /**
     * Parent of all downloaded theme directories, created lazily under the cache directory by the
     * first downloadTheme call.
     */
    private File themeStoreDir;

    /**
     * Runs download tasks tagged with the placement name, so a placement's queued download can be
     * looked up or cancelled by that name.
     */
    private TaskDispatcher taskQueue = new TaskDispatcher(5);

    /**
     * Parsed themes keyed by absolute directory path for downloads or by the raw asset path for
     * bundled themes, so both kinds share one cache.
     */
    private ConcurrentHashMap<String, ViewBuilder> loadedThemes = new ConcurrentHashMap<>();

    /**
     * Latest ThemeInfo per placement; an entry here is also required before createThemeView will
     * fall back to an asset theme.
     */
    private ConcurrentHashMap<String, ThemeInfo> placementThemes = new ConcurrentHashMap<>();

    private NativeAdThemeManager() {
    }

    /**
     * Holds a placement's remote theme URL; an empty URL tells updatePlacementTheme to forget any
     * downloaded theme for that placement.
     */
    public static class ThemeInfo {
        private String remoteUrl;

        public ThemeInfo(String remoteUrl) {
            this.remoteUrl = remoteUrl;
        }
    }

    /**
     * Parses the directory into loadedThemes unless it is already cached, then returns the cache
     * entry, so a missing or unparseable directory yields null.
     */
    private ViewBuilder loadTheme(File storedPath) {
        ViewBuilder theme;

        if (storedPath == null) {
            theme = null;
        } else {
            loadThemeFromDir(storedPath);
            theme = loadedThemes.get(storedPath.getAbsolutePath());
        }
        return theme;
    }

    public static NativeAdThemeManager getInstance() {
        return instance;
    }

    private void downloadTheme(final String placementName, final String remoteThemeUrl) {
        if (TextUtils.isEmpty(remoteThemeUrl) || TextUtils.isEmpty(placementName)) {
            return;
        }

        if (themeStoreDir == null) {
            themeStoreDir = new File(FileUtils.getCacheDirPath(context), "com.acb.expressads.theme.NativeAdThemeManager");
            if (!themeStoreDir.mkdirs() && AdLog.isEnabled()) {
                AdLog.debugWithTag(getClass().getName(), String.format("Create dir(%s) fail", themeStoreDir.toString()));
            }
        }

        // The directory name is a hash of placement name plus URL, so a placement with a new URL
        // gets a fresh directory while the same pair always maps to the same one.
        File localTargetDir = themeDirFor(placementName, remoteThemeUrl);
        if (localTargetDir == null) {
            AdLog.debugWithTag(getClass().getName(), "getDownloadDir fail");
            return;
        }
        // An existing directory counts as a finished download: its path is recorded, which deletes
        // any other directory the placement held, and it is parsed without fetching again.
        if (localTargetDir.exists()) {
            saveThemePath(placementName, localTargetDir.getPath());
            loadThemeFromDir(localTargetDir);
            AdLog.debugWithTag(getClass().getName(), String.format("remoteThemeUrl(%s) has already been downloaded", remoteThemeUrl));
            return;
        }

        List<Task> runningTask = taskQueue.getTasksByTag(placementName);

        // Only the first task with this tag is compared; if it already fetches the same URL
        // nothing is queued, otherwise the tagged tasks are cancelled and replaced by a new one.
        if (runningTask.size() > 0 && TextUtils.equals(((ThemeDownloadTask) runningTask.get(0)).getUrl(), remoteThemeUrl)) {
            AdLog.debugWithTag(getClass().getName(), String.format("Placement(%s)'s remoteThemeUrl(%s) is being downloading.", placementName, remoteThemeUrl));
        } else if (!themeStoreDir.exists()) {
            AdLog.debugWithTag(getClass().getName(), "themeStoreParentDir does not exist");
        } else {
            AdLog.debugWithTag(getClass().getName(), String.format("Start download placement(%s)'s remoteThemeUrl(%s)", placementName, remoteThemeUrl));
            taskQueue.cancelByTag(placementName);
            ThemeDownloadTask task = new ThemeDownloadTask(remoteThemeUrl, localTargetDir.getPath());
            task.setTag(placementName);
            task.setListener(new ThemeDownloadTask.ThemeDownloadListener() {
                @Override
                public void onDownloadFinished(ThemeDownloadTask nativeThemeDownloadTask, String destPath) {
                    AdLog.debugWithTag(NativeAdThemeManager.this.getClass().getName(), String.format("Placement(%s)'s remoteThemeUrl(%s) finish downloading.", placementName, remoteThemeUrl));
                    loadThemeFromDir(new File(destPath));
                    saveThemePath(placementName, destPath);
                }

                @Override
                public void onDownloadFailed(ThemeDownloadTask nativeThemeDownloadTask, ErrorInfo errorInfo) {
                    AdLog.debugWithTag(NativeAdThemeManager.this.getClass().getName(), String.format("remoteThemeUrl(%s) download failed.", remoteThemeUrl));
                }
            });
            taskQueue.addTask(task);
        }
    }

    /**
     * Returns null when FileUtils.md5 does; for placement "p" and URL "u" the hashed input is
     * "pu".
     */
    private File themeDirFor(final String placementName, String remoteThemeUrl) {
        String dirName = FileUtils.md5(placementName + remoteThemeUrl);
        if (dirName == null) {
            return null;
        }
        return new File(themeStoreDir, dirName);

    }

    /**
     * A cached path is never parsed again. A missing or invalid root.json, or a null parse result,
     * leaves the cache untouched so a later call can retry.
     */
    private void loadThemeFromDir(File storedPathDir) {
        if (storedPathDir == null || loadedThemes.containsKey(storedPathDir.getAbsolutePath())) {
            return;
        }

        JSONObject rootJson = readRootJson(new File(storedPathDir, "root.json"));
        if (rootJson != null) {
            ViewBuilder theme = ViewBuilder.parse(this.context, new ResourceLocator(ResourceLocator.ResourceSource.FILE, storedPathDir.getAbsolutePath()), rootJson);
            if (theme != null) {
                loadedThemes.put(storedPathDir.getAbsolutePath(), theme);
            }
        }
    }


    private ViewBuilder getAssetsTheme(String themePath) {
        ViewBuilder theme;

        if (TextUtils.isEmpty(themePath)) {
            theme = null;
        } else {
            loadAssetsTheme(themePath);
            theme = loadedThemes.get(themePath);
        }
        return theme;
    }

    /**
     * Returns null both when the file text is null and when it is not valid JSON; parse errors are
     * only logged.
     */
    private JSONObject readRootJson(File rootJson) {
        try {
            String jsonString = FileUtils.readFileText(rootJson);
            if (jsonString != null) {
                return new JSONObject(jsonString);
            }
        } catch (JSONException e) {
            if (AdLog.isEnabled()) {
                AdLog.debugWithTag(this.getClass().getName(), e.toString());
            }
        }
        return null;
    }

    /**
     * Stores the path and, when it differs from a non-empty previous path, deletes the previous
     * directory recursively. Preferences are written only if the map changed, and a JSONException
     * from put is ignored.
     */
    private void saveThemePath(String placementName, String storedPath) {
        if (TextUtils.isEmpty(placementName) || TextUtils.isEmpty(storedPath)) {
            return;
        }

        boolean changed = false;
        synchronized (this) {
            try {
                String oldStorePath = storePathMap.optString(placementName, "");
                if (!TextUtils.equals(storePathMap.optString(placementName), storedPath)) {
                    storePathMap.put(placementName, storedPath);
                    changed = true;
                    if (!TextUtils.isEmpty(oldStorePath)) {
                        FileUtils.deleteRecursively(new File(oldStorePath));
                    }
                }
            } catch (JSONException e) {
            }
        }
        if (changed) {
            synchronized (this) {
                preferences.putString("kPreferenceKey_ThemeStorePathMap", storePathMap.toString());
            }
        }
    }

    /**
     * Works like loadThemeFromDir, but reads assetsPath + "/root.json" from the app assets and
     * uses the asset path itself as the cache key.
     */
    private void loadAssetsTheme(String assetsPath) {
        if (TextUtils.isEmpty(assetsPath) || loadedThemes.containsKey(assetsPath)) {
            return;
        }

        JSONObject rootJson = readAssetsRootJson(assetsPath + "/root.json");
        if (rootJson != null) {
            ViewBuilder theme = ViewBuilder.parse(this.context, new ResourceLocator(ResourceLocator.ResourceSource.ASSETS, assetsPath), rootJson);
            if (theme != null) {
                loadedThemes.put(assetsPath, theme);
            }
        }
    }

    private JSONObject readAssetsRootJson(String assetsJsonPath) {
        try {
            String jsonString = FileUtils.readAssetText(this.context, assetsJsonPath);
            return jsonString == null ? null : new JSONObject(jsonString);
        } catch (JSONException e) {
            if (AdLog.isEnabled()) {
                AdLog.debugWithTag(this.getClass().getName(), e.toString());
            }
        }
        return null;
    }

    /**
     * Cancels on the work handler, so the cancel runs after any download already posted there by
     * downloadPlacementTheme.
     */
    private void cancelDownload(final String placementName) {
        ThreadHandlers.getInstance().getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                taskQueue.cancelByTag(placementName);
            }
        });
    }

    /**
     * Only the map entry is dropped and saved; the theme directory stays on disk and its parsed
     * theme stays in loadedThemes.
     */
    private void removeStoredPath(String placementName) {
        if (TextUtils.isEmpty(placementName)) {
            return;
        }

        boolean changed = false;
        synchronized (this) {
            if (!TextUtils.isEmpty(storePathMap.optString(placementName, ""))) {
                storePathMap.remove(placementName);
                changed = true;
            }
        }
        if (changed) {
            synchronized (this) {
                preferences.putString("kPreferenceKey_ThemeStorePathMap", storePathMap.toString());
            }
        }
    }

    /**
     * Returns null for an empty name or a placement with no recorded path.
     */
    private File getStoredPath(String placementName) {
        File storedPathDir = null;
        if (!TextUtils.isEmpty(placementName)) {
            synchronized (this) {
                String storedPath = storePathMap.optString(placementName, null);
                if (storedPath != null) {
                    storedPathDir = new File(storedPath);
                }
            }
        }
        return storedPathDir;
    }

    /**
     * A downloaded theme is used first. If it is absent or build returns null, the asset theme
     * named defaultThemeName is tried, but only when the placement has a ThemeInfo; otherwise null
     * is returned.
     */
    public View createThemeView(Context context, String placementName, String defaultThemeName, ViewGroup container, Class styleableClass) {

        View themeView = null;
        ViewBuilder theme = loadTheme(getStoredPath(placementName));
        if (theme != null) {
            themeView = theme.build(context, container, styleableClass);
        }
        if (themeView != null) {
            AdLog.debugWithTag(getClass().getName(), String.format("Get placement(%s)'s NativeAdThemeView from remoteUrl", placementName));
            return themeView;
        }

        ThemeInfo themeInfo = placementThemes.get(placementName);
        if (themeInfo == null) {
            AdLog.debugWithTag(getClass().getName(), String.format("Placement(%s) has no nativeThemeInfo", placementName));
            return null;
        }

        ViewBuilder assetsTheme = getAssetsTheme(defaultThemeName);
        if (assetsTheme != null) {
            themeView = assetsTheme.build(context, container, styleableClass);
        }
        if (themeView != null) {
            AdLog.debugWithTag(getClass().getName(), String.format("Get placement(%s)'s NativeAdThemeView from assetsPath", placementName));
        }
        return themeView;
    }


    /**
     * Uses the application context and a preferences file named after the current process. After
     * an app version upgrade the preferences are cleared, so the map starts empty; unreadable JSON
     * also yields an empty map. Must run before anything that touches storePathMap or preferences.
     */
    public void init(Context context) {
        if (!initialized) {
            initialized = true;
            this.context = context.getApplicationContext();
            this.preferences = PrefsManager.open("com.acb.expressads.theme.NativeAdThemeManager" + ProcessNameUtils.getProcessName(AppContext.getContext()));
            if (AppVersionUtil.hasVersionUpgrade()) {
                preferences.clear();
            }
            try {
                storePathMap = new JSONObject(preferences.getString("kPreferenceKey_ThemeStorePathMap", "{}"));
            } catch (JSONException e) {
                e.printStackTrace();
                storePathMap = new JSONObject();
            }
        }
    }

    /**
     * Parses the bundled theme on the work handler so a later createThemeView finds it already in
     * the cache.
     */
    public void preloadAssetsTheme(final String defaultThemeName) {
        if (TextUtils.isEmpty(defaultThemeName)) {
            return;
        }
        ThreadHandlers.getInstance().getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                loadAssetsTheme(defaultThemeName);
            }
        });
    }

    /**
     * A non-empty remote URL schedules a download; an empty one forgets the stored path and
     * cancels queued downloads, which leaves the asset theme as the only source.
     */
    public void updatePlacementTheme(String placement, ThemeInfo themeInfo) {
        if (TextUtils.isEmpty(placement)) {
            AdLog.debugWithTag(this.getClass().getName(), "placementName is empty");
            return;
        }
        if (themeInfo == null) {
            return;
        }
        placementThemes.put(placement, themeInfo);
        if (!TextUtils.isEmpty(themeInfo.remoteUrl)) {
            downloadPlacementTheme(placement);
        } else {
            removeStoredPath(placement);
            cancelDownload(placement);
        }
    }

    /**
     * The ThemeInfo is looked up when the runnable runs, not when it is posted, so the newest
     * value stored by updatePlacementTheme by then is used.
     */
    public void downloadPlacementTheme(final String placementName) {
        if (TextUtils.isEmpty(placementName)) {
            AdLog.debugWithTag(this.getClass().getName(), "placementName is empty");
            return;
        }

        ThreadHandlers.getInstance().getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                ThemeInfo themeInfo = placementThemes.get(placementName);

                if (themeInfo == null) {
                    return;
                }
                downloadTheme(placementName, themeInfo.remoteUrl);
            }
        });
    }


}

/*
 * Base of vendor adapters. createAdapter finds and builds the subclass by vendor name; callers
 * then register listeners and call start. start runs the subclass's config hooks once, checks
 * readiness and runs the first overridden load hook. The subclass reports through a notify method,
 * and deliver posts that single result to every registered listener on the thread that called
 * load(LoadCallback). Release methods clear the listeners and run each overridden release hook
 * once; hooks are found by reflection.
 */
package net.vallara.ads.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.AppContext;
import net.vallara.ads.common.concurrent.ErrorInfo;

/**
 * 厂商 adapter 的基类(也以 AcbAdAdapter / MediatedAdapter 之名被引用)。
 * <pre>
 * 类由厂商名找到: net.vallara.ads.adadapter.&lt;Vendor&gt;Adapter.&lt;Vendor&gt;Adapter
 * 子类覆盖同一职能的某一个名字:
 *   SDK 就绪  isSdkInitialized / isInitialized / isSdkReady / isAdReady / isReadyToLoad
 *   配置默认值 initPlacementConfig / initDefaultConfig / configure / configureCache / configurePlacement / configureTimeout
 *   发起请求  onLoad / load / startLoad / loadAd
 *   释放      release / onRelease / destroy / releaseResources / releaseAd / cancel
 * 结果通过 notifyAdsLoaded / notifyLoaded / onAdsLoaded 或 notifyLoadFailed / notifyFailed / onLoadFailed 返回,每次加载只回调一次。
 * </pre>
 */
public abstract class VendorAdapter {

    /**
     * All four listener kinds receive the same triple: on success ads is a fresh list and
     * errorInfo null, on failure ads is null. deliver calls every listener that is set, in
     * declaration order.
     */
    public interface LoadCallback {
        void onResult(VendorAdapter adapter, List<AcbAd> ads, ErrorInfo errorInfo);
    }

    public interface LoadListener {
        void onLoadFinished(VendorAdapter adapter, List<AcbAd> ads, ErrorInfo errorInfo);
    }

    public interface AdapterListener {
        void onCompleted(VendorAdapter adapter, List<AcbAd> ads, ErrorInfo errorInfo);
    }

    public interface Listener {
        void onResult(VendorAdapter adapter, List<AcbAd> ads, ErrorInfo errorInfo);
    }

    private static final String ADAPTER_PACKAGE = "net.vallara.ads.adadapter.";
    /**
     * Only the first overridden name in this order runs, e.g. a subclass overriding both load and
     * loadAd gets load; every overridden config and release hook runs.
     */
    private static final String[] LOAD_HOOKS = {"onLoad", "load", "startLoad", "loadAd"};
    private static final String[] CONFIG_HOOKS = {"initPlacementConfig", "initDefaultConfig", "configure", "configureCache", "configurePlacement", "configureTimeout"};
    private static final String[] RELEASE_HOOKS = {"release", "onRelease", "destroy", "releaseResources", "releaseAd", "cancel"};

    /**
     * One main-looper Handler; the other static and instance Handler names all refer to it.
     */
    protected static final Handler handler = new Handler(Looper.getMainLooper());
    protected static final Handler initHandler = handler;
    protected static final Handler sdkHandler = handler;

    protected final Handler mainHandler = handler;
    protected Context context;
    protected Context adContext;
    protected AcbAdPlacement placement;
    protected AcbAdPlacement adPlacement;
    protected AcbAdPlacement vendorConfig;

    private LoadCallback loadCallback;
    private LoadListener loadListener;
    private AdapterListener adapterListener;
    private Listener listener;
    private Handler callbackHandler;
    /**
     * These flags are set once and never cleared, so per adapter instance config hooks run once, a
     * load hook runs once and one result is delivered.
     */
    private boolean configured;
    private boolean loading;
    private boolean finished;
    /**
     * Names of release hooks already run or called directly, so that none runs twice.
     */
    private final Set<String> releasedHooks = new HashSet<>();

    protected VendorAdapter(Context context, AcbAdPlacement placement) {
        this.context = context;
        this.adContext = context;
        this.placement = placement;
        this.adPlacement = placement;
        this.vendorConfig = placement;
    }

    /**
     * 由厂商名创建 adapter;类不存在、initSDK 返回 false 或构造失败时返回 null
     */
    public static VendorAdapter createAdapter(Context context, AcbAdPlacement placement) {
        // E.g. "FacebookBanner" resolves to the class
        // net.vallara.ads.adadapter.FacebookBannerAdapter.FacebookBannerAdapter; a name
        // VendorMapper doesn't know yields null.
        String className = getAdapterClassName(placement.getVendorName());
        if (className == null) {
            AdLog.error("unknown vendor: " + placement.getVendorName());
            return null;
        }
        // Catches a missing class, a missing initSDK or constructor, and any exception thrown
        // inside them, which arrives wrapped in InvocationTargetException.
        try {
            Class<?> adapterClass = Class.forName(className);
            Method initSDK = adapterClass.getMethod("initSDK", Context.class);
            // initSDK is called as a static method; any result other than Boolean.TRUE, including
            // null, stops creation.
            if (!Boolean.TRUE.equals(initSDK.invoke(null, context))) {
                AdLog.error(className + ".initSDK failed");
                return null;
            }
            return (VendorAdapter) adapterClass.getConstructor(Context.class, AcbAdPlacement.class).newInstance(context, placement);
        } catch (Throwable e) {
            AdLog.error("create adapter " + className + " failed: " + e);
            return null;
        }
    }

    public static VendorAdapter create(Context context, AcbAdPlacement placement) {
        return createAdapter(context, placement);
    }

    static String getAdapterClassName(String vendorName) {
        Pair<String, String> vendor = VendorMapper.parseVendor(vendorName);
        // Unknown vendors come back from parseVendor with an empty type.
        if (TextUtils.isEmpty(vendor.second)) {
            return null;
        }
        String name = vendor.first + vendor.second + "Adapter";
        return ADAPTER_PACKAGE + name + "." + name;
    }

    public AcbAdPlacement getPlacement() {
        return placement;
    }

    public Context getContext() {
        return context;
    }

    // load

    public void load(LoadCallback callback) {
        // Only records the callback; start must be called to load. Results are posted to the
        // calling thread's Looper, or to the main thread when that thread has none.
        this.loadCallback = callback;
        Looper looper = Looper.myLooper();
        callbackHandler = looper != null ? new Handler(looper) : handler;
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * 检查 SDK 是否就绪后发起请求;未就绪时初始化 SDK 并以错误码 22 结束本次加载
     */
    public void start() {
        // Config hooks run even when the SDK is not ready, and only on the first call.
        runConfigHooks();
        if (!isReadyToLoad()) {
            // SDK initialization only logs its completion, and this load fails with code 22 right
            // away whatever initialization does.
            initializeSDK();
            notifyLoadFailed(AcbAdErrors.create(22));
            return;
        }
        runLoadHook();
    }

    private void initializeSDK() {
        try {
            // Looked up on the runtime subclass and invoked as a static method; a subclass without
            // it only gets a debug log.
            Method initializeSDK = getClass().getMethod("initializeSDK", Application.class, Runnable.class);
            initializeSDK.invoke(null, AppContext.getApplication(), new Runnable() {
                @Override
                public void run() {
                    AdLog.debug(VendorAdapter.this.getClass().getSimpleName() + " sdk initialized");
                }
            });
        } catch (NoSuchMethodException e) {
            AdLog.debug(getClass().getSimpleName() + " has no initializeSDK");
        } catch (Throwable e) {
            AdLog.error(getClass().getSimpleName() + ".initializeSDK failed: " + e);
        }
    }

    protected boolean isSdkInitialized() {
        return true;
    }

    protected boolean isInitialized() {
        return true;
    }

    protected boolean isSdkReady() {
        return true;
    }

    protected boolean isAdReady() {
        return true;
    }

    /**
     * A subclass that overrides this method directly replaces all four checks.
     */
    protected boolean isReadyToLoad() {
        return isSdkInitialized() && isInitialized() && isSdkReady() && isAdReady();
    }

    private boolean isOverridden(String hook) {
        try {
            // getMethod sees only public methods, inherited ones included, and the declaring class
            // differs from VendorAdapter only when some subclass overrides the hook. E.g. a
            // subclass declaring loadAd gives true for "loadAd" and false for "onLoad".
            return getClass().getMethod(hook).getDeclaringClass() != VendorAdapter.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private void invokeHook(String hook) {
        try {
            getClass().getMethod(hook).invoke(this);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // An exception thrown by the hook itself fails the load with code 9 and its cause
            // text, for config and release hooks as well; other reflection errors are only logged.
            AdLog.error(getClass().getSimpleName() + "." + hook + " failed: " + e.getCause());
            notifyLoadFailed(AcbAdErrors.create(9, String.valueOf(e.getCause())));
        } catch (Throwable e) {
            AdLog.error(getClass().getSimpleName() + "." + hook + " failed: " + e);
        }
    }

    private void runConfigHooks() {
        if (configured) {
            return;
        }
        configured = true;
        for (String hook : CONFIG_HOOKS) {
            if (isOverridden(hook)) {
                invokeHook(hook);
            }
        }
    }

    /**
     * 运行子类实现的请求钩子(被聚合的 adapter 可能以任一名字被调用)
     */
    private void runLoadHook() {
        // Guards against re-entry: the base onLoad, load, startLoad and loadAd call back here, so
        // a subclass hook that calls its super method would otherwise loop.
        if (loading) {
            return;
        }
        loading = true;
        runConfigHooks();
        for (String hook : LOAD_HOOKS) {
            if (isOverridden(hook)) {
                invokeHook(hook);
                return;
            }
        }
        // Reached only when no load hook is overridden.
        notifyLoadFailed(AcbAdErrors.create(0, getClass().getSimpleName() + " has no load hook"));
    }

    public void initPlacementConfig() {
    }

    public void initDefaultConfig() {
    }

    public void configure() {
    }

    public void configureCache() {
    }

    public void configurePlacement() {
    }

    public void configureTimeout() {
    }

    /**
     * Calling any of these base hooks from outside starts the load path directly; it runs the
     * config hooks but skips start's readiness check.
     */
    public void onLoad() {
        runLoadHook();
    }

    public void load() {
        runLoadHook();
    }

    public void startLoad() {
        runLoadHook();
    }

    public void loadAd() {
        runLoadHook();
    }

    // results

    protected void notifyAdsLoaded(List<? extends AcbAd> ads) {
        deliver(new ArrayList<AcbAd>(ads), null);
    }

    protected void notifyLoaded(List<? extends AcbAd> ads) {
        notifyAdsLoaded(ads);
    }

    protected void onAdsLoaded(List<? extends AcbAd> ads) {
        notifyAdsLoaded(ads);
    }

    protected void notifyLoadFailed(ErrorInfo errorInfo) {
        deliver(null, errorInfo);
    }

    protected void notifyFailed(ErrorInfo errorInfo) {
        notifyLoadFailed(errorInfo);
    }

    protected void onLoadFailed(ErrorInfo errorInfo) {
        notifyLoadFailed(errorInfo);
    }

    private void deliver(final List<AcbAd> ads, final ErrorInfo errorInfo) {
        // The first result wins; any later success or failure for this adapter is dropped without
        // notice.
        if (finished) {
            return;
        }
        finished = true;
        // Without an earlier load(LoadCallback), results go to the main thread.
        Handler target = callbackHandler != null ? callbackHandler : handler;
        target.post(new Runnable() {
            @Override
            public void run() {
                // Listener fields are read when the post runs, not when it was queued, so a
                // release in between silences them.
                if (loadCallback != null) {
                    loadCallback.onResult(VendorAdapter.this, ads, errorInfo);
                }
                if (loadListener != null) {
                    loadListener.onLoadFinished(VendorAdapter.this, ads, errorInfo);
                }
                if (adapterListener != null) {
                    adapterListener.onCompleted(VendorAdapter.this, ads, errorInfo);
                }
                if (listener != null) {
                    listener.onResult(VendorAdapter.this, ads, errorInfo);
                }
            }
        });
    }

    // release

    private void releaseHooks(String caller) {
        // The caller's own name goes in first so that its hook isn't invoked again by reflection.
        // If a subclass overrides destroy and calls super.destroy(), the loop skips destroy and
        // runs only the other overridden hooks.
        releasedHooks.add(caller);
        // Clearing the listeners here means a result still queued in deliver reaches no one.
        loadCallback = null;
        loadListener = null;
        adapterListener = null;
        listener = null;
        for (String hook : RELEASE_HOOKS) {
            // add returns false for names already present, so each release hook runs at most once
            // per adapter.
            if (isOverridden(hook) && releasedHooks.add(hook)) {
                invokeHook(hook);
            }
        }
    }

    public void release() {
        releaseHooks("release");
    }

    public void onRelease() {
        releaseHooks("onRelease");
    }

    public void destroy() {
        releaseHooks("destroy");
    }

    public void releaseResources() {
        releaseHooks("releaseResources");
    }

    public void releaseAd() {
        releaseHooks("releaseAd");
    }

    public void cancel() {
        releaseHooks("cancel");
    }
}

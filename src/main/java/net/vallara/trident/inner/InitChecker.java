package net.vallara.trident.inner;

import android.app.Application;

public class InitChecker {

    private static Application initializedApplication;

    // True the first time it is called for an application, false afterwards.
    public static synchronized boolean tryInit(Application application) {
        if (initializedApplication == application) {
            return false;
        }
        initializedApplication = application;
        return true;
    }
}

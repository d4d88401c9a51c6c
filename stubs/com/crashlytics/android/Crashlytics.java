// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics), which no registry serves: a kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}

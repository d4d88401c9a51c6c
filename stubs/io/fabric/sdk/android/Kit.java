// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric SDK), which no registry serves: a component given to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}

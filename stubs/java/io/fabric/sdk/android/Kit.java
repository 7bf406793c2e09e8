// Stand-in for Fabric's Kit (not served): what Fabric.with is given.
package io.fabric.sdk.android;

public abstract class Kit {
}

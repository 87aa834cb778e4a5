// Stand-in for Fabric Kit: a library started by Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}

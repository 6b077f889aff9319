// Plain stand-in for io.fabric.sdk.android.Kit (Fabric), written because that library is not
// served. The type of what Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}

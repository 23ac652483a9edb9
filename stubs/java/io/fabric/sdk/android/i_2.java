// Stand-in for io.fabric.sdk.android.Kit, the common type of the kits handed to the Fabric
// builder stand-in (c_2.a_2). Not served; it holds nothing and does nothing.
package io.fabric.sdk.android;

public abstract class i_2 {
}

// Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics, obfuscated to
// com.c.a.a_2 in the app's code), which is not served. It is only handed to the Fabric builder
// stand-in and does nothing.
package com.c.a;

public class a_2 extends io.fabric.sdk.android.i_2 {
}

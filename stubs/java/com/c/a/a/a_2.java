// Stand-in for the Crashlytics core kit (com.crashlytics.android.core.CrashlyticsCore,
// obfuscated to com.c.a.a.a_2 in the app's code), which is not served. It is only handed to the
// Fabric builder stand-in and does nothing.
package com.c.a.a;

public class a_2 extends io.fabric.sdk.android.i_2 {
}

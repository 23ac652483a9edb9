// Stand-in for the Fabric kit start (io.fabric.sdk.android.Fabric, obfuscated to c_2 in the
// app's code), which is not served. c_2.a(fabric) stands for Fabric.with(fabric) and c_2.a_2 for
// Fabric.Builder: kits a(Kit...), debuggable a(boolean), build a(). It only holds what it is
// given; it starts no kit and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class c_2 {

    private static c_2 singleton;

    private final Context context;
    private final i_2[] kits;
    private final boolean debuggable;

    c_2(Context context, i_2[] kits, boolean debuggable) {
        this.context = context;
        this.kits = kits;
        this.debuggable = debuggable;
    }

    /** Fabric.with: keeps the first instance it is given and returns the kept one. */
    public static synchronized c_2 a(c_2 fabric) {
        if (singleton == null) {
            singleton = fabric;
        }
        return singleton;
    }

    /** Fabric.Builder. */
    public static class a_2 {
        private final Context context;
        private i_2[] kits = new i_2[0];
        private boolean debuggable;

        public a_2(Context context) {
            this.context = context;
        }

        /** Builder.kits */
        public a_2 a(i_2... kits) {
            this.kits = kits;
            return this;
        }

        /** Builder.debuggable */
        public a_2 a(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        /** Builder.build */
        public c_2 a() {
            return new c_2(context, kits, debuggable);
        }
    }
}

/*
 * An AppBarLayout whose restore of saved state tolerates failures. A Bundle state gets this
 * class's class loader before being passed on, so the app's classes inside it can be read. Any
 * Exception or Error is printed and dropped, which leaves the view unrestored instead of crashing.
 */
package com.elvilor.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;

public class AdapterMicrocapsuleClass extends AppBarLayout {
    public AdapterMicrocapsuleClass(Context context) {
        super(context);
    }

    public AdapterMicrocapsuleClass(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        try {
            if (state != null) {
                // The view's own saved state is no Bundle; it goes to super as it is.
                if (state instanceof Bundle)
                    ((Bundle) state).setClassLoader(getClass().getClassLoader());
                super.onRestoreInstanceState(state);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }
}

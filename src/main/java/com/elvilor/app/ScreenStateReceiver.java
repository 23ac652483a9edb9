/*
 * Forwards screen changes to PlayerFragment: screen off calls setScreenLocked(true), screen on
 * calls setScreenLocked(false), and other actions are ignored. The field keeps the last value
 * passed, and each call is logged.
 */
package com.elvilor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.krac.elvilor.player.PlayerFragment;

public class ScreenStateReceiver extends BroadcastReceiver {

    private boolean screenOn;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOn = true;
            PlayerFragment.setScreenLocked(screenOn);
            Log.d("LOCKSCREEN", "CALL" + screenOn);
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOn = false;
            PlayerFragment.setScreenLocked(screenOn);
            Log.d("LOCKSCREEN", "CALL" + screenOn);
        }
    }
}

/*
 * Runs at start-up: it applies the theme, shows a label, loads settings, times a shell command to
 * show a ping figure, and 200 ms later starts a ConfigLoadTask. The task's result picks the next
 * screen: an error dialog, FragmentButylatedClass, or MainActivity carrying this intent's extras
 * and action. The activity finishes itself on every path, at once or, for the dialog, when its
 * button is pressed.
 */
package com.elvilor.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.krac.elvilor.player.FragmentButylatedClass;

public class AdapterCylinder2 extends AppCompatActivity {
    /**
     * Runs once on the thread of handler. It sets the label to a prefix followed by the measured
     * milliseconds, or by a failure text when measurePing gives -1.
     */
    private Runnable labelUpdater = new Runnable() {
        @Override
        public void run() {
            long ping = measurePing();
            if (ping > -1)
                ((TextView) findViewById(R.id.view_hawk)).setText(StringDecoder.getInstance().decrypt(getString(R.string.str_generation)) + StringDecoder.getInstance().decrypt(getString(R.string.str_distrained)) + ping);
            else
                ((TextView) findViewById(R.id.view_hawk)).setText(StringDecoder.getInstance().decrypt(getString(R.string.str_generation)) + StringDecoder.getInstance().decrypt(getString(R.string.str_lemniscates)));
        }
    };

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the views built from the layout use it.
        ActivityHightingClass.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_preselect);

        ((TextView) findViewById(R.id.m_unvoices)).setText(StringDecoder.getInstance().decrypt(getString(R.string.str_traversable)));

        ((ActivityHightingClass) getApplicationContext()).loadSettings();

        // Receives the task's result in onResult; onFinished does nothing.
        ResultCallback loadCallback = new ResultCallback() {
            @Override
            public void onResult(Object data) {
                if (data == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AdapterCylinder2.this);
                    builder.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_plutocratic)));
                    builder.setMessage(StringDecoder.getInstance().decrypt(getString(R.string.str_lemniscates)));
                    builder.setPositiveButton(StringDecoder.getInstance().decrypt(getString(R.string.str_placating)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                    builder.show();
                }
                else if (data.equals(-1)) {
                    startActivity( new Intent( AdapterCylinder2.this , FragmentButylatedClass.class ));
                    finish();
                }
                else {
                    Bundle b = getIntent().getExtras();
                    if (b == null) {
                        b = new Bundle();
                    }
                    // The current time is added to the forwarded extras under a key read from
                    // resources.
                    b.putLong(StringDecoder.getInstance().decrypt(getString(R.string.str_miscoin)), System.currentTimeMillis());

                    Intent launchIntent = new Intent(AdapterCylinder2.this, MainActivity.class);
                    launchIntent.putExtras(b);
                    launchIntent.setAction(getIntent().getAction());

                    startActivity(launchIntent);
                    finish();
                }
            }

            @Override
            public void onFinished() {}
        };

        // The Handler is bound to the looper of the thread running onCreate, so both posted tasks
        // run there: the label first, then the load task.
        handler = new Handler();
        handler.post(labelUpdater);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The task gets this activity and the callback, and its result arrives in
                // onResult.
                new ConfigLoadTask(AdapterCylinder2.this, loadCallback).execute();
            }
        }, 200);
    }

    /**
     * Starts the command held in a resource string and waits for it to end. When the exit code is
     * 0 it returns the elapsed wall time in milliseconds, process start-up included; any other
     * exit code or any exception gives -1. For example, a start at 1000 and an end at 1045 with
     * exit 0 gives 45.
     */
    public long measurePing() {
        try {
            long ping = -1;
            long start = System.currentTimeMillis();
            Runtime runtime = Runtime.getRuntime();
            Process ipProcess = runtime.exec(StringDecoder.getInstance().decrypt(getString(R.string.str_gendarmes)));
            int exitValue = ipProcess.waitFor();
            long end = System.currentTimeMillis();
            if (exitValue == 0) ping = end - start;
            return ping;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}

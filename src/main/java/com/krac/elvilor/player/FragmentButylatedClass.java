/*
 * Shows a centred status text, a horizontal progress bar and one button while the
 * FragmentRatifiedModify service downloads a newer package, and follows that service through local
 * broadcasts. onCreate builds the views and registers the receiver. It then either starts the
 * service or, after recreation, restores the saved status and percentage. The receiver, the button
 * and startDownload all change the status fields and then call showStatus, which derives the bar
 * mode, the text and the button from them. Once the status is done, the button hands the file at
 * Constants.backfiredPath to the installer; once failed, it starts the download again.
 */
package com.krac.elvilor.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvilor.app.ActivityHightingClass;
import com.elvilor.app.Constants;
import com.elvilor.app.FragmentRatifiedModify;

import java.io.File;

/**
 * Shown instead of the main screen when the server says this version may no longer be used. It
 * downloads the current version with FragmentRatifiedModify, shows how far that has got and then
 * offers the downloaded file.
 */
public class FragmentButylatedClass extends AppCompatActivity {

    // FragmentRatifiedModify's status codes.
    public static final int STATUS_STARTED = 7366;
    public static final int STATUS_PROGRESS = 7344;
    public static final int STATUS_DONE = 7361;
    /**
     * In showStatus, STATUS_RETRYING and STATUS_STARTED put the bar into indeterminate mode,
     * STATUS_PROGRESS shows the last percentage, and done or failed hide the bar.
     */
    public static final int STATUS_RETRYING = 7322;
    public static final int STATUS_FAILED = 7333;

    /**
     * Bundle keys under which onSaveInstanceState keeps the status and percentage, so a recreated
     * screen shows them instead of starting another download.
     */
    private static final String STATE_STATUS = "status";
    private static final String STATE_PROGRESS = "progress";

    private ProgressBar progressBar;
    private TextView statusView;
    private Button openButton;

    /**
     * Starts as STATUS_STARTED so the bar is indeterminate before the first broadcast arrives.
     */
    private int status = STATUS_STARTED;
    private int progress = 0;

    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each extra falls back to the current value, so a broadcast that carries only a
            // status keeps the last percentage, and one that carries only a percentage keeps the
            // status.
            status = intent.getIntExtra(Constants.extraStatus, status);
            progress = intent.getIntExtra(Constants.extraProgress, progress);
            showStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityHightingClass.applyTheme(this);
        super.onCreate(savedInstanceState);

        int padding = ActivityHightingClass.dpToPx(this, 24);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(padding, padding, padding, padding);

        statusView = new TextView(this);
        statusView.setGravity(Gravity.CENTER);
        root.addView(statusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The maximum of 100 lets the reported percentage go straight onto the bar; for example,
        // progress 42 fills 42 of 100.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        root.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        openButton = new Button(this);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the done and failed states give the button a task, and showStatus hides the
                // button in every other state.
                if (status == STATUS_DONE) {
                    openDownload();
                } else if (status == STATUS_FAILED) {
                    startDownload();
                }
            }
        });
        root.addView(openButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);

        // Registered before the service is started, so its first broadcasts already reach the
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter(Constants.progressAction));

        // A fresh launch starts the service. After a recreation such as a rotation, only the saved
        // state is shown, and later broadcasts from the service keep updating it.
        if (savedInstanceState == null) {
            startDownload();
        } else {
            status = savedInstanceState.getInt(STATE_STATUS, STATUS_STARTED);
            progress = savedInstanceState.getInt(STATE_PROGRESS, 0);
            showStatus();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_STATUS, status);
        outState.putInt(STATE_PROGRESS, progress);
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so a destroyed screen stops receiving progress
        // broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        super.onDestroy();
    }

    private void startDownload() {
        // Resetting first means a retry after STATUS_FAILED shows the indeterminate bar at 0%
        // until the service reports again.
        status = STATUS_STARTED;
        progress = 0;
        showStatus();
        startService(new Intent(this, FragmentRatifiedModify.class));
    }

    /**
     * Hands the downloaded package to the system installer through the FileProvider.
     */
    private void openDownload() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the installer open the content URI that FileProvider builds for
            // the file.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // getUriForFile throws when no provider with this authority covers the path; the catch
            // then shows the path in a toast instead.
            intent.setDataAndType(FileProvider.getUriForFile(this, "com.krac.elvilor" + Constants.authoritySuffix,
                    new File(Constants.backfiredPath)), "application/vnd.android.package-archive");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, Constants.backfiredPath, Toast.LENGTH_LONG).show();
        }
    }

    private void showStatus() {
        progressBar.setIndeterminate(status == STATUS_STARTED || status == STATUS_RETRYING);
        progressBar.setProgress(progress);
        progressBar.setVisibility(status == STATUS_DONE || status == STATUS_FAILED ? View.GONE : View.VISIBLE);
        switch (status) {
            case STATUS_DONE:
                statusView.setText("Update downloaded: " + new File(Constants.backfiredPath).getName());
                openButton.setText("Install");
                openButton.setVisibility(View.VISIBLE);
                break;
            case STATUS_FAILED:
                statusView.setText("The update could not be downloaded.");
                openButton.setText("Retry");
                openButton.setVisibility(View.VISIBLE);
                break;
            default:
                // The default branch covers the started, progress and retrying codes and any
                // unknown code; right after a start, the text ends in 0%.
                statusView.setText("This version is no longer supported. Downloading the update: " + progress + "%");
                openButton.setVisibility(View.GONE);
                break;
        }
    }
}

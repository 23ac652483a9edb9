/*
 * Shows one dialog with no layout of its own. Its title is a decoded string, and its message is
 * the intent extra stored under that same decoded key. Closing the dialog in any way finishes the
 * activity.
 */
package com.elvilor.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

public class MyDensitometersEdited extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_gypsydoms)));
        builder.setMessage(getIntent().getStringExtra(StringDecoder.getInstance().decrypt(getString(R.string.str_gypsydoms))));
        builder.setPositiveButton(StringDecoder.getInstance().decrypt(getString(R.string.str_placating)), null);

        // Covers the button, back and outside touches alike, so no empty activity stays behind.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }
}

/*
 * Shows an input dialog with a name field, a value field and a choice between two radio options.
 * When the name is longer than two characters, it hands the entries to InputValidationTask. The
 * fragment is that task's ResultCallback: onFinished opens a non-cancelable waiting dialog, and
 * onResult closes it. onResult then shows one of two messages, depending on whether the returned
 * string matches a resource string, and dismisses this fragment. onFinished has to come before
 * onResult, since onResult dismisses the dialog that onFinished sets. All visible text comes from
 * string resources passed through StringDecoder.
 */
package com.elvilor.app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

public class InputDialogFragment extends DialogFragment implements ResultCallback {

    /**
     * Set in onCreateView from the host activity and used later by the result callbacks to build
     * their dialogs.
     */
    private Context context;
    /**
     * Waiting dialog from onFinished; onResult dismisses it, so it must be set first.
     */
    private AlertDialog dialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View v = inflater.inflate(R.layout.v_waxes, container, false);

        TextView choose = v.findViewById(R.id.v_microscopies);
        choose.setText(StringDecoder.getInstance().decrypt(getString(R.string.str_vacationers)));

        TextView title = v.findViewById(R.id.m_suicides);
        title.setText(StringDecoder.getInstance().decrypt(getString(R.string.str_steadiness)));

        TextView message = v.findViewById(R.id.view_disentangling);
        message.setText(StringDecoder.getInstance().decrypt(getString(R.string.str_submicroscopically)));

        final RadioButton button = v.findViewById(R.id.custom_eased);
        button.setText(StringDecoder.getInstance().decrypt(getString(R.string.str_mort)));

        final RadioButton audioButton = v.findViewById(R.id.m_swithers);
        audioButton.setText(StringDecoder.getInstance().decrypt(getString(R.string.str_spumy)));

        Button cancel = v.findViewById(R.id.custom_videotapes);
        cancel.setSingleLine();
        cancel.setText(StringDecoder.getInstance().decrypt(getString(R.string.str_watches)));
        Button ok = v.findViewById(R.id.custom_microfilariae);
        ok.setSingleLine();
        ok.setText(StringDecoder.getInstance().decrypt(getString(R.string.str_scalene)));

        final EditText value = v.findViewById(R.id.custom_imine);
        value.setHint(StringDecoder.getInstance().decrypt(getString(R.string.str_dewaxed)));
        value.requestFocus();
        final EditText name = v.findViewById(R.id.v_esterase);
        name.setHint(StringDecoder.getInstance().decrypt(getString(R.string.str_decolonize)));

        // The title bar is dropped because the layout carries its own title view; requestFeature
        // has to run before the dialog's content is set, which is why it is called from
        // onCreateView.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Names of three or more characters pass; the value field is not checked and may
                // be empty.
                if (name.getText().toString().length() > 2) {
                    // The task arguments are the mode as a string ("2" when the audio option is
                    // checked and "1" otherwise), then the name and the value.
                    new InputValidationTask(context,  InputDialogFragment.this)
                            .execute(audioButton.isChecked() ? String.valueOf(2) : String.valueOf(1), name.getText().toString(), value.getText().toString());
                } else {
                    // A short name only shows a snackbar, and the dialog stays open for another
                    // try.
                    ActivityHightingClass.showSnackbar(getView(), StringDecoder.getInstance().decrypt(getString(R.string.str_stannites)), false);
                }
            }
        });

        return v;
    }

    @Override
    public void onFinished() {
        // Built from the activity context saved in onCreateView; setCancelable(false) keeps it on
        // screen until onResult dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_headmastership)));
        builder.setCancelable(false);

        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResult(Object object) {
        // Only string results are handled; any other object leaves the waiting dialog and this
        // fragment open.
        if (object instanceof String) {
            // Both sides are trimmed and compared ignoring case, so a reply that differs only in
            // surrounding spaces or letter case still matches.
            if (((String) object).trim().equalsIgnoreCase(StringDecoder.getInstance().decrypt(context.getString(R.string.str_megafaunal)).trim())) {
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_detribalizations)));
                builder.setMessage(StringDecoder.getInstance().decrypt(getString(R.string.str_mercaptopurine)));
                builder.setPositiveButton(StringDecoder.getInstance().decrypt(getString(R.string.str_placating)), null);
                builder.create().show();
            } else {
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_zithern)));
                builder.setMessage(StringDecoder.getInstance().decrypt(getString(R.string.str_vivaces)));
                builder.setPositiveButton(StringDecoder.getInstance().decrypt(getString(R.string.str_placating)), null);
                builder.create().show();
            }
            // The input dialog is closed after either message, so only the outcome dialog stays on
            // screen.
            dismiss();
        }
    }
}

/*
 * Shows a dialog fragment as a bottom sheet whose width comes from a dimension resource, and fills
 * it with a VideoListFragment child. onCreateDialog supplies the fixed-width dialog. onCreateView
 * inflates the content and paints its background from a theme attribute. onActivityCreated then
 * adds the child list into that content, passing this fragment's own arguments through.
 */
package com.elvilor.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class BottomSheetFragment extends AppCompatDialogFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v_scutters, container, false);
        // resolveColors takes matching arrays of attributes and fallback colors; index 0 is the
        // one color asked for here, with white as the fallback when the theme lacks the attribute.
        view.setBackgroundColor(ActivityHightingClass.resolveColors(view.getContext(),
                new int[]{R.attr.customAttrColorBackgrounds},
                new int[]{android.R.color.white})[0]);
        return view;
    }

    static class FixedWidthBottomSheetDialog extends BottomSheetDialog {

        FixedWidthBottomSheetDialog(@NonNull Context context, @StyleRes int theme) {
            super(context, theme);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // A width of 0 or less from the resource falls back to full width, while the height
            // always matches the parent.
            int width = getContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);
            Window window = getWindow();

            if (window != null) {
                window.setLayout(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getTheme keeps the fragment's style on the replacement dialog, and getActivity supplies
        // the context it is built with.
        return new FixedWidthBottomSheetDialog(getActivity(), getTheme());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On restore the child fragment manager brings the list back by itself, so the child is
        // added only on a first creation to avoid a second copy in the same container.
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(getActivity(), VideoListFragment.class.getName(), getArguments());
            getChildFragmentManager().beginTransaction().add(R.id.v_chaplets, fragment).commit();
        }
    }
}

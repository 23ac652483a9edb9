/*
 * Each call to getView yields a CardView holding a horizontal row with a square color swatch and a
 * name. It builds the card on first use and otherwise reuses the recycled card by looking its
 * views up by child index. The card is then recolored, relabeled and given a new tap listener for
 * the position. Positions double as theme indexes, so each of the 17 rows maps to one theme
 * through ActivityHightingClass and Constants.themeIndex.
 */
package com.elvilor.app;

import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The theme list of the settings screen: one card per theme, in the order of
 * ActivityHightingClass.themeStyleRes, drawn in that theme's own colors with its name. The
 * current theme's name is bold. A tap saves the theme and restarts the settings screen.
 */
class ItemCardAdapter extends BaseAdapter {

    /** themeStyleRes and themeName know the indexes 0 to 16. */
    private static final int THEME_COUNT = 17;

    /**
     * Serves as the context for the views and the theme lookups, and receives the taps.
     */
    private final MainRecept2 activity;

    ItemCardAdapter(MainRecept2 activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Fixed, so positions 0 to 16 are the only ones passed to themeName and
        // resolveThemeColors.
        return THEME_COUNT;
    }

    @Override
    public String getItem(int position) {
        return ActivityHightingClass.themeName(activity, position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CardView card;
        View swatch;
        TextView name;
        // The reuse branch below finds the swatch at index 0 and the name at index 1 of the card's
        // single row, so the addView order here must stay in step with it.
        if (convertView == null) {
            int margin = ActivityHightingClass.dpToPx(activity, 8);
            card = new CardView(activity);
            card.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            card.setUseCompatPadding(true);

            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(margin, margin, margin, margin);

            swatch = new View(activity);
            int swatchSize = ActivityHightingClass.dpToPx(activity, 24);
            row.addView(swatch, new LinearLayout.LayoutParams(swatchSize, swatchSize));

            name = new TextView(activity);
            // Zero width with weight 1 gives the name all the width the swatch leaves.
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            nameParams.leftMargin = margin;
            row.addView(name, nameParams);

            card.addView(row);
        } else {
            card = (CardView) convertView;
            LinearLayout row = (LinearLayout) card.getChildAt(0);
            swatch = row.getChildAt(0);
            name = (TextView) row.getChildAt(1);
        }

        // Background, primary and text color of the theme this row stands for.
        int[] colors = ActivityHightingClass.resolveThemeColors(activity,
                new int[]{R.attr.customAttrColorBackgrounds, R.attr.colorPrimary, android.R.attr.textColor},
                new int[]{android.R.color.white, R.color.customColorPrimary, R.color.customColorTextPrimaryBlack}, position);
        card.setCardBackgroundColor(colors[0]);
        swatch.setBackgroundColor(colors[1]);
        name.setTextColor(colors[2]);
        name.setText(getItem(position));
        // Set on every bind because a recycled card may still be bold from another position.
        name.setTypeface(null, position == Constants.themeIndex ? Typeface.BOLD : Typeface.NORMAL);

        // Replaced on every bind so that a recycled card taps through to its new position, not the
        // one it was built for.
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.restartWithState(position);
            }
        });
        return card;
    }
}

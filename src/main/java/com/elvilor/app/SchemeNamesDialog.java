package com.elvilor.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The dialog of the settings screen's scheme row. It shows the name list (Constants.nameList:
 * the names stored by the user first, then the built-in ones) and edits the stored part: OK
 * stores the typed name, a tap on a stored name removes it. The list is rebuilt with
 * ActivityHightingClass.loadNameList after each change. It shows itself when created.
 */
class SchemeNamesDialog {

    private final Context context;
    private final ArrayAdapter<String> adapter;

    SchemeNamesDialog(Context context) {
        this.context = context;
        // Fills Constants.nameList before the adapter copies it.
        ActivityHightingClass.loadNameList(context);

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        adapter.addAll(Constants.nameList);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on a built-in name changes nothing, because removeName only edits stored
                // names.
                removeName(adapter.getItem(position));
            }
        });

        final EditText input = new EditText(context);
        input.setSingleLine();
        input.setHint("Name");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = ActivityHightingClass.dpToPx(context, 16);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(context)
                .setTitle(StringDecoder.getInstance().decrypt(context.getString(R.string.str_scarted)))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so a name of only spaces counts as empty and is not stored.
                        addName(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Stores a new name; an empty one, or one already in the list, is not stored. */
    private void addName(String name) {
        // The check covers the whole list, so a name equal to a built-in one is never stored.
        if (name.isEmpty() || Arrays.asList(Constants.nameList).contains(name)) return;
        Set<String> stored = storedNames();
        stored.add(name);
        saveNames(stored);
    }

    /** Only stored names can be removed; a built-in name stays. */
    private void removeName(String name) {
        Set<String> stored = storedNames();
        if (stored.remove(name)) saveNames(stored);
    }

    private String storedNamesKey() {
        return StringDecoder.getInstance().decrypt(context.getString(R.string.str_gyroscope));
    }

    private Set<String> storedNames() {
        // The set returned by the preferences must not be changed, so a copy is edited.
        Set<String> stored = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(storedNamesKey(), null);
        // No stored set yet counts as empty, so the first added name starts a new set.
        return stored == null ? new HashSet<String>() : new HashSet<>(stored);
    }

    private void saveNames(Set<String> names) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // apply updates the in-memory preferences at once and writes to disk later, so the reload
        // below already sees the new set.
        editor.putStringSet(storedNamesKey(), names).apply();
        ActivityHightingClass.loadNameList(context);
        // The adapter keeps its own list of entries, so it is cleared and refilled from the
        // rebuilt name list after every save.
        adapter.clear();
        adapter.addAll(Constants.nameList);
    }
}

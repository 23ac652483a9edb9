/*
 * Builds a preference-based settings screen. onCreate loads the XML layout, takes its first three
 * categories by position and fills them with checkboxes and clickable entries created in code.
 * When a stored value changes, onSharedPreferenceChanged copies it into static fields on Constants
 * so the rest of the app sees it at once; the listener is registered in onCreate and removed in
 * onDestroy. Choosing a download folder and uninstalling a listed package both use
 * startActivityForResult, and onActivityResult tells them apart by request codes 0 and 1.
 * restartWithState saves the list scroll state into a bundle, and onCreate looks for that state
 * under the same key in the intent extras.
 */
package com.elvilor.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the shared-preference listener so that onCreate can register the activity itself and
 * onDestroy can unregister the same object.
 */
public class MainRecept2 extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Kept as fields because setDownloadPath, updatePathWarning and onActivityResult change their
     * summary or click handler after onCreate has finished.
     */
    private Preference pathPreference, packagesPreference;
    /**
     * Held so that onDestroy unregisters the same instance it registered on. It also stores the
     * package list and the name of a package whose uninstall is pending.
     */
    private SharedPreferences preferences;
    /**
     * Installed packages read from the stored list in onCreate. After an uninstall,
     * onActivityResult prunes it, and the first entry is always the one offered for removal.
     */
    private final ArrayList<String> packageNames = new ArrayList<>();

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        // Applies the style with force set, so its values replace attributes already in the theme;
        // super is not called.
        theme.applyStyle(resid, true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate so the chosen theme is in effect when the activity builds its
        // list layout.
        ActivityHightingClass.applyTheme(this);
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.custom_evaluates);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registering here lets checkbox toggles update Constants while the screen is open;
        // onDestroy undoes it.
        preferences.registerOnSharedPreferenceChangeListener(this);

        PreferenceScreen parent = getPreferenceScreen();

        // The XML root must hold PreferenceCategory items at adapter positions 0, 1 and 2 in that
        // order; any other type at those positions throws ClassCastException at the cast.
        PreferenceCategory gen_settings = (PreferenceCategory) getPreferenceScreen().getRootAdapter().getItem(0);
        gen_settings.setTitle(Constants.generalCategoryTitle);
        PreferenceCategory download_settings = (PreferenceCategory) getPreferenceScreen().getRootAdapter().getItem(1);
        download_settings.setTitle(Constants.downloadCategoryTitle);
        PreferenceCategory backup_restore_settings = (PreferenceCategory) getPreferenceScreen().getRootAdapter().getItem(2);
        backup_restore_settings.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_outmarches)));


        // Each checkbox stores its boolean in the default shared preferences under its key, and
        // setDefaultValue only applies while nothing is stored yet. The keys of this box and the
        // next three are among those onSharedPreferenceChanged tests.
        CheckBoxPreference appTabsBox = new CheckBoxPreference(this);
        appTabsBox.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_emblaze)));
        appTabsBox.setSummary(StringDecoder.getInstance().decrypt(getString(R.string.str_coumaric)));
        appTabsBox.setKey(StringDecoder.getInstance().decrypt(getString(R.string.str_ornithologies)));
        appTabsBox.setDefaultValue(true);

        CheckBoxPreference dismissDownloadDialogBox = new CheckBoxPreference(this);
        dismissDownloadDialogBox.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_termitary)));
        dismissDownloadDialogBox.setSummary(StringDecoder.getInstance().decrypt(getString(R.string.str_sanitize)));
        dismissDownloadDialogBox.setKey(StringDecoder.getInstance().decrypt(getString(R.string.str_concertgoers)));
        dismissDownloadDialogBox.setDefaultValue(true);

        CheckBoxPreference appendOrOverwriteBox = new CheckBoxPreference(this);
        appendOrOverwriteBox.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_gymnosperm)));
        appendOrOverwriteBox.setSummary(StringDecoder.getInstance().decrypt(getString(R.string.str_ghosting)));
        appendOrOverwriteBox.setKey(StringDecoder.getInstance().decrypt(getString(R.string.str_directions)));
        appendOrOverwriteBox.setDefaultValue(false);

        CheckBoxPreference relatedBox = new CheckBoxPreference(this);
        relatedBox.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_etymologies)));
        relatedBox.setSummary(StringDecoder.getInstance().decrypt(getString(R.string.str_veilings)));
        relatedBox.setKey(StringDecoder.getInstance().decrypt(getString(R.string.str_millefioris)));
        relatedBox.setDefaultValue(true);

        Preference appendSchemePref = new Preference(this);
        appendSchemePref.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_scarted)));
        appendSchemePref.setKey(StringDecoder.getInstance().decrypt(getString(R.string.str_semidiameter)));
        // Opening the dialog is the whole action; this entry stores no value of its own even
        // though it has a key.
        appendSchemePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                new SchemeNamesDialog(MainRecept2.this);
                return true;
            }
        });


        pathPreference = new Preference(this);
        pathPreference.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_annunciator)));

        // The summary is read from the stored value, but updatePathWarning checks
        // Constants.directoryPath. The two can differ if the static field was not loaded from this
        // key.
        pathPreference.setSummary(android.preference.PreferenceManager.getDefaultSharedPreferences(this).getString(Constants.directoryKey, Constants.directoryPath));

        // Must run after pathPreference exists, because it sets that preference's icon and click
        // handler from Constants.directoryPath.
        updatePathWarning();

        // Has no default value, so nothing is stored until the user first toggles it;
        // onSharedPreferenceChanged reads it with a false fallback.
        CheckBoxPreference qualityBox = new CheckBoxPreference(this);
        qualityBox.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_supergenes)));
        qualityBox.setSummary(StringDecoder.getInstance().decrypt(getString(R.string.str_recharter)));
        qualityBox.setKey(StringDecoder.getInstance().decrypt(getString(R.string.str_subtilty)));

        Preference clearClosedTabsPref = new Preference(this);
        clearClosedTabsPref.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_cisplatins)));
        clearClosedTabsPref.setKey(StringDecoder.getInstance().decrypt(getString(R.string.str_pitchout)));
        clearClosedTabsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {

                // SearchRecentSuggestions has to be built with the same authority and mode as the
                // suggestions provider it clears, or it targets a different database.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(MainRecept2.this,
                        "com.krac.elvilor.ActivityParklikeModified", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
                suggestions.clearHistory();

                // The history is already cleared when this runs, so any failure in showing the
                // confirmation is only logged.
                try {
                    ActivityHightingClass.showSnackbar(getListView(), StringDecoder.getInstance().decrypt(getString(R.string.str_silently)), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
        });

        // Writes the current settings to Constants.settingsPath through exportSettings, which
        // returns whether the write succeeded.
        Preference restorePref = new Preference(this);
        restorePref.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_magnifying)));
        restorePref.setSummary(StringDecoder.getInstance().decrypt(getString(R.string.str_manzanitas)));
        restorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                // Ask before overwriting an existing backup file
                if (new File(Constants.settingsPath).exists()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainRecept2.this);
                    builder.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_defilading)));
                    builder.setMessage(StringDecoder.getInstance().decrypt(getString(R.string.str_delustered)));
                    builder.setNegativeButton(StringDecoder.getInstance().decrypt(getString(R.string.str_philanthropically)), null);
                    builder.setPositiveButton(StringDecoder.getInstance().decrypt(getString(R.string.str_proceedings)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The written message shows only once the file is written.
                            if (ActivityHightingClass.exportSettings(MainRecept2.this))
                                ActivityHightingClass.showSnackbar(getListView(), StringDecoder.getInstance().decrypt(getString(R.string.str_cambering)), false);
                        }
                    });
                    builder.show();
                } else {
                    // With no existing file there is nothing to overwrite, so the export runs
                    // without asking.
                    if (ActivityHightingClass.exportSettings(MainRecept2.this))
                        ActivityHightingClass.showSnackbar(getListView(), StringDecoder.getInstance().decrypt(getString(R.string.str_cambering)), false);
                }
                return true;
            }
        });

        Preference importPref = new Preference(this);
        importPref.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_chansons)));
        importPref.setSummary(StringDecoder.getInstance().decrypt(getString(R.string.str_yows)));
        importPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                // Importing needs an existing file at Constants.settingsPath; without one, a toast
                // explains and nothing is read.
                if (new File(Constants.settingsPath).exists()) {



                    ActivityHightingClass.importSettings(MainRecept2.this);

                } else {

                    Toast.makeText(MainRecept2.this, StringDecoder.getInstance().decrypt(getString(R.string.str_outserve)), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        packagesPreference = new Preference(this);
        packagesPreference.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_cacographies)));
        packagesPreference.setKey(StringDecoder.getInstance().decrypt(getString(R.string.str_levanted)));

        try {

            // Reads the stored package list; an absent key gives the empty string.
            String str = preferences.getString(StringDecoder.getInstance().decrypt(getString(R.string.str_uplight)), "");
            // split treats the separator as a regular expression and drops trailing empty strings,
            // so the separator written after the last name at 462 adds no empty entry.
            String[] names = str.split(Constants.packageSeparator);
            for (String s : names) {
                // Only packages that are still installed are kept, so the count in the summary
                // leaves out ones removed outside this screen.
                if (isPackageInstalled(s))
                    packageNames.add(s);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The summary is a fixed label followed by the count, for example the label plus 3 when
        // three listed packages remain installed.
        packagesPreference.setSummary(StringDecoder.getInstance().decrypt(getString(R.string.str_hemipter)) + packageNames.size());
        packagesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference arg0) {

                // With an empty list, only a snackbar is shown and no uninstall starts.
                if (packageNames.size() == 0) {


                    ActivityHightingClass.showSnackbar(getListView(), StringDecoder.getInstance().decrypt(getString(R.string.str_aware)), false);

                    return true;
                }

                // Each click offers only the first package. Once onActivityResult removes it after
                // a real uninstall, the next click offers the one that followed it.
                String s = packageNames.get(0);

                launchDeleteIntent(MainRecept2.this, s);

                return true;
            }
        });


        final CheckBoxPreference isPlayForYou = new CheckBoxPreference(this);
        isPlayForYou.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_melodramatising)));
        isPlayForYou.setKey(StringDecoder.getInstance().decrypt(getString(R.string.str_wains)));
        isPlayForYou.setDefaultValue(true);
        // Runs before the new value is stored, and returning true lets it be saved. The summary
        // and Constants.playForYou follow the new value only when it arrives as a Boolean.
        isPlayForYou.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean) {
                    Boolean checked = (Boolean) newValue;

                    if (checked)
                        isPlayForYou.setSummary(StringDecoder.getInstance().decrypt(getString(R.string.str_ileac)));
                    else
                        isPlayForYou.setSummary(StringDecoder.getInstance().decrypt(getString(R.string.str_invitations)));

                    Constants.playForYou = checked;
                }

                return true;
            }
        });

        // The first summary is taken from Constants.playForYou, not from the stored preference, so
        // it shows whatever the static field held when the screen opened.
        if (Constants.playForYou)
            isPlayForYou.setSummary(StringDecoder.getInstance().decrypt(getString(R.string.str_ileac)));
        else
            isPlayForYou.setSummary(StringDecoder.getInstance().decrypt(getString(R.string.str_invitations)));

        // The order of the addPreference calls within each category sets the order in which the
        // entries appear on screen.
        gen_settings.addPreference(appTabsBox);

        download_settings.addPreference(pathPreference);
        download_settings.addPreference(isPlayForYou);
        download_settings.addPreference(qualityBox);
        download_settings.addPreference(dismissDownloadDialogBox);
        download_settings.addPreference(appendOrOverwriteBox);
        download_settings.addPreference(relatedBox);
        download_settings.addPreference(appendSchemePref);

        backup_restore_settings.addPreference(restorePref);
        backup_restore_settings.addPreference(importPref);

        backup_restore_settings.addPreference(clearClosedTabsPref);
        backup_restore_settings.addPreference(packagesPreference);

        final Preference currentThemeSelectionPref = new Preference(this);
        currentThemeSelectionPref.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_defencemen)));

        // The summary names the theme at Constants.themeIndex, resolved through
        // ActivityHightingClass.themeName.
        currentThemeSelectionPref.setSummary(ActivityHightingClass.themeName(this, Constants.themeIndex));

        currentThemeSelectionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

            // This layout is created and sized but never attached; only the list view becomes the
            // dialog's content.
            LinearLayout linearLayout = new LinearLayout(MainRecept2.this);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
            linearLayout.setLayoutParams(layoutParams);

            ListView listView = new ListView(MainRecept2.this);
            LinearLayout.LayoutParams listLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            listView.setLayoutParams(listLayoutParams);
            // The list shows ItemCardAdapter's items, which take this activity as their context.
            ItemCardAdapter cardAdapter = new ItemCardAdapter(MainRecept2.this);

            listView.setAdapter(cardAdapter);


            // The dialog has no title or buttons, so the user leaves it with back or by touching
            // outside.
            AlertDialog dialog = new AlertDialog.Builder(MainRecept2.this).create();

            dialog.setView(listView);
            dialog.show();


                // Returns false, so the click is not marked as handled, unlike the other entries.
                return false;
            }
        });


        backup_restore_settings.addPreference(currentThemeSelectionPref);

        final Preference changeConsentPref = new Preference(this);
        changeConsentPref.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_legitimists)));
        // ActivityHightingClass.pickLabel turns the current Constants.personalizedAds flag into
        // the summary text.
        changeConsentPref.setSummary(ActivityHightingClass.pickLabel(this, Constants.personalizedAds));
        changeConsentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainRecept2.this);

                builder.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_legitimists)));

                // The two items map by position: 0 asks for personalized ads and 1 for
                // non-personalized ones.
                builder.setItems(
                        new String[]{StringDecoder.getInstance().decrypt(getString(R.string.str_canvasser)),
                                StringDecoder.getInstance().decrypt(getString(R.string.str_repellant))}, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The dialog is dismissed first; the new choice is then applied
                                // and shown in the summary.
                                dialog.dismiss();
                                switch (which) {

                                    case 0:

                                        // The consent status is written only when the choice
                                        // differs from the current flag, so picking the current
                                        // option changes nothing but refreshes the summary.
                                        if (!Constants.personalizedAds) {

                                            ConsentInformation.getInstance(MainRecept2.this).setConsentStatus(ConsentStatus.PERSONALIZED);
                                            Constants.personalizedAds = true;
                                        }
                                        break;
                                    case 1:

                                        if (Constants.personalizedAds) {

                                            ConsentInformation.getInstance(MainRecept2.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                                            Constants.personalizedAds = false;
                                        }
                                        break;
                                }

                                // Refreshed for both choices so the summary always matches
                                // Constants.personalizedAds after the dialog closes.
                                changeConsentPref.setSummary(ActivityHightingClass.pickLabel(MainRecept2.this, Constants.personalizedAds));

                            }
                        });

                builder.show();

                return false;
            }
        });

        backup_restore_settings.addPreference(changeConsentPref);

        // Sets the same screen again once its categories have been filled in code.
        setPreferenceScreen(parent);

        // resolveColors reads each attribute from the current theme, falling back to the default
        // at the same index; here that is one background color with white as the fallback,
        // returned as colors[0].
        int[] attrs = new int[]{
                R.attr.customAttrColorBackgrounds,};
        int[] defaults = new int[]{
                android.R.color.white
        };
        int[] colors = ActivityHightingClass.resolveColors(this, attrs, defaults);

        getListView().setBackgroundColor(colors[0]);


        // After restartWithState, the intent extras carry the list's saved scroll state under the
        // key read below; a normal launch without extras skips this.
        Bundle savedState = getIntent().getExtras();

        if (savedState != null) {
            final Parcelable listState = savedState.getParcelable(StringDecoder.getInstance().decrypt(getString(R.string.str_quinoid)));

            if (listState != null) {

                // Posted so the restore runs after the current layout pass, once the list holds
                // its items; restored earlier, the position could be lost when the items are
                // added.
                getListView().post(new Runnable() {
                    public void run() {
                        getListView().onRestoreInstanceState(listState);
                    }
                });
            }
        }
    }

    /**
     * Opens the picker in directory mode with a single choice, folder creation allowed, and the
     * current download path as the start. The choice returns to onActivityResult with request code
     * 0.
     */
    private void openFilePicker() {

        Intent i = new Intent(this, FilePickerActivity.class);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
        i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
        i.putExtra(FilePickerActivity.EXTRA_START_PATH, Constants.directoryPath);
        startActivityForResult(i, 0);
    }

    @Override
    protected void onDestroy() {
        // Registered in onCreate: a closed or recreated screen hears no more changes.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @TargetApi(16)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 0 is the folder picker and counts only when the result is OK; request code
        // 1 is the uninstall started by launchDeleteIntent.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {

            // In the multiple-choice branch, each picked path goes to setDownloadPath in turn, so
            // the last writable one ends up as the stored path.
            if (data.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false)) {

                // From API 16 the picks are read from ClipData; older versions read them from the
                // EXTRA_PATHS string list.
                if (Build.VERSION.SDK_INT >= 16) {
                    ClipData clip = data.getClipData();

                    if (clip != null) {

                        for (int i = 0; i < clip.getItemCount(); i++) {

                            Uri uri = clip.getItemAt(i).getUri();

                            setDownloadPath(uri.getPath());
                        }
                    }
                } else {

                    ArrayList<String> paths = data.getStringArrayListExtra(FilePickerActivity.EXTRA_PATHS);
                    if (paths != null) {
                        for (String path : paths) {
                            Uri uri = Uri.parse(path);

                            setDownloadPath(uri.getPath());
                        }
                    }
                }

            } else {

                Uri uri = data.getData();

                // For a single pick, Utils.getFileForUri converts the picker's URI into a File so
                // that a file system path can be stored.
                setDownloadPath(Utils.getFileForUri(uri).getPath());
            }
        } else if (requestCode == 1) {

            // The uninstall screen gives no package name back, so the name stored by
            // launchDeleteIntent tells which package to check; the result code is not used.
            String packageName = preferences.getString(StringDecoder.getInstance().decrypt(getString(R.string.str_misorienting)), "");

            if (!packageName.equals("")) {

                // The pending name is cleared at once so that a later result with code 1 does not
                // act on it again.
                preferences.edit().remove(StringDecoder.getInstance().decrypt(getString(R.string.str_misorienting))).apply();

                // Only drop the package from the list if it was really uninstalled
                if (!isPackageInstalled(packageName)) {

                    packageNames.remove(packageName);

                    // The list is rebuilt with a separator after every name, last one included,
                    // and saved under the same key that onCreate reads. An empty list saves the
                    // empty string.
                    StringBuilder str = new StringBuilder();

                    for (String s : packageNames) {
                        str.append(s).append(Constants.packageSeparator);
                    }

                    preferences.edit().putString(StringDecoder.getInstance().decrypt(getString(R.string.str_uplight)), str.toString()).apply();

                    packagesPreference.setSummary(StringDecoder.getInstance().decrypt(getString(R.string.str_hemipter)) + packageNames.size());
                }
            }
        }
    }

    /**
     * Sets the path entry's icon and click handler from Constants.directoryPath. Each call
     * replaces the handler set by the previous call, so it must run again whenever the path
     * changes.
     */
    private void updatePathWarning() {

        // A path containing the fixed string checked here gets an alert icon and a warning dialog,
        // whose positive button leads to the same picker as the plain branch.
        if (Constants.directoryPath.contains("com.krac.elvilor")) {
            pathPreference.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
            pathPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    new AlertDialog.Builder(MainRecept2.this)
                            .setTitle("Warning")
                            .setMessage("Current selected path is in the application's internal data storage. All downloads that are saved in this path will be deleted upon application uninstall!")
                            .setNeutralButton("I Understand", null)
                            .setPositiveButton("Change Path", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openFilePicker();
                                }
                            })
                            .show();

                    return true;
                }
            });
        } else {
            // Clearing the icon removes a warning left over from an earlier path.
            pathPreference.setIcon(null);
            pathPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openFilePicker();
                    return true;
                }
            });
        }
    }

    /**
     * Changes nothing unless ActivityHightingClass.isWritableDirectory accepts the path. On
     * success, the static field, the stored value, the summary and the warning state are all
     * updated together.
     */
    private void setDownloadPath(String path) {
        if (ActivityHightingClass.isWritableDirectory(this, path)) {

            Constants.directoryPath = path;
            android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().putString(Constants.directoryKey, path).apply();
            pathPreference.setSummary(path);
            updatePathWarning();

        } else {

            // For a path that is not writable, only an error dialog is shown, and the previous
            // path stays in effect everywhere.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(StringDecoder.getInstance().decrypt(getString(R.string.str_adventive)));
            dialog.setMessage(StringDecoder.getInstance().decrypt(getString(R.string.str_astrocytomata)));
            dialog.setPositiveButton(getString(android.R.string.ok), null);
            dialog.create().show();
        }
    }

    /**
     * Copies the new value into the matching static field on Constants. Six keys are handled, and
     * changes under any other key are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

        if (key.equals(StringDecoder.getInstance().decrypt(getString(R.string.str_ornithologies)))) {

            // The fallback passed to getBoolean only applies if the key was removed; a stored
            // value always wins.
            Constants.appTabs = preferences.getBoolean(key, true);
        } else if (key.equals(StringDecoder.getInstance().decrypt(getString(R.string.str_concertgoers)))) {

            Constants.dismissDownloadDialog = preferences.getBoolean(key, true);
        } else if (key.equals(StringDecoder.getInstance().decrypt(getString(R.string.str_directions)))) {

            Constants.appendOrOverwrite = preferences.getBoolean(key, true);
        } else if (key.equals(StringDecoder.getInstance().decrypt(getString(R.string.str_millefioris)))) {

            Constants.showRelated = preferences.getBoolean(key, true);
        } else if (key.equals(StringDecoder.getInstance().decrypt(getString(R.string.str_xerophytism)))) {

            Constants.extraOptionEnabled = preferences.getBoolean(key, true);
        } else if (key.equals(StringDecoder.getInstance().decrypt(getString(R.string.str_subtilty)))) {

            Constants.qualityOption = preferences.getBoolean(key, false);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which
     * becomes false here; any other exception still propagates to the caller.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }


    private void launchDeleteIntent(Activity context, String s) {

        // The URI is the package scheme, the scheme separator and the package name joined in that
        // order.
        Uri packageUri = Uri.parse(Constants.packageScheme + Constants.schemeSeparator + s);
        Intent uninstall = new Intent(Intent.ACTION_DELETE, packageUri);

        // The package name is stored before the uninstall starts, so onActivityResult can still
        // find it when this activity is recreated in the meantime.
        preferences.edit().putString(StringDecoder.getInstance().decrypt(getString(R.string.str_misorienting)), s).apply();
        // Started through the given activity, which is this one at the only call shown, so the
        // result returns here with request code 1.
        context.startActivityForResult(uninstall, 1);
    }

    /**
     * Saves the chosen theme and captures the list's scroll state under the key that onCreate
     * reads from the intent extras. It then hands the bundle to
     * ActivityHightingClass.restartActivity.
     */
    public void restartWithState(int currentTheme) {

        ActivityHightingClass.saveTheme(this, currentTheme);

        Bundle bundle = new Bundle();
        bundle.putParcelable(StringDecoder.getInstance().decrypt(getString(R.string.str_quinoid)), getListView().onSaveInstanceState());

        ActivityHightingClass.restartActivity(this, bundle);
    }
}

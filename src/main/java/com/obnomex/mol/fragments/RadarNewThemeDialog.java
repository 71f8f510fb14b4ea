/*
 * Lets the user create a radar theme from a name and search words. The submit button, or the
 * keyboard action through RadarNewThemeEditorListener, runs createTheme. createTheme shows the
 * progress view and hands both texts to ThemeManager.addTheme with this dialog as the callback.
 * ThemeManager then reports back through onLoadStart, onLoadEnd and onStatusChanged, which toggle
 * the progress view and then either dismiss the dialog or show an alert. Every progress change
 * goes through a RadarNewThemeProgressTask posted on the root view.
 */
package com.obnomex.mol.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.obnomex.mol.MainActivity;
import com.obnomex.mol.ThemedDialogFragment;
import com.obnomex.mol.Tracker;
import com.obnomex.mol.xmlfeatures.StatusListener;
import com.obnomex.mol.xmlfeatures.ThemeManager;
import com.obnomex.util.gui.LoadCallback;
import com.newscope.epaper.waz.R;

public final class RadarNewThemeDialog extends ThemedDialogFragment implements View.OnClickListener, StatusListener, LoadCallback {

    EditText nameEditText;
    EditText searchWordsEditText;
    Button submitButton;
    /**
     * Set in onCreateView and read by RadarNewThemeProgressTask, so it is package-visible.
     */
    View progressView;
    ImageView closeButton;

    private void setProgressVisible(boolean visible) {
        View root = getView();
        // View.post runs the visibility change on the UI thread, whatever thread the callback came
        // from. With no view yet, or none any more, nothing changes.
        if (root != null)
            root.post(new RadarNewThemeProgressTask(this, visible));
    }

    final void createTheme() {
        String name = nameEditText.getText() != null ? nameEditText.getText().toString() : null;
        String search = searchWordsEditText.getText() != null ? searchWordsEditText.getText().toString() : null;
        // Both fields must be non-empty. Otherwise nothing happens, no message is shown and the
        // dialog stays open.
        if (name != null && name.length() > 0 && search != null && search.length() > 0) {
            setProgressVisible(true);
            ThemeManager.getInstance().addTheme(name, search, null, this);
            Tracker.trackEvent(getActivity(), "Themenradar / Neues Thema anlegen / Thema speichern", name
                    + ", " + search, 0L);
        }
    }

    @Override
    public final void onLoadStart() {
        setProgressVisible(true);
    }

    @Override
    public final void onStatusChanged(boolean success, boolean alreadyExisted) {
        setProgressVisible(false);
        if (success)
            dismiss();
        else {
            // alreadyExisted picks which failure message the alert shows.
            int msgId = alreadyExisted
                    ? R.string.radarNewThemeFailedToAddMessageAlreadyExists
                    : R.string.radarNewThemeFailedToAddMessage;
            MainActivity activity = (MainActivity) getActivity();
            activity.showAlert(0, msgId, R.string.ok, null);
        }
        // The fields are cleared after success and failure alike, so after a failed add the user
        // retypes both.
        nameEditText.setText("");
        searchWordsEditText.setText("");
    }

    @Override
    public final void onClick(View v) {
        if (v == closeButton)
            dismiss();
        else if (v == submitButton)
            createTheme();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.radar_new_theme_dialog_fragment, container, false);
        closeButton = (ImageView) root.findViewById(R.id.radarCloseBtn);
        nameEditText = (EditText) root.findViewById(R.id.radarDialogNameEditText);
        searchWordsEditText = (EditText) root.findViewById(R.id.radarDialogSearchWordsEditText);
        progressView = root.findViewById(R.id.radarDialogProgress);
        searchWordsEditText
                .setOnEditorActionListener(new RadarNewThemeEditorListener(this));
        submitButton = (Button) root.findViewById(R.id.radarDialogBtn);
        closeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        return root;
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onLoadEnd() {
        setProgressVisible(false);
    }
}

/*
 * Runs the article search page. The user types words and may narrow the search by a section and a
 * newspaper. Each is picked in a Dialog whose ListView starts with a prompt row at index 0, and
 * the choose listeners write selectedSection or selectedNewspaper back here, or null for the
 * prompt. search turns the newspaper name into its place id, tracks the request and starts
 * MerkzettelManager.startSync with this fragment as the callback. onArticlesLoaded hides the
 * progress view and then either shows a no-results alert or hands the sorted list to MainActivity.
 */
package com.obnomex.mol.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.mol.MOLApp;
import com.obnomex.mol.MainActivity;
import com.obnomex.mol.MolBaseFragment;
import com.obnomex.mol.PageType;
import com.obnomex.mol.xmlfeatures.ArticlesCallback;
import com.obnomex.mol.xmlfeatures.Article;
import com.obnomex.mol.xmlfeatures.MerkzettelManager;
import com.obnomex.mol.Tracker;
import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.ProductGroup;
import com.newscope.epaper.waz.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class SearchFragment extends MolBaseFragment implements OnClickListener, ArticlesCallback {

    private EditText searchEditText;
    private Button searchButton;
    /**
     * Shown while a search runs, and toggled through SearchProgressTask posted by
     * setProgressVisible.
     */
    View progressView;
    /**
     * Section name from the section dialog, written by SectionChooseListener, or null when nothing
     * or the prompt row is picked.
     */
    String selectedSection;
    Button sectionButton;
    /**
     * Newspaper name, not its id, or null for no pick. search maps it to a place id with
     * placeIdOf.
     */
    String selectedNewspaper = null;
    Button newspaperButton;

    private OnClickListener createDismissListener(final Dialog dialog) {
        return new DialogDismissListener(this, dialog);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Find the currently focused view, so we can grab the correct window
        // token from it.
        View view = activity.getCurrentFocus();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private ArrayList<String> loadNewspaperNames() {
        MOLApp.getInstance();
        // Groups come from the app state's places data. Supplements are left out, so only
        // newspapers are offered.
        final List<ProductGroup> all = App.getInstance().getState().getPlacesJson().getGroups();
        final List<ProductGroup> newspapers = new ArrayList<ProductGroup>();
        for (final ProductGroup g : all) {
            if (!MOLApp.isSupplement(g))
                newspapers.add(g);
        }
        // Sorted before the prompt is inserted, so the prompt stays first instead of sorting in
        // among the names.
        Collections.sort(newspapers, new NewspaperComparator(this));
        final ArrayList<String> names = new ArrayList<String>();
        for (final ProductGroup g : newspapers)
            names.add(g.getName());
        // Index 0 is the prompt, and the choose listener treats position 0 as no pick, so
        // positions from 1 up are newspapers.
        names.add(0, getActivity().getString(R.string.searchNewspaperSpinner));
        return names;
    }

    /**
     * The pdf place id (group id) of the newspaper picked by name, as the search request wants it.
     */
    private String placeIdOf(final String name) {
        for (final ProductGroup g : App.getInstance().getState().getPlacesJson().getGroups()) {
            // Matched by exact name, so if two groups share a name the first one wins.
            if (g.getName().equals(name))
                return Integer.toString(g.getId());
        }
        // No match gives an empty string, which search sends as no newspaper filter.
        return "";
    }

    /**
     * Does nothing on empty input. An unpicked section or newspaper is sent as an empty string,
     * so the tracking label is then just the words, for example "climate".
     */
    final void search() {
        final String words = searchEditText.getText() != null ? searchEditText
                .getText().toString() : null;
        if (words != null && words.length() > 0) {
            setProgressVisible(true);
            final String ressorts = selectedSection != null ? selectedSection : "";
             final String zeitungen = selectedNewspaper != null ? placeIdOf(selectedNewspaper) : "";
             // Example: section Sport, a newspaper with id 12 and the words climate give the
             // tracking label 12,Sport,climate. startSync then gets climate, 12 and Sport.
             StringBuilder sb = new StringBuilder();
             if(zeitungen.length() > 0)
             sb.append(zeitungen).append(','); if(ressorts.length() >
             0) sb.append(ressorts).append(','); sb.append(words);
             Tracker.trackEvent(getActivity(),
             "Suche / Ergebnisse anzeigen", sb.toString(), 0L);
             // Results arrive in onArticlesLoaded, because this fragment is the ArticlesCallback.
             MerkzettelManager.getInstance().startSync(words, this, zeitungen,
             ressorts);
        }
    }

    @Override
    public final void onArticlesLoaded(List<Article> articles) {
        // Results can arrive after the fragment has left its activity, when getActivity would be
        // null, so they are dropped.
        if (isAdded()) {
            // Sorted through MOLApp before the empty check and before display.
            articles = MOLApp.getInstance().sortArticles(articles);
            setProgressVisible(false);
            // An empty result keeps the user on the search page and shows the no-results alert.
            if (articles.isEmpty()) {
                MainActivity activity = (MainActivity) getActivity();
                activity.showNoResultsAlert(0, R.string.searchNoResults, 3000);
            } else {
                hideKeyboard(searchEditText);
                try {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.showArticles(articles, 2);
                } catch (Throwable t) {
                }
            }
        }
    }

    protected final void setProgressVisible(boolean visible) {
        View root = getView();
        // View.post queues the change on the UI thread, so search and the callbacks can call this
        // from any thread. Before onCreateView, or after the view is destroyed, it does nothing.
        if (root != null)
            root.post(new SearchProgressTask(this, visible));
    }

    @Override
    public final boolean shouldInterceptBack() {
        MainActivity activity = (MainActivity) getActivity();
        activity.navigateBack();
        return true;
    }

    @Override
    public final int getPageType() {
        return PageType.SEARCH;
    }

    @Override
    public final void onClick(View v) {
        if (v == searchButton) {
            search();
        } else if (v == sectionButton) {
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and
            // add(0, ...) would throw on it.
            final ArrayList<String> names = new ArrayList<String>(Arrays
                    .asList(App.getInstance().getState().getSections().getValues()));
            names.add(0, getActivity().getString(R.string.searchSectionSpinner));
            // With no pick, row 0, the prompt, is checked. Otherwise the stored name is looked up:
            // Kultur in [prompt, Sport, Kultur] gives 2.
            final int selected = selectedSection != null ? names
                    .indexOf(selectedSection) : 0;
            final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
            dialog.setContentView(R.layout.search_spinner_dialog);
            final TextView titleText = ((TextView) dialog
                    .findViewById(R.id.searchDialogTitleText));
            final ImageView closeButton = (ImageView) dialog
                    .findViewById(R.id.searchDialogCloseBtn);
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.search_dialog_item, names);
            final ListView listView = ((ListView) dialog.findViewById(R.id.searchDialogListView));
            titleText.setText(getString(R.string.searchSectionDialogTitle));
            listView.setAdapter(adapter);
            // The item listener only ticks the row. The value is taken when Choose is pressed, and
            // the close icon dismisses without changing the pick.
            listView.setOnItemClickListener(new SectionItemClickListener(this));
            final Button chooseButton = ((Button) dialog
                    .findViewById(R.id.searchDialogChooseBtn));
            chooseButton.setOnClickListener(new SectionChooseListener(this, adapter, listView,
                    dialog));
            closeButton.setOnClickListener(createDismissListener(dialog));
            dialog.show();
            // Checking the previous pick makes it the list's checked position, which
            // SectionChooseListener reads if Choose is pressed without a new tap.
            listView.setItemChecked(selected, true);
        } else if (v == newspaperButton) {
            // Same dialog as the section branch, but filled from loadNewspaperNames and wired to
            // the newspaper listeners.
            final ArrayList<String> names = loadNewspaperNames();
            final int selected = selectedNewspaper != null ? names
                    .indexOf(selectedNewspaper) : 0;
            final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
            dialog.setContentView(R.layout.search_spinner_dialog);
            final TextView titleText = ((TextView) dialog
                    .findViewById(R.id.searchDialogTitleText));
            final ImageView closeButton = (ImageView) dialog
                    .findViewById(R.id.searchDialogCloseBtn);
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.search_dialog_item, names);
            final ListView listView = ((ListView) dialog.findViewById(R.id.searchDialogListView));
            titleText.setText(getString(R.string.searchNewspaperDialogTitle));
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new NewspaperItemClickListener(this));
            final Button chooseButton = ((Button) dialog
                    .findViewById(R.id.searchDialogChooseBtn));
            chooseButton.setOnClickListener(new NewspaperChooseListener(this, adapter, listView,
                    dialog));
            closeButton.setOnClickListener(createDismissListener(dialog));
            dialog.show();
            listView.setItemChecked(selected, true);
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // All items are removed, so this page shows no menu entries. setHasOptionsMenu in
        // onCreateView makes this callback run.
        menu.clear();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.search_fragment, container, false);
        searchEditText = (EditText) root.findViewById(R.id.searchEditText);
        sectionButton = (Button) root.findViewById(R.id.searchSectionSpinner);
        newspaperButton = (Button) root.findViewById(R.id.searchNewspaperSpinner);
        searchButton = (Button) root.findViewById(R.id.searchButton);
        progressView = root.findViewById(R.id.searchProgress);
        // The keyboard's Search action runs search just like the search button.
        searchEditText.setOnEditorActionListener(new SearchEditorListener(this));
        searchButton.setOnClickListener(this);
        sectionButton.setOnClickListener(this);
        newspaperButton.setOnClickListener(this);
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-applied on each resume: the action bar is shown, home is enabled, the title is empty
        // and navigation mode is standard.
        getActivity().getActionBar().show();
        ((MainActivity) getActivity()).setHomeEnabled(true);
        ((MainActivity) getActivity()).setActionBarTitle("", true);
        ((MainActivity) getActivity()).getActionBar().setNavigationMode(
                ActionBar.NAVIGATION_MODE_STANDARD);
    }
}

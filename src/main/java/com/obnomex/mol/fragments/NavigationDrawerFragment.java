/*
 * Shows the navigation drawer menu, routes taps on its entries to MainActivity and highlights the
 * current section. onCreateView finds the five section buttons, stores them in menuButtons, hides
 * the bookmark, search and radar entries, and calls refreshMenuState. setUp, called with the
 * DrawerLayout, installs the shadow, the action-bar toggle and the drawer listener, and it must
 * run before a settings click or a configuration change, because both use the toggle it creates.
 * Each evThemeUpdated event, which onResume posts, reruns refreshMenuState. The fragment can only
 * attach to a MainActivity.
 */
package com.obnomex.mol.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obnomex.events.EventListener;
import com.obnomex.events.Events;
import com.obnomex.mol.MOLApp;
import com.obnomex.mol.MainActivity;
import com.obnomex.mol.MolBaseFragment;
import com.obnomex.mol.PageType;
import com.obnomex.mol.Tracker;
import com.newscope.epaper.waz.R;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends MolBaseFragment implements EventListener {
    /**
     * Read from preferences in onCreate. When it is false and no saved state was restored, setUp
     * opens the drawer.
     */
    boolean drawerLearned;
    ActionBarDrawerToggle drawerToggle;
    /**
     * Set when onCreate received a saved state bundle; it stops setUp from opening the drawer.
     */
    private boolean savedStateRestored;
    private Button kioskButton;
    private Button libraryButton;
    private Button merkButton;
    private Button searchButton;
    private Button radarButton;
    private Button loginButton;
    private TextView radarNotificationText;
    private int selectedIndex = 0;

    /**
     * Holds the five section buttons in menu order, filled in onCreateView. selectButton touches
     * every slot, so all five must be set before it runs.
     */
    private Button[] menuButtons = new Button[5];
    private MainActivity mainActivity;
    private Typeface regularTypeface;
    private Typeface boldTypeface;

    /**
     * Marks exactly the matching button as selected and bold, and resets all the others. Passing a
     * button that is not in the array deselects every button.
     */
    private void selectButton(Button v) {
        for (int i = 0; i < menuButtons.length; i++) {
            Button button = menuButtons[i];
            if(v==button) {
            	button.setSelected(true);
            	button.setTypeface(boldTypeface);
            } else {
            	button.setSelected(false);
            	button.setTypeface(regularTypeface);
            }
            // Requests a redraw so the new typeface and selected state appear.
            button.postInvalidate();
        }
    }

    private View drawerView;
    private DrawerLayout drawerLayout;

    public NavigationDrawerFragment() {
    }

    public final void setUp(int id, DrawerLayout drawerLayout) {
        // The drawer view is looked up in the activity's hierarchy, not in this fragment's own
        // view.
        drawerView = getActivity().findViewById(R.id.navigation_drawer);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new NavigationDrawerToggle(this, getActivity(), this.drawerLayout, R.drawable.ic_drawer,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // On a first run, the drawer opens to show it exists, unless the preference says the user
        // already knows it or state is being restored.
        if (!drawerLearned && !savedStateRestored) {
            this.drawerLayout.openDrawer(drawerView);
        }

        // RefreshDrawerRunnable runs later from the layout's message queue, after setUp returns.
        this.drawerLayout.post(new RefreshDrawerRunnable(this));

        // The toggle doubles as the drawer listener, so it receives the open and close events.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * A section button is highlighted, then its section is shown and menu navigation is finished.
     * Settings disables the drawer indicator instead of highlighting a button. The help, Impressum
     * and privacy ids open a menu page for the clicked id and send a tracking event. Any other id
     * is passed to the base class, and its result is returned.
     */
    @Override
    public final boolean handleViewClick(View v) {
        int id = v.getId();
        boolean handled = true;

        if (id == R.id.menuKioskBtn) {
            selectButton(kioskButton);
            ((MainActivity)getActivity()).showMainScreen();
            ((MainActivity)getActivity()).finishMenuNavigation();
        } else if (id == R.id.menuLibraryBtn) {
            selectButton(libraryButton);
            ((MainActivity)getActivity()).showLibrary();
            ((MainActivity)getActivity()).finishMenuNavigation();
        } else if (id == R.id.menuMerkBtn) {
            selectButton(merkButton);
            ((MainActivity)getActivity()).showBookmarks();
            ((MainActivity)getActivity()).finishMenuNavigation();
        } else if (id == R.id.menuSearchBtn) {
            selectButton(searchButton);
            ((MainActivity)getActivity()).showSearch();
            ((MainActivity)getActivity()).finishMenuNavigation();
        } else if (id == R.id.menuRadarBtn || id == R.id.menuRadarBtnContainer) {
            selectButton(radarButton);
            ((MainActivity)getActivity()).showRadar();
            ((MainActivity)getActivity()).finishMenuNavigation();
        } else if (id == R.id.menuSettingsBtn) {
            // This needs drawerToggle, which is null until setUp runs.
            drawerToggle.setDrawerIndicatorEnabled(false);
            ((MainActivity)getActivity()).showSettings();
            ((MainActivity)getActivity()).finishMenuNavigation();
        } else if (id == R.id.menuHelpBtn) {
            ((MainActivity)getActivity()).openMenuPage(id);
            Tracker.trackEvent(getActivity(), "Einstellungsmenu\u0308 / Hilfe & Kontakt", null, 0L);
        } else if (id == R.id.menuImpressumBtn) {
            ((MainActivity)getActivity()).openMenuPage(id);
            Tracker.trackEvent(getActivity(), "Einstellungsmenu\u0308 / Impressum", null, 0L);
        } else if (id == R.id.menuPrivacyBtn) {
            ((MainActivity)getActivity()).openMenuPage(id);
            Tracker.trackEvent(getActivity(), "Einstellungsmenu\u0308 / Datenschutz", null, 0L);
        } else {
            handled = super.handleViewClick(v);
        }

        return handled;
    }

    /**
     * evThemeUpdated refreshes the menu whenever the fragment is added. An event counts as handled
     * only while the fragment is added, resumed and visible; otherwise false is returned.
     */
    @Override
    public final boolean onEvent(String name, Object source) {
        boolean handled = false;

        if (isAdded()) {
            if (name.equals("evThemeUpdated")) {
                refreshMenuState();
            }

            if (isResumed() && isVisible()) {
                handled = true;

            } else {
                handled = false;
            }
        }

        return handled;
    }

    @Override
    public final int getPageType() {
        return PageType.NAVIGATION_DRAWER;
    }

    /**
     * The page type must be at least 1 and within PageTypeSwitchMap.values, because it is used
     * minus one as an index. For example, a page type of 1 reads values[0], and a mapped value of
     * 2 highlights the library button.
     */
    public final void refreshMenuState() {
        MolBaseFragment currentFragment = ((MainActivity)getActivity()).getCurrentFragment();
        if (currentFragment != null) {
            // page types are mapped to the menu positions 1..5
            switch (PageTypeSwitchMap.values[currentFragment.getPageType() - 1]) {
                case 1:
                    selectButton(kioskButton);
                    break;

                case 2:
                    selectButton(libraryButton);
                    break;

                case 3:
                    selectButton(merkButton);
                    break;

                case 4:
                    selectButton(searchButton);
                    break;

                case 5:
                    selectButton(radarButton);
                    break;

                default:
                    break;
            }
        }

        // The login entry shows the logout text and icon when downloaded issues exist, and the
        // login text and icon otherwise.
        if (MOLApp.getInstance().hasDownloadedIssues()) {
            loginButton.setText(R.string.menuLogout);
            loginButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_logout, 0, 0, 0);
        } else {
            loginButton.setText(R.string.menuLogin);
            loginButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_login, 0, 0, 0);
        }

        MOLApp.getInstance().isRestrictedMode();
    }

    public final boolean isDrawerOpen() {
        // This is false before setUp, since drawerLayout is still null then.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    public final void closeDrawer() {
        // drawerLayout is null until setUp, so this must not be called earlier.
        drawerLayout.closeDrawers();
    }

    public final DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public final ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host is kept typed as MainActivity, and any other host fails attachment with a
            // clearer message.
            mainActivity = (MainActivity) activity;

        } catch (ClassCastException ex) {
            throw new ClassCastException("May only be attached to MainActivity!");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // drawerToggle is null until setUp runs.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = MOLApp.getPreferences();

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer.
        drawerLearned = prefs.getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            // Only the bundle's presence matters; nothing is read from it.
            savedStateRestored = true;
        }

        selectedIndex = 0;

        // Only setUp assigns drawerLayout, so this field is still null on a newly created
        // instance.
        if (this.drawerLayout != null) {
            this.drawerLayout.closeDrawer(this.drawerView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.drawer_menu_fragment, container, false);
        boldTypeface = Typeface.DEFAULT_BOLD;
        regularTypeface = Typeface.DEFAULT;

        kioskButton = (Button) rootView.findViewById(R.id.menuKioskBtn);
        menuButtons[0] = kioskButton;
        libraryButton = (Button) rootView.findViewById(R.id.menuLibraryBtn);
        menuButtons[1] = libraryButton;
        merkButton = (Button) rootView.findViewById(R.id.menuMerkBtn);
        menuButtons[2] = merkButton;
        MOLApp.getInstance().isRestrictedMode();
        // Bookmarks, search and the radar container are hidden regardless of any mode. Their
        // buttons stay in menuButtons, so selectButton still updates them.
        merkButton.setVisibility(View.GONE);
        searchButton = (Button) rootView.findViewById(R.id.menuSearchBtn);
        menuButtons[3] = searchButton;
        MOLApp.getInstance().isRestrictedMode();
        searchButton.setVisibility(View.GONE);
        radarButton = (Button) rootView.findViewById(R.id.menuRadarBtn);
        MOLApp.getInstance().isRestrictedMode();
        rootView.findViewById(R.id.menuRadarBtnContainer).setVisibility(View.GONE);
        radarNotificationText = (TextView) rootView.findViewById(R.id.menuRadarNotificationText);
        menuButtons[4] = radarButton;
        loginButton = (Button) rootView.findViewById(R.id.menuLoginBtn);

        // This must run after all five slots and loginButton are assigned, because selectButton
        // and the login update would fail on a null view.
        refreshMenuState();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference taken in onAttach.
        mainActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts evThemeUpdated, which onEvent answers by refreshing the menu, so the
        // highlight is synced again on each resume.
        Events.post("evThemeUpdated", this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}

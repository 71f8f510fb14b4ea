/*
 * Single activity hosting the app's pages. Pages replace each other in the content frame as roots,
 * dialogs sit on the back stack under one tag, and the drawer panel opens both. onCreate prepares
 * the article features and posts initApp; its onResult syncs bookmarks and themes and may start
 * the auto download. Back, the home button and the back stack listener share the drawer state, the
 * choosingIssue flag and the current page. Drawer refreshes are posted to the handler so they run
 * after the pending fragment changes.
 */
package com.obnomex.mol;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

import com.obnomex.mol.fragments.BuyAboDialogFragment;
import com.obnomex.mol.fragments.ChooseMainIssueFragment;
import com.obnomex.mol.fragments.InfoDialogFragment;
import com.obnomex.mol.fragments.KioskFragment;
import com.obnomex.mol.fragments.LibraryFragment;
import com.obnomex.mol.fragments.LoginDialogFragment;
import com.obnomex.mol.fragments.MerkFragment;
import com.obnomex.mol.fragments.NavigationDrawerFragment;
import com.obnomex.mol.fragments.RadarFragment;
import com.obnomex.mol.fragments.RadarNewThemeDialog;
import com.obnomex.mol.fragments.SearchFragment;
import com.obnomex.mol.fragments.SearchResultFragment;
import com.obnomex.mol.fragments.SettingsFragment;
import com.obnomex.mol.xmlfeatures.Article;
import com.obnomex.mol.xmlfeatures.ArticleManager;
import com.obnomex.mol.xmlfeatures.BookmarkManager;
import com.obnomex.mol.xmlfeatures.IssueListCache;
import com.obnomex.mol.xmlfeatures.MerkzettelManager;
import com.obnomex.mol.xmlfeatures.ThemeManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AutoDownloadService;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.paylib.PurchaseActivator;
import com.newscope.epaper.waz.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Launcher and host of all screens: the screens replace each other in the content frame, dialogs
 * are put on the back stack, and the navigation drawer (panel) opens them.
 */
public class MainActivity extends MOLActivity implements PurchaseActivator, FragmentManager.OnBackStackChangedListener {

	/**
	 * Tag of the dialogs shown on the back stack; back closes them first.
	 */
	private static final String DIALOG_TAG = "dialog";

	/**
	 * Drawer fragment taken from the layout in onCreate; the drawer and action bar helpers all go
	 * through it, so none of them may run before onCreate has set it.
	 */
	NavigationDrawerFragment panel;

	/**
	 * Made with the activity on the main thread; runnables posted here run only after the current
	 * callback, such as onCreate or a back stack change, has returned.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set while the newspaper choice opened from the settings is shown.
	 */
	private boolean choosingIssue = false;

	/**
	 * Set once the latest issues have been handed to the auto download.
	 */
	private boolean autoDownloadRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		App.getInstance().initializeServices();

		// The article features keep their files in the app's files directory. They are made
		// before initApp, which calls onResult at once when it reuses a state.
		File dir = getFilesDir();
		ArticleManager.init(dir);
		ThemeManager.init(dir);
		MerkzettelManager.init();
		MOLApp.getInstance().setXmlFeatures(IssueListCache.open(new File(dir, ".issuelist")));
		BookmarkManager.initialize(this);
		BookmarkManager.getInstance().loadAll(null);

		// Posted: a reused state is announced at once (evAppInitDone), and the newspaper choice
		// only listens from its onResume on.
		handler.post(new Runnable() {
			@Override
			public void run() {
				App.getInstance().initApp(MainActivity.this);
			}
		});

		// The posted initApp cannot run before onCreate returns, so panel is already set when
		// initApp and its onResult run.
		panel = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
		panel.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.mainDrawerLayout));
		getFragmentManager().addOnBackStackChangedListener(this);

		// Only a fresh start shows the newspaper choice; after a recreation the fragment manager
		// restores the page that was shown.
		if (savedInstanceState == null) {
			showPage(new ChooseMainIssueFragment());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Synced after the restored state is applied, so the drawer indicator matches whether the
		// drawer is open.
		panel.getDrawerToggle().syncState();
	}

	/**
	 * The crash reporter is registered when the settings name its app id.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		App.getInstance().checkForUpdates(this);
	}

	/**
	 * Init done: the bookmarks and the radar's themes are synced with the server, then the launch
	 * is counted and the kiosk scrolled to its cover.
	 */
	@Override
	public void onResult(InitResult state) {
		BookmarkManager.getInstance().checkPendingItems();
		ThemeManager.getInstance().refreshThemes();
		// isResumed is evaluated now, when onResult runs, not when the posted runnable executes.
		handler.post(new RefreshRunnable(this, isResumed()));
		// With the auto download on, the first online init asks for the latest issue of each paper.
		if (!autoDownloadRequested && MOLApp.isAutoDownloadPdfs() && state.getStatus() == 1 && !state.isOffline()) {
			autoDownloadRequested = true;
			// One request for each product group of the places data, by the group's id.
			for (ProductGroup group : state.getPlacesJson().getGroups()) {
				AutoDownloadService.requestLatestPdf(this, group.getId());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			MolBaseFragment f = getCurrentFragment();
			// The home button toggles the drawer unless the page locks it; otherwise it goes up.
			if ((f == null || !f.isDrawerLocked()) && panel.getDrawerToggle().onOptionsItemSelected(item)) {
				return true;
			}
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back is handled in this order: an open drawer closes first, then an open dialog, then
		// the page may consume back, and only then navigateBack runs.
		if (panel.isDrawerOpen()) {
			panel.closeDrawer();
			return;
		}
		// an open dialog is closed before the page may handle back
		if (getFragmentManager().findFragmentByTag(DIALOG_TAG) != null) {
			navigateBack();
			return;
		}
		MolBaseFragment f = getCurrentFragment();
		// shouldInterceptBack returning true means the page handled back itself, so nothing more
		// happens.
		if (f != null && f.shouldInterceptBack()) {
			return;
		}
		navigateBack();
	}

	/**
	 * Pops the back stack; without one, leaves the app from the kiosk or the newspaper choice and
	 * goes to the kiosk from any other page.
	 */
	public final void navigateBack() {
		FragmentManager fm = getFragmentManager();
		// Example: a dialog from showDialog makes the count 1, so back pops it. With a count of 0
		// on the library page, back shows the kiosk, and a second back there finishes.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else {
			MolBaseFragment f = getCurrentFragment();
			if (f == null || f.getPageType() == PageType.KIOSK || f.getPageType() == PageType.CHOOSE_MAIN_ISSUE) {
				finish();
			} else {
				showMainScreen();
			}
		}
	}

	@Override
	public void onBackStackChanged() {
		// Leaving the newspaper choice opened from the settings unlocks the drawer again.
		if (choosingIssue && !(getCurrentFragment() instanceof ChooseMainIssueFragment)) {
			choosingIssue = false;
			setDrawerLocked(false);
		}
		handler.post(new PanelRefreshRunnable(this));
	}

	/**
	 * The page shown in the content frame, or null.
	 */
	public final MolBaseFragment getCurrentFragment() {
		Fragment f = getFragmentManager().findFragmentById(R.id.mainContentFrame);
		// A fragment of another type in the content frame is reported as null, so callers treat it
		// like an empty frame.
		return f instanceof MolBaseFragment ? (MolBaseFragment) f : null;
	}

	/**
	 * Target of the android:onClick attributes of the layouts: the login button of the drawer is
	 * handled here, other views go to the drawer, then to the current page.
	 */
	public void onViewClick(View v) {
		if (v.getId() == R.id.menuLoginBtn) {
			finishMenuNavigation();
			if (!DeviceSettings.isNetworkAvailable()) {
				showNoInternetDialog();
			} else {
				// When MOLApp.getFirstItem returns an item, the button logs it out; when it
				// returns null, the login dialog opens.
				AboCheckable abo = MOLApp.getFirstItem();
				if (abo != null) {
					abo.logout();
				} else {
					showLogin();
				}
			}
		} else if (!panel.handleViewClick(v)) {
			MolBaseFragment f = getCurrentFragment();
			if (f != null) {
				f.handleViewClick(v);
			}
		}
	}

	/**
	 * Replaces the current page; picking the page already shown selects it again instead.
	 */
	private void showPage(MolBaseFragment page) {
		MolBaseFragment current = getCurrentFragment();
		// A page of the class already shown is only re-selected and the back stack is left alone.
		// SearchResultFragment is the exception and always replaces, since each one carries its
		// own article list.
		if (current != null && current.getClass() == page.getClass() && !(page instanceof SearchResultFragment)) {
			current.onPageSelected();
			return;
		}
		// Turns home and the drawer indicator back on, which the previous page may have turned
		// off.
		setNavigationEnabled(true);
		// pages are roots: what is on the back stack (dialogs, the newspaper choice) goes first
		FragmentManager fm = getFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so open dialogs and a
			// chooser from openIssueChooser are removed before the new root page goes in.
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		// commitAllowingStateLoss lets the page change also after the state was saved; such a
		// change can then be lost on a restore.
		fm.beginTransaction().replace(R.id.mainContentFrame, page).commitAllowingStateLoss();
		handler.post(new PanelRefreshRunnable(this));
	}

	private void showDialog(DialogFragment dialog) {
		// Every dialog shares DIALOG_TAG and has its own back stack entry, which is how
		// onBackPressed finds it and a pop closes it.
		dialog.show(getFragmentManager().beginTransaction().addToBackStack(null), DIALOG_TAG);
	}

	/**
	 * The kiosk, the app's home page.
	 */
	public final void showMainScreen() {
		showPage(new KioskFragment());
	}

	public final void showLibrary() {
		showPage(new LibraryFragment());
	}

	public final void showBookmarks() {
		showPage(new MerkFragment());
	}

	public final void showSearch() {
		showPage(new SearchFragment());
	}

	public final void showRadar() {
		showPage(new RadarFragment());
	}

	public final void showSettings() {
		showPage(new SettingsFragment());
	}

	/**
	 * Lists articles found by the radar (type 1) or the search (type 2).
	 */
	public final void showArticles(List<Article> articles, int type) {
		SearchResultFragment page = new SearchResultFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("articles_bundle", new ArrayList<Article>(articles));
		args.putInt("articles_bundle_type", type);
		page.setArguments(args);
		showPage(page);
	}

	/**
	 * The newspaper choice on top of the current page, with its list shown at once.
	 */
	public final void openIssueChooser() {
		ChooseMainIssueFragment chooser = new ChooseMainIssueFragment();
		// Unlike showPage, the chooser goes on the back stack, so back returns to the previous
		// page. executePendingTransactions attaches it at once, so setupIssueList runs on an
		// attached fragment.
		getFragmentManager().beginTransaction().replace(R.id.mainContentFrame, chooser).addToBackStack(null).commit();
		getFragmentManager().executePendingTransactions();
		chooser.setupIssueList();
	}

	public final void setChoosingIssue(boolean choosing) {
		choosingIssue = choosing;
	}

	public final void showNewTheme() {
		showDialog(new RadarNewThemeDialog());
	}

	public final void showLogin() {
		showDialog(new LoginDialogFragment());
	}

	/**
	 * The purchase offers for the issue.
	 */
	public final void buyIssue(Issue issue) {
		BuyAboDialogFragment dialog = new BuyAboDialogFragment();
		Bundle args = new Bundle();
		args.putInt("pdfDocumentId", issue.getIssueId());
		dialog.setArguments(args);
		showDialog(dialog);
	}

	/**
	 * Opens help, imprint or privacy (the drawer's menu button ids) in the info dialog.
	 */
	public final void openMenuPage(int menuButtonId) {
		InfoDialogFragment dialog = new InfoDialogFragment();
		dialog.setSelectedTab(menuButtonId);
		showDialog(dialog);
	}

	public final void finishMenuNavigation() {
		panel.closeDrawer();
	}

	/**
	 * The app status changed: the drawer is refreshed.
	 */
	public final void refreshContent() {
		handler.post(new PanelRefreshRunnable(this));
	}

	/**
	 * After login or logout: the drawer and the current page show the new state.
	 */
	public final void updateLoginState(boolean loggedIn) {
		// refreshContent only queues the drawer refresh, while the page is re-selected at once.
		refreshContent();
		MolBaseFragment f = getCurrentFragment();
		if (f != null) {
			f.onPageSelected();
		}
	}

	public final void startTracking() {
		// Switches tracking on for this process only; persist is false, so the answer is not
		// stored.
		Tracker.setTrackingConsent(this, true, false);
	}

	/**
	 * Asks for the tracking consent; the privacy button opens the privacy page.
	 */
	public final void showOptInDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.trackingOptInTitle);
		builder.setMessage(R.string.trackingOptInMsg);
		builder.setPositiveButton(R.string.trackingOptInAccept, new PrivacyAcceptListener(this));
		builder.setNegativeButton(R.string.trackingOptInDecline, new PrivacyDeclineListener(this));
		builder.setNeutralButton(R.string.trackingOptInMore, new PrivacyMenuClickListener(this));
		// Not cancelable, so the dialog closes only through one of its three buttons.
		builder.setCancelable(false);
		builder.create().show();
	}

	/**
	 * Sets the title; a top level page shows the drawer indicator, others the up arrow.
	 */
	public final void setActionBarTitle(String title, boolean topLevel) {
		getActionBar().setTitle(title);
		setDrawerIndicatorEnabled(topLevel);
	}

	public final void setDrawerIndicatorEnabled(boolean enabled) {
		panel.getDrawerToggle().setDrawerIndicatorEnabled(enabled);
	}

	public final void setDrawerLocked(boolean locked) {
		// Locked keeps the drawer closed and stops it from opening by swipe; unlocked restores the
		// normal behaviour.
		panel.getDrawerLayout().setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * Shows or hides the home button of the action bar.
	 */
	public final void setHomeEnabled(boolean enabled) {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(enabled);
		actionBar.setHomeButtonEnabled(enabled);
	}

	/**
	 * Turns the navigation of the action bar (home button and drawer indicator) on or off. The
	 * drawer is not locked: locking would close the drawer that opens by itself at the start.
	 */
	public final void setNavigationEnabled(boolean enabled) {
		setHomeEnabled(enabled);
		setDrawerIndicatorEnabled(enabled);
	}
}

/*
 * Runs the kiosk screen: a cover flow of issues, a page indicator, and an info panel with title,
 * date, price, buy and login buttons. reloadData builds a KioskCoverAdapter from the app's kiosk
 * issues when no adapter is set or the app state version changed. updateInfo redraws the info
 * panel from the selected issue. App events, resume and cover selection lead into these two
 * methods. The buy button mirrors a cover click: open a downloaded issue, start a download or buy
 * it, with changed merged issues routed through dispatchAction and finished in onDone.
 */
package com.obnomex.mol.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obnomex.events.EventListener;
import com.obnomex.events.Events;
import com.obnomex.mol.MOLActivity;
import com.obnomex.mol.MOLApp;
import com.obnomex.mol.MainActivity;
import com.obnomex.mol.MolBaseFragment;
import com.obnomex.mol.PageType;
import com.obnomex.mol.Tracker;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.MergedIssue;
import com.obnomex.p4p.billing.Product;
import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.paylib.PurchaseItem;
import com.obnomex.uilib.MOLQueCoverFlow;
import com.obnomex.util.download.DownloadItem;
import com.obnomex.util.gui.PageIndicator;
import com.obnomex.util.gui.PageIndicatorAdapter;
import com.newscope.epaper.waz.R;

import java.util.Date;
import java.util.List;

public final class KioskFragment extends MolBaseFragment implements View.OnClickListener, EventListener, PageIndicatorAdapter {

    /**
     * Called by KioskCoverAdapter.onCoversShown, which has nothing to do.
     */
    public static void doNothing() {
    }

    protected TextView titleText;
    protected TextView dateText;
    protected TextView priceText;
    protected Button buyButton;
    protected Button loginButton;
    protected MOLQueCoverFlow coverFlow;
    protected PageIndicator timeMachineHelper;
    protected ViewGroup timeMachineContainer;

    protected KioskCoverAdapter adapter;

    /**
     * App state version the current adapter was built for; 0 until the first build.
     */
    private long lastInitId = 0;

    /**
     * Does nothing while the app has no state; any exception in the rebuild or refresh is
     * swallowed.
     */
    private void reloadData() {
        if (App.get().getState() != null) {
            try {
                titleText.setText("");
                dateText.setText("");
                // Rebuilds only on first use or after the version moved, e.g. stored 5 and app now
                // at 6; otherwise the existing adapter and selection are kept.
                if (coverFlow.getAdapter() == null || (lastInitId != App.get().getStateVersion())) {
                    lastInitId = App.get().getStateVersion();
                    List<Issue> items;
                    items = MOLApp.getInstance().getKioskIssues();
                    adapter = new KioskCoverAdapter(this, items);
                    // The indicator is sized from the new adapter's cover count, so it is rebuilt
                    // together with the adapter.
                    timeMachineHelper = new PageIndicator(timeMachineContainer, this, adapter.getCoverCount(), false);
                    coverFlow.setAdapter(adapter);
                    System.gc();
                }

                updateInfo();
                // Queues a second info refresh on the login button, so it runs after the current
                // UI work.
                scheduleRefresh();
            } catch (Throwable t) {
            }
        }
    }

    private void scheduleRefresh() {
        if (loginButton != null) loginButton.post(new UpdateInfoRunnable(this));
    }

    @Override
    public final void onPageSelected(final int position) {
        adapter.selectPage(position);
    }

    @Override
    protected final void handleAction(final Issue i, final Object state) {
        ((MainActivity) getActivity()).showIssue(i, 0, false);
    }

    @Override
    public final boolean onEvent(final String event, final Object param) {
        // Events are ignored while the fragment is not added; true is returned only when it is
        // also resumed and visible.
        if (isAdded()) {
            if (event.equals("evAppInitDone")) {
                reloadData();
                if (adapter != null) {
                    // After init the cover flow goes back to the first cover.
                    adapter.scrollTo(0);
                    adapter.reload();
                }
            } else if (event.equals("evSinglePurchaseItemsDataLoaded") || event.equals("evDocAccessUpdated")) {
                // adapter is null after onDestroyView, and updateInfo needs it.
                if (adapter != null) updateInfo();
            }
            if (isResumed() && isVisible()) return true;
        }
        return false;
    }

    @Override
    protected final void onDone(final Issue i, final Object state) {
        // Expects i to be a MergedIssue and state its DownloadItem, as passed by the
        // dispatchAction calls here and in KioskCoverAdapter; the change is recorded and saved,
        // the old download reset, and the issue downloaded again.
        App.get().getArchive().addTransaction(i, true);
        App.get().getArchive().save();
        ((DownloadItem) state).reset();
        ((MergedIssue) i).resetChanges();
        if (App.get().downloadIssue(i)) coverFlow.post(new CoverRefreshRunnable(this));
    }

    @Override
    public final int getPageType() {
        return PageType.KIOSK;
    }

    @Override
    public final void onPageSelected() {
        scheduleRefresh();

    }

    public final void scrollToSelectedCover() {
        if (adapter != null) adapter.scrollTo(adapter.getSelectedIndex()); // reset on current
    }

    /**
     * Requires adapter to be set; callers check it or catch the exception.
     */
    public final void updateInfo()
    {
        final Issue issue = adapter.getSelectedIssue();
        // With no selection or no issues, the texts are cleared and price, buy and login are
        // hidden.
        if ((issue == null) || (adapter.getItems() == null) || adapter.getItems().isEmpty()) {
            dateText.setText("");
            titleText.setText("");
            priceText.setVisibility(View.INVISIBLE);
            buyButton.setVisibility(View.INVISIBLE);
            loginButton.setVisibility(View.INVISIBLE);
            return;
        }
        final Date issueDate = issue.getReleaseDate();
        dateText.setText(weekdayDateFormat.format(issueDate));
        final MOLApp app = MOLApp.getInstance();
        final ProductGroup mainGroup = app.getMainIssue();
        final ProductGroup supplementGroup = app.getSupplementGroup();
        String title;
        // Only the case where both groups are null yields an empty title; without a supplement
        // group only the main title is shown.
        if (mainGroup == null && supplementGroup == null) title = "";
        else {
            // Title example: main group A with a shown supplement group B that has a document on
            // this release date gives A + B.
            title = mainGroup.getName();
            // append the supplement's title when it has an issue for this date
            if (issue != null && supplementGroup != null && !app.isGroupHidden(supplementGroup) && supplementGroup.documentByDate(issue.getReleaseDate()) != null) {
                title = title + " + " + supplementGroup.getName();
            }
        }
        titleText.setText(title);

        // Issues the storage accepts get an open or download button and no price; others get the
        // purchase item's price, hidden when there is none, and a buy button.
        if (App.get().getStorage().accepts(issue)) {
            // state 3: downloaded, ready to open
            if (App.createDownload(issue).getState() == 3) {
                buyButton.setText(R.string.kioskOpenButton);
            } else buyButton.setText(R.string.kioskDownloadButton);
            buyButton.setVisibility(View.VISIBLE);
            priceText.setVisibility(View.GONE);
        } else {
            // show price
            final Product product = issue.findMatchingProduct();
            final PurchaseItem purchaseHandler = MOLApp.getInstance().getPurchaseItem(product);
            if (purchaseHandler == null) priceText.setVisibility(View.GONE);
            else {
                priceText.setText(purchaseHandler.getPrice());
                priceText.setVisibility(View.VISIBLE);
            }

            buyButton.setText(R.string.kioskBuyButton);
            buyButton.setVisibility(View.VISIBLE);
        }

        // The login button shows only when no issue is downloaded and the first issue in the list
        // has no group license for its catalog and release date.
        if (!MOLApp.hasDownloadedIssues()) {
            MOLApp.getInstance().updateLoginState();
            if (!App.get().getStorage().hasGroupLicense(adapter.getItems().get(0).getCatalog(), adapter.getItems().get(0).getReleaseDate())) {
                loginButton.setVisibility(View.VISIBLE);
                return;
            }
        }
        loginButton.setVisibility(View.GONE);
    }

    @Override
    public final View createIndicatorView() {
        return LayoutInflater.from(getActivity()).inflate(R.layout.timemachine_item, null);
    }

    @Override
    public final void onClick(final View v) {
        if (v == buyButton) {
            final Issue issue = adapter.getSelectedIssue();
            if (App.get().getStorage().accepts(issue)) {
                final DownloadItem download = App.createDownload(issue);
                if (download.getState() == 3) {
                    // open issue
                    if (issue instanceof MergedIssue && ((MergedIssue) issue).isChanged()) {
                        dispatchAction((MergedIssue) issue, download);
                    } else ((MainActivity) getActivity()).showIssue(issue, 0, false);
                } else {
                    // download issue
                    if (App.get().downloadIssue(issue)) coverFlow.post(new CoverSelectRunnable(this));
                }
            } else {
                // buy issue
                ((MainActivity) getActivity()).buyIssue(issue);
            }
        } else if (v == loginButton) {
            // Without a network only a dialog is shown; the activity comes from App and may be
            // null.
            if (!DeviceSettings.isNetworkAvailable()) {
                final MOLActivity activity = (MOLActivity) App.get().getActivity();
                if (activity != null) activity.showNoInternetDialog();
            } else {
                // With downloaded issues the button logs out the first item; otherwise it opens
                // the login and tracks the event.
                if (MOLApp.hasDownloadedIssues()) MOLApp.getFirstItem().logout();
                else {
                    ((MainActivity) getActivity()).showLogin();
                    Tracker.trackEvent(getActivity(), "Anmelden", null, 0);
                }
            }
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.kiosk_fragment, container, false);
        buyButton = (Button) v.findViewById(R.id.kioskBuyBtn);
        buyButton.setOnClickListener(this);
        loginButton = (Button) v.findViewById(R.id.kioskLoginBtn);
        loginButton.setOnClickListener(this);
        titleText = (TextView) v.findViewById(R.id.kioskInfoTitleText);
        dateText = (TextView) v.findViewById(R.id.kioskInfoDateText);
        priceText = (TextView) v.findViewById(R.id.kioskInfoPriceText);
        coverFlow = (MOLQueCoverFlow) v.findViewById(R.id.kioskCoverFlow);
        timeMachineContainer = (ViewGroup) v.findViewById(R.id.kioskTimemachineContainer);
        // Only views are bound here; the adapter and indicator are created later in reloadData.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Drops the adapter so the event handlers skip info updates until reloadData builds a new
        // one.
        adapter = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Posts the three events that onEvent reacts to, then also reloads directly.
        Events.post("evAppInitDone", this);
        Events.post("evDocAccessUpdated", this);
        Events.post("evSinglePurchaseItemsDataLoaded", this);
        this.getActivity().getActionBar().show();
        ((MainActivity) getActivity()).setNavigationEnabled(true);
        ((MainActivity) getActivity()).getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).setActionBarTitle(dateFormat.format(new Date()), true);
        reloadData();
        // tracking
        if (!Tracker.isInitialized()) {
            if (Tracker.isGa2Enabled()) ((MainActivity) getActivity()).startTracking();
            else
                ((MainActivity) getActivity()).showOptInDialog();
        }
    }
}

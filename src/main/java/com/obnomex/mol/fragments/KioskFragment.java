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
import com.obnomex.mol.PageTypes;
import com.obnomex.mol.Tracker;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.MergedIssue;
import com.obnomex.p4p.billing.Product;
import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.paylib.PurchaseHandler;
import com.obnomex.uilib.MOLQueCoverFlow;
import com.obnomex.util.download.DownloadItem;
import com.obnomex.util.gui.PageIndicator;
import com.obnomex.util.gui.PageIndicatorAdapter;
import com.newscope.epaper.waz.R;

import java.util.Date;
import java.util.List;

public final class KioskFragment extends MolBaseFragment implements View.OnClickListener, EventListener, PageIndicatorAdapter {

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
     * Init id of the data the adapter was built from; a differing id forces a rebuild.
     */
    private long lastInitId = 0;

    private void reloadData() {
        if (App.get().getAppData() != null) {
            try {
                titleText.setText("");
                dateText.setText("");
                // Rebuilds adapter and page indicator only on first load or after app data was
                // reinitialised.
                if (coverFlow.getAdapter() == null || (lastInitId != App.get().getInitId())) {
                    lastInitId = App.get().getInitId();
                    List<Issue> items;
                    items = MOLApp.getInstance().getKioskIssues();
                    adapter = new KioskCoverAdapter(this, items);
                    timeMachineHelper = new PageIndicator(timeMachineContainer, this, adapter.getCoverCount(), false);
                    coverFlow.setAdapter(adapter);
                    // Hints collection after dropping the old adapter and its cover bitmaps.
                    System.gc();
                }

                updateInfo();
                // Posts one more info update so it runs after the cover flow has laid out its new
                // adapter.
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
        if (isAdded()) {
            if (event.equals("evAppInitDone")) {
                reloadData();
                // After a reinit the selection jumps back to the first cover.
                adapter.scrollTo(0);
                adapter.reload();
            } else if (event.equals("evSinglePurchaseItemsDataLoaded") || event.equals("evDocAccessUpdated")) {
                // Guarded because these events can arrive after onDestroyView cleared the adapter.
                if (adapter != null) updateInfo();
            }
            // Consumes the event only while this fragment is on screen; otherwise other listeners
            // still get it.
            if (isResumed() && isVisible()) return true;
        }
        return false;
    }

    @Override
    protected final void onDone(final Issue i, final Object state) {
        App.get().getIssueStore().update(i);
        ((DownloadItem) state).clear();
        ((MergedIssue) i).resetChanges();
        // When the download starts, reselect the current cover so its progress overlay appears.
        if (App.get().startDownload(i)) coverFlow.post(new CoverRefreshRunnable(this));
    }

    @Override
    public final int getPageType() {
        return PageTypes.KIOSK;
    }

    @Override
    public final void onPageShown() {
        scheduleRefresh();

    }

    public final void scrollToSelectedCover() {
        adapter.scrollTo(adapter.getSelectedIndex()); // reset on current
    }

    public final void updateInfo()
    {
        final Issue issue = adapter.getSelectedIssue();
        // With no selection or no issues, all info views are cleared and the action buttons
        // hidden.
        if ((issue == null) || (adapter.getItems() == null) || adapter.getItems().isEmpty()) {
            dateText.setText("");
            titleText.setText("");
            priceText.setVisibility(4);
            buyButton.setVisibility(4);
            loginButton.setVisibility(4);
            return;
        }
        final Date issueDate = issue.getDate();
        dateText.setText(weekdayDateFormat.format(issueDate));
        final MOLApp app = MOLApp.getInstance();
        final ProductGroup mainGroup = app.getMainGroup();
        final ProductGroup supplementGroup = app.getSupplementGroup();
        String title;
        // Only the case where both groups are null yields an empty title; one null group still
        // reaches the calls below.
        if (mainGroup == null && supplementGroup == null) title = "";
        else {
            title = mainGroup.getTitle();
            // append the supplement's title when it has an issue for this date
            if (issue != null && !app.isGroupHidden(supplementGroup) && supplementGroup.getIssueForDate(issue.getDate()) != null) {
                title = title + " + " + supplementGroup.getTitle();
            }
        }
        titleText.setText(title);

        if (App.get().getAccessManager().hasAccess(issue)) {
            // state 3: downloaded, ready to open
            if (App.get().getDownloadItem(issue).getState() == 3) {
                buyButton.setText(R.string.kioskOpenButton);
            } else buyButton.setText(R.string.kioskDownloadButton);
            priceText.setVisibility(View.GONE);
        } else {
            // show price
            final Product product = issue.getProduct();
            final PurchaseHandler purchaseHandler = MOLApp.getInstance().getPurchaseHandler(product);
            // Without a purchase handler for the product, no price is shown.
            if (purchaseHandler == null) priceText.setVisibility(View.GONE);
            else {
                priceText.setText(purchaseHandler.getPrice());
                priceText.setVisibility(View.VISIBLE);
            }

            buyButton.setText(R.string.kioskBuyButton);
            buyButton.setVisibility(View.VISIBLE);
        }

        if (!MOLApp.getInstance().isLoggedIn()) {
            MOLApp.getInstance().updateLoginState();
            // The login button depends on access to the first issue in the list, not the selected
            // one.
            if (!App.get().getAccessManager().hasAccessFor(adapter.getItems().get(0).getGroupId(), adapter.getItems().get(0).getDate())) {
                loginButton.setVisibility(View.VISIBLE);
                return;
            }
        }
        loginButton.setVisibility(View.GONE);
    }

    @Override
    public final View createIndicatorView() {
        // One indicator view per cover, inflated without parent so the PageIndicator attaches it.
        return LayoutInflater.from(getActivity()).inflate(R.layout.timemachine_item, null);
    }

    @Override
    public final void onClick(final View v) {
        if (v == buyButton) {
            final Issue issue = adapter.getSelectedIssue();
            if (App.get().getAccessManager().hasAccess(issue)) {
                final DownloadItem download = App.get().getDownloadItem(issue);
                if (download.getState() == 3) {
                    // open issue
                    if (issue instanceof MergedIssue && ((MergedIssue) issue).hasChanges()) {
                        dispatchAction((MergedIssue) issue, download);
                    } else ((MainActivity) getActivity()).showIssue(issue, 0, false);
                } else {
                    // download issue
                    if (App.get().startDownload(issue)) coverFlow.post(new CoverSelectRunnable(this));
                }
            } else {
                // buy issue
                ((MainActivity) getActivity()).buyIssue(issue);
            }
        } else if (v == loginButton) {
            // Login and logout need a network; offline, the current activity shows a dialog if one
            // exists.
            if (!DeviceSettings.isOnline()) {
                final MOLActivity activity = (MOLActivity) App.get().getCurrentActivity();
                if (activity != null) activity.showNoInternetDialog();
            } else {
                if (MOLApp.getInstance().isLoggedIn()) MOLApp.getInstance().getAccountManager().logout();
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
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Cleared with the views; event handling and runnables that read it can then see null.
        adapter = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Replays the three events to itself so the screen reflects state that changed while
        // paused.
        Events.post("evAppInitDone", this);
        Events.post("evDocAccessUpdated", this);
        Events.post("evSinglePurchaseItemsDataLoaded", this);
        this.getActivity().getActionBar().show();
        ((MainActivity) getActivity()).setActionBarEnabled(true);
        ((MainActivity) getActivity()).getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).setActionBarTitle(dateFormat.format(new Date()), true);
        reloadData();
        // tracking
        if (!Tracker.isInitialized()) {
            if (MOLApp.getInstance().isTrackingAccepted()) ((MainActivity) getActivity()).startTracking();
            else
                ((MainActivity) getActivity()).showOptInDialog();
        }
    }
}

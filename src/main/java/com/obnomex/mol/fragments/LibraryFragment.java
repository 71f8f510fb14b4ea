/*
 * Shows the user's issues in two grids inside a ViewFlipper: child 0 holds stacks of issues that
 * share a release time, filtered by the period chosen in the action bar list navigation, and child
 * 1 holds the issues of one stack. loadIssues builds the stacks and period tabs from
 * MOLApp.getAllIssues, selectTab fills the main grid from one period, and showIssues fills the sub
 * grid from one stack. selectedDsTs keeps the timestamp of the open stack, so restoreSelection can
 * reopen it after a resume or init event, and it is saved in instance state together with
 * selectedIndex. Tapping a tile downloads the issue when its download state is 0, and opens it
 * when the state is 3.
 */
package com.obnomex.mol.fragments;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.ViewFlipper;

import com.obnomex.events.EventListener;
import com.obnomex.events.Events;
import com.obnomex.mol.MOLApp;
import com.obnomex.mol.MainActivity;
import com.obnomex.mol.MolBaseFragment;
import com.obnomex.mol.PageType;
import com.obnomex.mol.Tracker;
import com.obnomex.p4p.App;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.MergedIssue;
import com.obnomex.util.periods.Period;
import com.obnomex.util.periods.PeriodGrouping;
import com.obnomex.util.periods.PeriodType;
import com.newscope.epaper.waz.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class LibraryFragment extends MolBaseFragment implements AdapterView.OnItemClickListener, EventListener {

    /**
     * Child 0 is the main stack grid, child 1 is the sub grid. The current child decides back
     * handling, drawer locking and which grid the remove action acts on.
     */
    protected ViewFlipper viewFlipper;
    protected GridView mainGrid, subGrid;
    protected StackAdapter mainAdapter;
    protected MagItemAdapter subAdapter;
    /**
     * Stacks built by the last loadIssues call, in the order the sorted issue list produced them.
     */
    protected List<IssueStack> issueGroups;
    /**
     * Periods with type NONE are removed, so index n here matches item n of the action bar
     * navigation list.
     */
    protected PeriodGrouping<IssueStack> tabs;
    protected ProgressDialog progressDialog;
    /**
     * Release timestamp of the stack to reopen; 0 means none. Compared with
     * IssueStack.getTimestamp in restoreSelection.
     */
    protected long selectedDsTs = 0;
    /**
     * Position in the period navigation list, restored from saved state and guarded against the
     * item count in loadIssues.
     */
    protected int selectedIndex = 0;
    protected boolean pendingFlag = false;
    /**
     * Finished in onPause when non-null, so a selection mode does not outlive the visible page.
     */
    ActionMode actionMode;
    /**
     * Each grid gets its own multi-choice listener in onCreateView; all listeners hold a reference
     * back to this fragment.
     */
    AbsListView.MultiChoiceModeListener mainMultiChoiceListener = new LibrarySelectionModeListener(this);
    PopupMenu.OnMenuItemClickListener mainPopupListener = new LibraryEditMenuListener(this);
    DialogInterface.OnDismissListener mainDismissListener = new LibraryEditDismissListener(this);
    AbsListView.MultiChoiceModeListener subMultiChoiceListener = new SubgridSelectionModeListener(this);
    PopupMenu.OnMenuItemClickListener subPopupListener = new SubgridEditMenuListener(this);
    DialogInterface.OnDismissListener subDismissListener = new SubgridEditDismissListener(this);

    /**
     * The stack is stored as the sub grid's tag so that handleAction, onItemClick and
     * onSaveInstanceState can read the open stack later.
     */
    private void showIssues(IssueStack stack) {
        subGrid.setTag(stack);
        selectedDsTs = stack.getTimestamp();
        subAdapter = new MagItemAdapter(this, stack);
        subGrid.setAdapter(subAdapter);
        // Push animations are set only on an actual flip from the main grid, so refilling an
        // already shown sub grid does not animate.
        if (viewFlipper.getDisplayedChild() != 1) {
            viewFlipper.setInAnimation(getActivity(), R.anim.push_in);
            viewFlipper.setOutAnimation(getActivity(), R.anim.push_out);
            viewFlipper.setDisplayedChild(1);
        }
        // Standard mode hides the period list while one stack is shown; shouldInterceptBack
        // switches back to list mode.
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).setActionBarTitle(String.format(getString(R.string.librarySubGridTitleFormat),
                weekdayDateFormat.format(stack.getFirstIssue().getReleaseDate())), false);
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
    }

    /**
     * Rebuilds the tabs, then reopens the remembered stack. Example: if selectedDsTs equals the
     * timestamp of a stack holding 3 issues, the sub grid shows those 3. A stack holding exactly
     * one issue is left on the main grid, where its single tile is shown directly.
     */
    private void restoreSelection() {
        getActivity().getActionBar().show();
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.libraryMainGridTitle), true);
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);
        // Must come before the lookup, because issueGroups is replaced by loadIssues and may
        // differ from the stacks seen before the pause.
        loadIssues();
        getActivity().invalidateOptionsMenu();
        if (selectedDsTs > 0) {
            for (int z = 0; z < issueGroups.size(); z++) {
                IssueStack ls = issueGroups.get(z);
                if (ls.getTimestamp() == selectedDsTs) {
                    boolean opened = false;
                    if (ls.issues.size() == 1) {
                        opened = true;
                    }
                    if (!opened) {
                        showIssues(ls);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Clears the remembered stack and fills the main grid with the stacks of period idx. idx must
     * be below the number of periods, or the list lookup throws.
     */
    public final void selectTab(int idx) {
        this.selectedIndex = idx;
        List<IssueStack> lst;
        selectedDsTs = 0;
        subGrid.setTag(null);
        lst = ((Period) tabs.getPeriods().get(selectedIndex)).getItems();
        mainAdapter = new StackAdapter(this, lst);
        mainGrid.setAdapter(mainAdapter);
        if (viewFlipper.getDisplayedChild() != 0) {
            viewFlipper.setInAnimation(getActivity(), R.anim.pop_in);
            viewFlipper.setOutAnimation(getActivity(), R.anim.pop_out);
            viewFlipper.setDisplayedChild(0);
        }
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.libraryMainGridTitle), true);
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);
    }

    /**
     * Stacks are keyed by the release time of their issues (see loadIssues), so this value lets
     * restoreSelection find the stack that holds ds.
     */
    public final void rememberDs(Issue ds) {
        selectedDsTs = ds.getReleaseTime();
    }

    /**
     * aux is the tile holder passed to dispatchAction (main or sub grid); the issue comes from ds.
     * The open stack is remembered so that coming back from the issue reopens it.
     */
    @Override
    protected final void handleAction(Issue ds, Object aux) {
        IssueStack stack = (IssueStack) subGrid.getTag();
        if (stack != null) {
            selectedDsTs = stack.getTimestamp();
        }
        ((MainActivity) getActivity()).showIssue(ds, 0, false);
    }

    /**
     * Always consumes back. From the sub grid it clears the remembered stack, so a later
     * restoreSelection does not reopen it, and flips to the main grid; from the main grid it hands
     * back to the activity.
     */
    @Override
    public final boolean shouldInterceptBack() {
        selectedDsTs = 0;
        subGrid.setTag(null);
        if (viewFlipper.getDisplayedChild() != 0) {
            viewFlipper.setInAnimation(getActivity(), R.anim.pop_in);
            viewFlipper.setOutAnimation(getActivity(), R.anim.pop_out);
            viewFlipper.setDisplayedChild(0);
            Tracker.trackScreen(getActivity(), "Meine Ausgaben");

            ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.libraryMainGridTitle), true);
            // Brings back the period list that showIssues hid.
            getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            ((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);
        } else {
            ((MainActivity) getActivity()).navigateBack();
        }
        return true;
    }

    @Override
    public final boolean onEvent(String event, Object obj) {
        // Events arriving while the fragment is detached are ignored, and false is returned.
        if (isAdded()) {
            if (event.equals("evAppInitDone")) {
                InitResult ir = (InitResult) obj;
                // A null init result is reported as handled without touching the views.
                if (ir == null) {
                    return true;
                }
                // Only these two status codes trigger a rebuild; other statuses leave the grids as
                // they are.
                if (ir.getStatus() == 1 || ir.getStatus() == 2) {
                    restoreSelection();
                }
            } else if (event.equals("evZipDirReady")
                    || event.equals("evZipDirRemoved")) {
                // mainAdapter is null until selectTab first runs.
                if (mainAdapter != null) {
                    mainAdapter.notifyDataSetChanged();
                }
            }
            // The event counts as handled only while this page is resumed and visible.
            return isResumed() && isVisible();
        }
        return false;
    }

    /**
     * Restarts a changed issue: its archive transaction is dropped and its download record is
     * reset before a new download starts. The grids are then redrawn and the change flag is
     * cleared. ds must be a MergedIssue, or the last cast throws.
     */
    @Override
    protected final void onDone(Issue ds, Object aux) {
        App.getInstance().getArchive().removeTransaction(ds);
        App.getInstance().createDownload(ds).reset();

        App.getInstance().downloadIssue(ds);
        refreshViews();
        ((MergedIssue) ds).resetChanges();
    }

    /**
     * While the sub grid is shown, the drawer is locked: the home button then goes back through
     * shouldInterceptBack, which flips back to the main grid.
     */
    @Override
    public final boolean isDrawerLocked() {
        if (viewFlipper.getDisplayedChild() != 0) {
            return true;
        }

        return super.isDrawerLocked();
    }

    @Override
    public final int getPageType() {
        return PageType.LIBRARY;
    }

    /**
     * Reloads the tabs and returns to the main grid without reopening a remembered stack. The
     * animations are set even when no flip happens.
     */
    @Override
    public final void onPageSelected() {
        loadIssues();
        viewFlipper.setInAnimation(getActivity(), R.anim.pop_in);
        viewFlipper.setOutAnimation(getActivity(), R.anim.pop_out);
        if (viewFlipper.getDisplayedChild() != 0) {
            viewFlipper.setDisplayedChild(0);
        }
    }

    /**
     * Groups all issues into stacks of equal release time. The list is sorted first, but only
     * neighbouring issues are compared, so equal times end up in one stack only if the comparator
     * places them side by side. Example: release times A, A, B give two stacks, the first holding
     * 2 issues. With no issues, both stacks and tabs start empty.
     */
    public final void loadIssues() {
        MOLApp.getInstance();
        // Sorting this copy leaves the list returned by getAllIssues in its own order.
        List<Issue> issues = new ArrayList<Issue>(MOLApp.getAllIssues());
        List<IssueStack> stacks = new ArrayList<IssueStack>();
        if (issues.size() != 0) {
            Collections.sort(issues, Issue.dateComparator);
            Iterator<Issue> it = issues.iterator();
            // Safe to call next here, because the size check above ensures at least one element.
            IssueStack currentStack = new IssueStack(this, (MergedIssue) it.next());
            stacks.add(currentStack);
            // consecutive issues with the same timestamp are collected into one stack
            while (it.hasNext()) {
                boolean matched = false;
                MergedIssue next = (MergedIssue) it.next();
                if (next.getReleaseTime() == currentStack.getTimestamp()) {
                    currentStack.issues.add(next);
                    matched = true;
                }
                if (!matched) {
                    // Each stack is regrouped once it is complete, before a new one starts; the
                    // last stack is handled after the loop.
                    currentStack.regroup();
                    currentStack = new IssueStack(this, next);
                    stacks.add(currentStack);
                }
            }
            currentStack.regroup();
        }
        issueGroups = stacks;
        tabs = new PeriodGrouping<IssueStack>(issueGroups);
        // Removing through the iterator changes the list that getPeriods returns, so the positions
        // used by selectTab skip the NONE periods.
        Iterator it = tabs.getPeriods().iterator();
        while (it.hasNext()) {
            if (((Period) it.next()).getType() == PeriodType.NONE) {
                it.remove();
            }
        }

        List<String> tmp = new ArrayList<String>();
        for (int x = 0; x < tabs.getPeriods().size(); x++) {
            // The string argument supplies the label for the "all issues" period.
            tmp.add(((Period) tabs.getPeriods().get(x)).getLabel(getString(R.string.libraryAllIssuesOption), true));
        }
        getActivity().getActionBar().setListNavigationCallbacks(
                new ArrayAdapter<String>((MainActivity) getActivity(), R.layout.zeitraum_item, tmp),
                new LibraryNavigationListener(this));
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // After a reload there may be fewer periods than the saved index expects, so an
        // out-of-range index is not selected.
        if (selectedIndex < getActivity().getActionBar().getNavigationItemCount()) {
            getActivity().getActionBar().setSelectedNavigationItem(selectedIndex);
        }
    }

    /**
     * Redraws the visible tiles so their download states show. The sub grid is only redrawn once
     * showIssues has given it an adapter.
     */
    protected final void refreshViews() {
        mainGrid.invalidateViews();
        if (subGrid.getAdapter() != null) {
            subGrid.invalidateViews();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys match onSaveInstanceState. Views do not exist yet, so the values wait for
        // restoreSelection.
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt("currSelectedDate");
            selectedDsTs = savedInstanceState.getLong("currSelectedDsTs");
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first, so only the library actions remain.
        menu.clear();
        inflater.inflate(R.menu.library_menu, menu);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_fragment, container, false);
        viewFlipper = (ViewFlipper) view.findViewById(R.id.libraryViewFlipper);
        mainGrid = (GridView) view.findViewById(R.id.libraryMainGrid);
        // Both grids share onItemClick, which tells them apart by the parent view. Each uses modal
        // multi-choice, where a long press starts an action mode.
        mainGrid.setOnItemClickListener(this);
        mainGrid.setMultiChoiceModeListener(mainMultiChoiceListener);
        mainGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        subGrid = (GridView) view.findViewById(R.id.librarySubGrid);
        subGrid.setOnItemClickListener(this);
        subGrid.setMultiChoiceModeListener(subMultiChoiceListener);
        subGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);

        // Indeterminate and not cancellable: the user cannot dismiss it while a delete runs.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getText(R.string.libraryDeleteTaskProgressText));

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mainGrid) {
            StackViewHolder tag = (StackViewHolder) view.getTag();
            // A single-issue stack behaves like a sub grid tile; any other stack opens its issues
            // in the sub grid.
            if (tag.singleIssue) {
                if (tag.downloadState.getState() == 0) {
                    App.getInstance().downloadIssue(tag.issue);
                    refreshViews();
                } else if (tag.downloadState.getState() == 3) {
                    if (tag.issue.isChanged()) {
                        dispatchAction(tag.issue, tag);
                    } else {
                        // Remembering the open stack lets the return from the issue reopen it
                        // through restoreSelection.
                        IssueStack stack = (IssueStack) subGrid.getTag();
                        if (stack != null) {
                            selectedDsTs = stack.getTimestamp();
                        }
                        ((MainActivity) getActivity()).showIssue(tag.issue, 0, false);
                    }
                }
                // The state is read again after the handling above, so a tile that was not in
                // state 3 is tracked as a load.
                if (tag.downloadState.getState() != 3) {
                    Tracker.trackEvent(getActivity(), "Meine Ausgaben Detailansicht / Laden", null, 0L);
                }
            } else {
                showIssues(tag.stack);
                Tracker.trackScreen(getActivity(),
                        "Meine Ausgaben / Detailansicht / Ausgabe vom " + dateFormat.format(
                                tag.stack.getFirstIssue().getReleaseDate()));
            }
        } else if (parent == subGrid) {
            MagItemViewHolder tag = (MagItemViewHolder) view.getTag();
            if (tag.downloadState.getState() == 0) {
                App.getInstance().downloadIssue(tag.issue);
                refreshViews();
            } else if (tag.downloadState.getState() == 3) {
                if (tag.issue.isChanged()) {
                    dispatchAction(tag.issue, tag);
                } else {
                    IssueStack stack = (IssueStack) subGrid.getTag();
                    if (stack != null) {
                        selectedDsTs = stack.getTimestamp();
                    }
                    ((MainActivity) getActivity()).showIssue(tag.issue, 0, false);
                }
            }
            if (tag.downloadState.getState() != 3) {
                Tracker.trackEvent(getActivity(), "Meine Ausgaben Detailansicht / Laden", null, 0L);
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // In modal multi-choice mode, checking a position starts the selection action mode; -1 is
        // not a tile position, so no tile is marked. The grid acted on depends on the flipper
        // child shown.
        if (item.getItemId() == R.id.libraryRemoveAction) {
            if (viewFlipper.getDisplayedChild() == 0) {
                mainGrid.setItemChecked(-1, true);
            } else {
                subGrid.setItemChecked(-1, true);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Called with this fragment for the three event names that onEvent handles.
        Events.post("evZipDirReady", this);
        Events.post("evZipDirRemoved", this);
        Events.post("evAppInitDone", this);
        // Restored directly only when the app already has a state; otherwise the init-done event
        // triggers restoreSelection later.
        if (App.getInstance().getState() != null) {
            restoreSelection();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currSelectedDate", selectedIndex);
        // The open stack's timestamp is read from the sub grid tag, because the stack may be open
        // without selectedDsTs having been updated since.
        IssueStack stack = (IssueStack) subGrid.getTag();
        if (stack != null) {
            selectedDsTs = stack.getTimestamp();
        }
        outState.putLong("currSelectedDsTs", selectedDsTs);
    }
}

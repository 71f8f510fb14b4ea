/*
 * Lets the user pick the main issue group once app initialisation reports success. onEvent either
 * goes straight to the main screen or calls setupIssueList. It goes straight on when a main issue
 * already exists or exactly one group is offered, and stores that single group first.
 * setupIssueList swaps the loading view for the choice view, preselects the stored group and
 * installs an IssueListAdapter. A tap in the list writes selectedIssueId and the list's tag, and
 * the next button saves the choice. groupChoiceActive is kept in the saved instance state, so
 * onResume rebuilds the list after the fragment is recreated.
 */
package com.obnomex.mol.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.events.EventListener;
import com.obnomex.events.Events;
import com.obnomex.mol.MOLApp;
import com.obnomex.mol.MainActivity;
import com.obnomex.mol.MolBaseFragment;
import com.obnomex.mol.PageType;
import com.obnomex.mol.Tracker;
import com.obnomex.p4p.App;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.billing.ProductGroup;
import com.newscope.epaper.waz.R;

import java.util.List;

public final class ChooseMainIssueFragment extends MolBaseFragment implements View.OnClickListener, EventListener {

    /**
     * Id of the chosen group, written by onEvent for a single group, by setupIssueList from the
     * stored main group, and by IssueListAdapter.onItemClick; the next button saves it.
     */
    protected int selectedIssueId;

    protected View nextButton;
    protected View choiceContainer;
    protected View loadingContainer;
    protected IssueListAdapter issueAdapter;
    protected ListView issueList;
    protected TextView dateText;
    protected FrameLayout listContainer;

    /**
     * True once setupIssueList has run; saved in onSaveInstanceState and restored in onCreateView
     * so onResume redisplays the list.
     */
    protected boolean groupChoiceActive;

    public ChooseMainIssueFragment() {
        selectedIssueId = 0;
        groupChoiceActive = false;
    }

    @Override
    public boolean shouldInterceptBack() {
        // When this fragment sits on the back stack, back pops it and the press is consumed;
        // otherwise false lets the activity handle it.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public boolean onEvent(String event, Object data) {

        // Events can arrive after detachment, when getActivity would return null.
        if (!(isAdded())) {
            return false;
        }

        if (event.equals("evAppInitDone")) {
            InitResult res = (InitResult) data;
            // Any other status does nothing here, so the screen stays as it is.
            if (res.getStatus() == 1 || res.getStatus() == 2) {
                List<ProductGroup> issues = MOLApp.getInstance().getIssueList();
                //try to directly proceed
                if (MOLApp.getInstance().getMainIssue() == null && issues != null && issues.size() > 0) {
                    if (issues.size() > 1) {
                        setupIssueList();
                    } else {
                        selectedIssueId = issues.get(0).getId();
                        MOLApp.getInstance().setMainLocalIssueGroup(selectedIssueId);
                        ((MainActivity) getActivity()).showMainScreen();
                    }
                } else {
                    ((MainActivity) getActivity()).showMainScreen();
                }
            }
        }

        // The return value depends only on the fragment being resumed and visible, not on which
        // branch ran.
        return isResumed() && isVisible();
    }

    @Override
    public int getPageType() {
        return PageType.CHOOSE_MAIN_ISSUE;
    }


    public void setupIssueList() {
        Tracker.trackScreen(getActivity(), "Zeitung auswa\u0308hlen");

        loadingContainer.setVisibility(View.GONE);

        // dateFormat comes from the base fragment; the date shown is that of the current state's
        // document.
        dateText.setText(dateFormat.format(App.getInstance().getState().getDocument().getReleaseDate()));

        choiceContainer.setVisibility(View.VISIBLE);


        //preselect
        selectedIssueId = MOLApp.getInstance().getMainLocalIssueGroup();

        //set proper height
        if (MOLApp.getInstance().getIssueList().size() > getResources().getInteger(R.integer.max_list_number)) {

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.choose_main_issue_list_width),
                    (int) getResources().getDimension(R.dimen.choose_main_issue_list_max_height));
            params.setMargins(0, (int) getResources().getDimension(R.dimen.choose_main_issue_list_margin), 0, (int) getResources().getDimension(R.dimen.choose_main_issue_list_margin));
            params.gravity = Gravity.CENTER_HORIZONTAL;

            listContainer.setLayoutParams(params);
        }

        issueAdapter = new IssueListAdapter(this, MOLApp.getInstance().getIssueList());
        issueList.setAdapter(issueAdapter);
        // The adapter is also the click listener, so a tap updates selectedIssueId, the list tag
        // and the next button.
        issueList.setOnItemClickListener(issueAdapter);

        // With no preselection, next stays disabled until onItemClick enables it.
        if (selectedIssueId < 0) {
            nextButton.setEnabled(false);
        } else {
            issueAdapter.selectIssue(selectedIssueId);
        }

        //mark as active
        groupChoiceActive = true;
    }

    @Override
    public void onClick(View v) {
        if (v == nextButton) {
            // The choice is saved before leaving. If the fragment was pushed on the back stack, it
            // is popped; otherwise this is the first run and the main screen is shown.
            MOLApp.getInstance().setMainLocalIssueGroup(selectedIssueId);
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            } else {
                ((MainActivity) getActivity()).showMainScreen();
            }

            // The list tag is set by selectIssue or onItemClick. With no selection it is null, and
            // no name is tracked.
            IssueItem info = (IssueItem) issueList.getTag();
            Tracker.trackEvent(getActivity(), "Zeitungsauswahl", info != null ? info.issue.getName() : null, 0L);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.choose_main_issue_fragment, container, false);

        choiceContainer = view.findViewById(R.id.chooseMainIssueChoiceContainer);
        loadingContainer = view.findViewById(R.id.chooseMainIssueLoadingContainer);
        nextButton = view.findViewById(R.id.chooseMainIssueNextBtn);
        nextButton.setOnClickListener(this);

        issueList = (ListView) view.findViewById(R.id.chooseMainIssueList);
        dateText = (TextView) view.findViewById(R.id.chooseMainIssueDate);
        listContainer = (FrameLayout) view.findViewById(R.id.chooseMainIssueListContainer);

        //restore
        if (savedInstanceState != null) {
            // Only the flag is restored; the views are new, so onResume rebuilds the list from it.
            groupChoiceActive = savedInstanceState.getBoolean("isGroupChoiceActive", false);
        }

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();

        Events.post("evAppInitDone", this);
        getActivity().getActionBar().hide();
        ((MainActivity) getActivity()).setNavigationEnabled(false);

        if (groupChoiceActive) {
            setupIssueList();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Same key and meaning as the one read in onCreateView.
        outState.putBoolean("isGroupChoiceActive", groupChoiceActive);
        super.onSaveInstanceState(outState);
    }

}

/*
 * Drives the settings page: a view flipper whose child 0 is the main option list and whose
 * children 1, 2 and 3 are the app ID, active purchases and coupon screens. Clicks come in through
 * handleViewClick, which toggles checkboxes, switches the flipper child or starts background tasks
 * that get this fragment as their listener. Checkbox changes are stored in onCheckedChanged.
 * Results that update views are posted to a view through the small runnable classes, so they run
 * on the UI thread. Back presses first return to child 0, and the displayed child is kept across
 * recreation through the saved state bundle.
 */
package com.obnomex.mol.fragments;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obnomex.mol.MOLApp;
import com.obnomex.mol.MainActivity;
import com.obnomex.mol.MolBaseFragment;
import com.obnomex.mol.PageType;
import com.obnomex.mol.Tracker;
import com.obnomex.p4p.BooleanListener;
import com.obnomex.p4p.CodeLookupTask;
import com.obnomex.p4p.CodeResultListener;
import com.obnomex.p4p.CompletionListener;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.ListLoadListener;
import com.obnomex.p4p.PaymentsResult;
import com.obnomex.p4p.PdfDocumentEntry;
import com.obnomex.p4p.ServiceResponse;
import com.obnomex.p4p.SessionLoadTask;
import com.obnomex.p4p.StatusListener;
import com.obnomex.p4p.SyncTask;
import com.obnomex.pushlib.PushManager;
import com.obnomex.pushlib.PushSwitchListener;
import com.newscope.epaper.waz.R;

import java.util.Vector;

public final class SettingsFragment extends MolBaseFragment implements CompoundButton.OnCheckedChangeListener, CompletionListener, ListLoadListener, CodeResultListener, BooleanListener, StatusListener, PushSwitchListener {
    /**
     * Child 0 is the main list, 1 is app ID, 2 is active purchases and 3 is coupon. The displayed
     * index decides back handling and is what gets saved in onSaveInstanceState.
     */
    ViewFlipper viewFlipper;

    /**
     * These checkboxes mirror stored preferences. onResume fills them with listeners detached, and
     * all of them report to onCheckedChanged, which tells them apart by reference.
     */
    CheckBox autoDownloadPdfsSwitch;
    CheckBox pushSwitch;
    CheckBox markReadSwitch;
    CheckBox uiModeSwitch;
    CheckBox ga2Switch;

    /**
     * Entry field for an app ID to register. The register and unregister result runnables clear
     * it.
     */
    EditText appIdEdit;
    /**
     * Shows the account ID now in effect. It is refreshed in onResume and again after a successful
     * register or unregister.
     */
    TextView appIdTextView;

    /**
     * Coupon code input, which must hold at least eight characters before a request is sent.
     */
    EditText couponEdit;

    ListView activeAbosList;

    /**
     * Row and separator for the ga2 tracking switch, hidden when the paywall is disabled.
     */
    View ga2Separator, ga2Button;


    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Removes any items already in the menu, so this page shows no option items.
     */
    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        menu.clear();
    }

    /**
     * Binds every view field. This must run before onResume, which uses the checkboxes without
     * null checks.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.settings_fragment,
                container, false);

        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.settingsViewFlipper);

        autoDownloadPdfsSwitch = (CheckBox) rootView.findViewById(R.id.settingsAutoDownloadPdfsSwitch);
        pushSwitch = (CheckBox) rootView.findViewById(R.id.settingsPushSwitch);
        markReadSwitch = (CheckBox) rootView.findViewById(R.id.settingsMarkReadContentSwitch);
        uiModeSwitch = (CheckBox) rootView.findViewById(R.id.settingsUiModeSwitch);


        MOLApp.getInstance().isSandbox();
        MOLApp.getInstance().isRestrictedMode();
        hideView(rootView, R.id.settingsMarkReadContentBtn);
        hideView(rootView, R.id.settingsMarkReadContentBtnSep);
        hideView(rootView, R.id.settingsResetMarkedReadContentBtn);
        hideView(rootView, R.id.settingsResetMarkedReadContentBtnSep);

        // Restores the sub-screen stored by onSaveInstanceState under the same key. Without a
        // saved bundle, the flipper keeps the child set by the layout.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("settingsCurrScreen")) {
                viewFlipper.setDisplayedChild(savedInstanceState.getInt("settingsCurrScreen"));
            }
        }

        appIdTextView = (TextView) rootView.findViewById(R.id.settAppIdCurrAppIdTextView);
        appIdEdit = (EditText) rootView.findViewById(R.id.settAppIdEdit);

        couponEdit = (EditText) rootView.findViewById(R.id.settCouponRedeemAboCodeEdit);

        setHasOptionsMenu(true);

        activeAbosList = (ListView) rootView.findViewById(R.id.settActiveAbosList);


        // Offline mode hides the issue chooser button and the coupon separator. A view the layout
        // lacks is skipped rather than dereferenced.
        if (MOLApp.getInstance().isOfflineMode()) {

            View btnSub = rootView.findViewById(R.id.settingsChooseMainIssueBtn);
            if (btnSub != null)
                btnSub.setVisibility(View.GONE);
            View btnCoupon = rootView.findViewById(R.id.settingsCouponBtnSep);
            if (btnCoupon != null)
                btnCoupon.setVisibility(View.GONE);
        }

        ga2Separator = rootView.findViewById(R.id.settingsSepGa2);
        ga2Button = rootView.findViewById(R.id.settingsGa2Btn);
        ga2Switch = (CheckBox) rootView.findViewById(R.id.settingsGa2Switch);

        // These two views are dereferenced here without null checks, so the layout has to contain
        // both whenever the paywall is off.
        if(!MOLApp.getInstance().isPaywallEnabled()){
            ga2Separator.setVisibility(View.GONE);
            ga2Button.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Reloads every preference into the checkboxes each time the page resumes, so values changed
     * elsewhere, or lost through recreate, are shown.
     */
    @Override
    public final void onResume() {
        super.onResume();
        getActivity().invalidateOptionsMenu();
        ((MainActivity) getActivity()).getActionBar().show();
        ((MainActivity) getActivity()).setHomeEnabled(false);
        ((MainActivity) getActivity()).getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.settTitle), false);

        // Listeners are detached before setChecked so that loading stored values does not fire
        // onCheckedChanged. Otherwise it would store and track the values again, and the day mode
        // box could recreate the activity in a loop. They are reattached below.
        autoDownloadPdfsSwitch.setOnCheckedChangeListener(null);
        pushSwitch.setOnCheckedChangeListener(null);
        markReadSwitch.setOnCheckedChangeListener(null);
        uiModeSwitch.setOnCheckedChangeListener(null);
        ga2Switch.setOnCheckedChangeListener(null);


        ga2Switch.setChecked(Tracker.isGa2Enabled());
        uiModeSwitch.setChecked(MOLApp.getInstance().isDayMode());
        autoDownloadPdfsSwitch.setChecked(MOLApp.getInstance().isAutoDownloadPdfs());
        markReadSwitch.setChecked(MOLApp.getInstance().isMarkReadContent());

        // Without a push manager, the switch is only disabled and its checked state is left as it
        // was. With one, support decides whether the switch can be used, and this fragment is
        // passed along as listener for the push state.
        if (PushManager.getInstance() != null) {
            pushSwitch.setEnabled(PushManager.getInstance().isPushSupported());
            pushSwitch.setChecked(PushManager.getInstance().isPushEnabled(this));
        } else {
            pushSwitch.setEnabled(false);
        }


        autoDownloadPdfsSwitch.setOnCheckedChangeListener(this);
        pushSwitch.setOnCheckedChangeListener(this);
        markReadSwitch.setOnCheckedChangeListener(this);
        uiModeSwitch.setOnCheckedChangeListener(this);
        ga2Switch.setOnCheckedChangeListener(this);


        // The shown account ID is read fresh from device settings on every resume.
        appIdTextView.setText(DeviceSettings.getInstance().getAccountId());


    }


    @Override
    public final boolean isDrawerLocked() {
        return true;
    }

    /**
     * Dispatches clicks by view ID. Every matched branch returns true, and unknown IDs fall
     * through to the base class. Row buttons toggle their checkbox, which then goes through
     * onCheckedChanged. The app ID, active purchases and coupon buttons slide to flipper children
     * 1, 2 and 3.
     */
    @Override
    public final boolean handleViewClick(final View v) {
        final int id = v.getId();
        if (id == R.id.settingsChooseMainIssueBtn) {
            Tracker.trackEvent(getActivity(), "Einstellungsmenu\u0308 / Zeitung auswa\u0308hlen", null, 0L);
            ((MainActivity) getActivity()).setChoosingIssue(true);
            ((MainActivity) getActivity()).openIssueChooser();
            return true;
        } else if (id == R.id.settingsAutoDownloadPdfsBtn) {
            // Toggling fires onCheckedChanged, which stores the value. A disabled checkbox is not
            // toggled; for push this happens when the platform lacks support or there is no push
            // manager.
            if (autoDownloadPdfsSwitch.isEnabled())
                autoDownloadPdfsSwitch.toggle();
            return true;

        } else if (id == R.id.settingsPushBtn) {
            if (pushSwitch.isEnabled())
                pushSwitch.toggle();
            return true;
        } else if (id == R.id.settingsMarkReadContentBtn) {
            markReadSwitch.toggle();
            return true;
        } else if (id == R.id.settingsResetMarkedReadContentBtn) {
            // Confirmation dialog: Yes clears the read content and tracks value 1, No only tracks
            // value 0.
            final AlertDialog.Builder dlg2 = new AlertDialog.Builder(getActivity());
            dlg2.setPositiveButton(R.string.yes, new ResetReadContentListener(this));
            dlg2.setNegativeButton(R.string.no, new ResetReadCancelListener(this));

            dlg2.setMessage(R.string.sett_unmark_all_read_articles_confirm_question);
            dlg2.create().show();
            return true;
        } else if (id == R.id.settingsUiModeBtn) {
            if (uiModeSwitch.isEnabled())
                uiModeSwitch.toggle();
            return true;

        } else if (id == R.id.settingsAppIdBtn) {
            //set up animations
            viewFlipper.setInAnimation((MainActivity) getActivity(), R.anim.push_in);
            viewFlipper.setOutAnimation((MainActivity) getActivity(), R.anim.push_out);
            viewFlipper.setDisplayedChild(1);
            Tracker.trackEvent(getActivity(), "Einstellungsmenu\u0308 / Meine Einstellungen / App-ID verwalten", null, 0L);
            return true;
        } else if (id == R.id.settingsCouponBtn) {
            //set up animations
            viewFlipper.setInAnimation((MainActivity) getActivity(), R.anim.push_in);
            viewFlipper.setOutAnimation((MainActivity) getActivity(), R.anim.push_out);
            viewFlipper.setDisplayedChild(3);
            Tracker.trackEvent(getActivity(), "Einstellungsmenu\u0308 / Meine Einstellungen / Coupon einlo\u0308sen", null, 0L);
            return true;
        } else if (id == R.id.settingsActiveAbosBtn) {
            //set up animations
            viewFlipper.setInAnimation((MainActivity) getActivity(), R.anim.push_in);
            viewFlipper.setOutAnimation((MainActivity) getActivity(), R.anim.push_out);
            viewFlipper.setDisplayedChild(2);

            // A new adapter is set each time this screen opens.
            final ActiveSubscriptionAdapter adapt = new ActiveSubscriptionAdapter(getActivity(), R.layout.active_abo_list_item);
            activeAbosList.setAdapter(adapt);
            Tracker.trackEvent(getActivity(), "Einstellungsmenu\u0308 / Meine Einstellungen / Ka\u0308ufe anzeigen", null, 0L);
            return true;
        } else if (id == R.id.settingsRestoreBtn) {
            // Restore purchases. The task gets this fragment as its listener, and the outcome is
            // shown in a dialog built by onFinished.
            final SyncTask st = new SyncTask(this, (MainActivity) getActivity());

            st.execute(true);

            Tracker.trackEvent(getActivity(), "Einstellungsmenu\u0308 / Meine Einstellungen / Ka\u0308ufe wiederherstellen", null, 0L);
            return true;
        } else if (id == R.id.settAppIdSendByMailButton) {
            Tracker.trackEvent(getActivity(), "Einstellungsmenu\u0308 / Meine Einstellungen / App-ID verwalten / App-ID an meine E-Mail senden", null, 0L);
            final String subject, body;
            subject = getString(R.string.settAppIdSendByMailSubject, getString(R.string.app_name));
            body = getString(R.string.settAppIdSendByMailBody, DeviceSettings.getInstance().getAccountId(), getString(R.string.app_name));

            // ACTION_SENDTO with a mailto URI targets mail apps. If no app can handle it,
            // startActivity throws ActivityNotFoundException and an alert is shown instead.
            final Intent sendIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            sendIntent.setType("message/rfc822");
            sendIntent.setData(Uri.parse("mailto:" + ""));
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            try {
                getActivity().startActivity(sendIntent);
            } catch (final ActivityNotFoundException e) {
                ((MainActivity) getActivity()).showAlert(0, R.string.noEmailAppFound, R.string.ok, null);
            }
            return true;

        } else if (id == R.id.settAppIdRegisterButton) {

            //validate edit field first
            final String appIdStr = appIdEdit.getText().toString();
            // IDs shorter than 10 characters are rejected without a request; for example, a
            // 9-character entry only shows the too-short alert. Otherwise the loading state
            // starts, and onCodeResult, which this fragment implements, ends it.
            if (appIdStr.length() < 10) {
                ((MainActivity) getActivity()).showAlert(0, R.string.settAppIdEnterIdTooShort, 0, null);
            } else {
                Tracker.trackEvent(getActivity(), "Einstellungsmenu\u0308 / Meine Einstellungen / App-ID verwalten / Dieses Ger\u00e4t anmelden", null, 0L);

                ((MainActivity) getActivity()).onLoadStart();
                new CodeLookupTask(appIdStr, this).execute((Void) null);

            }
            return true;
        } else if (id == R.id.settAppIdUnregisterButton) {
            Tracker.trackEvent(getActivity(), "Einstellungsmenu\u0308 / Meine Einstellungen / App-ID verwalten / Dieses Ger\u00e4t abmelden", null, 0L);

            // Yes hands off to UnregisterDeviceListener, which starts the request. No only
            // dismisses the dialog.
            final AlertDialog.Builder dlg = new AlertDialog.Builder((MainActivity) getActivity());
            dlg.setMessage(R.string.settAppIdSureUnregisterDevice);
            dlg.setPositiveButton(R.string.yes, new UnregisterDeviceListener(this));
            dlg.setNegativeButton(R.string.no, null);

            dlg.create().show();
            return true;
        } else if (id == R.id.settAppIdUnregisterAllButton) {
            Tracker.trackEvent(getActivity(), "Einstellungsmenu\u0308 / Meine Einstellungen / App-ID verwalten / Alle Ger\u00e4te abmelden", null, 0L);

            final AlertDialog.Builder dlg = new AlertDialog.Builder((MainActivity) getActivity());
            dlg.setMessage(R.string.settAppIdSureUnregisterAllDevices);
            dlg.setPositiveButton(R.string.yes, new UnregisterAllDevicesListener(this));
            dlg.setNegativeButton(R.string.no, null);

            dlg.create().show();
            return true;
        } else if (id == R.id.settCouponSendButton) {
            //validate code length
            final String coupon = couponEdit.getText().toString();
            // Codes shorter than 8 characters are rejected locally; a 7-character code shows the
            // too-short alert and starts no task. Longer codes go to the task with this fragment
            // as listener, and onListLoaded shows the outcome.
            if (coupon.length() < 8) {
                ((MainActivity) getActivity()).showAlert(0, R.string.settCouponCodeToShort, 0, null);
            } else {
                Tracker.trackEvent(getActivity(), "Einstellungsmenu\u0308 / Meine Einstellungen / Coupon einl\u00f6sen / Absenden", null, 0L);
                final SessionLoadTask takeItTakeIt = new SessionLoadTask((MainActivity) getActivity(), this);
                takeItTakeIt.execute(coupon);
            }
            return true;
        } else if (id == R.id.settingsGa2Btn) {
            if (ga2Switch.isEnabled())
                ga2Switch.toggle();
            return true;

        }
        return super.handleViewClick(v);
    }

    @Override
    public final int getPageType() {
        return PageType.SETTINGS;
    }

    /**
     * Each branch matches its checkbox by reference and applies the new value. This fires for user
     * taps and for the toggle calls in handleViewClick, but not while onResume refills the boxes.
     */
    @Override
    public final void onCheckedChanged(final CompoundButton buttonView,
                                       final boolean isChecked) {
        if (buttonView == autoDownloadPdfsSwitch) {
            MOLApp.getInstance().setAutoDownloadPdfs(isChecked);
        } else if (buttonView == pushSwitch) {
            // Without a push manager, a change is neither applied nor tracked.
            if (PushManager.getInstance() != null) {
                PushManager.getInstance().setPushEnabled(isChecked, this);
                Tracker.trackEvent(getActivity(), "Einstellungsmenu\u0308 / Push-Nachrichten", isChecked ? "An" : "Aus", isChecked ? 1L : 0L);
            }
        } else if (buttonView == markReadSwitch) {
            MOLApp.getInstance().setMarkReadContent(isChecked);
            Tracker.trackEvent(getActivity(), "Einstellungsmen\u00fc / Gelesene Inhalte merken", isChecked ? "Ja" : "Nein", isChecked ? 1L : 0L);
        } else if (buttonView == uiModeSwitch) {
            Tracker.trackEvent(getActivity(), "Einstellungsmenu\u0308 / Hell / Dunkel Modus", isChecked ? "Hell" : "Dunkel", 0L);
            // The mode is stored before recreate, so the recreated activity and the following
            // onResume read the new value.
            MOLApp.getInstance().setDayMode(isChecked);

            //refresh ui
            ((MainActivity) getActivity()).recreate();

        } else if (buttonView == ga2Switch) {
            Tracker.setTrackingConsent(getActivity(), isChecked, true);

        }
    }

    @Override
    public final void onPushSwitchResult(final boolean checked) {
        // Posting runs setChecked on the UI thread whichever thread delivers the result.
        pushSwitch.post(new PushSwitchRunnable(this, checked));
    }

    @Override
    public final void onAllDevicesUnregistered(final boolean success) {
        // Posted so that ending the loading state and clearing the field happen on the UI thread.
        appIdEdit.post(new UnregisterAllRunnable(this, success));
    }

    @Override
    public final void onListLoaded(final ServiceResponse<Vector<PdfDocumentEntry>> resp) {
        // Success needs both a successful response and at least one document; its alert button
        // runs back handling to leave the coupon screen. A successful but empty list shows the
        // coupon failed alert, and an unsuccessful response shows the network error.
        if (resp.success && resp.payload.size() > 0) {
            ((MainActivity) getActivity()).showAlert(0, R.string.settCouponCodeSuccess, 0, new BackClickListener(this));
        } else {
            ((MainActivity) getActivity()).showAlert(0, resp.success ? R.string.settCouponCodeFailed : R.string.networkErrorTryAgain, 0, null);
        }
    }


    /**
     * Always consumes the back press. On a sub-screen it slides back to child 0 with the pop
     * animations and hides the keyboard. On child 0 it asks the activity to navigate back.
     */
    @Override
    public final boolean shouldInterceptBack() {
        if (viewFlipper.getDisplayedChild() != 0) {
            viewFlipper.setInAnimation((MainActivity) getActivity(), R.anim.pop_in);
            viewFlipper.setOutAnimation((MainActivity) getActivity(), R.anim.pop_out);
            viewFlipper.setDisplayedChild(0);
            hideKeyboard(viewFlipper);
        } else {
            ((MainActivity) getActivity()).navigateBack();
        }
        return true;
    }

    /**
     * The loading state started by the register click ends first. A null result shows a connection
     * error, a successful one posts the field and label update, and any other result shows
     * registration failed.
     */
    @Override
    public final void onCodeResult(final PaymentsResult result) {
        ((MainActivity) getActivity()).onLoadEnd();
        if (result == null) {
            ((MainActivity) getActivity()).showAlert(0, R.string.errorConnectionFailed, R.string.OK, null);
        } else if (result.success) {
            appIdEdit.post(new RegisterSuccessRunnable(this, result));
        } else {
            ((MainActivity) getActivity()).showAlert(0, R.string.settAppIdDeviceRegisterFailed, R.string.OK, null);
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The null check covers a save before onCreateView has bound the flipper. The key matches
        // the one read in onCreateView.
        if (viewFlipper != null) {
            outState.putInt("settingsCurrScreen", viewFlipper.getDisplayedChild());
        }
    }

    /**
     * Shows a dialog whose message depends on success, with a single OK button that only dismisses
     * it.
     */
    @Override
    public final void onFinished(final boolean success) {
        final AlertDialog.Builder dlg = new AlertDialog.Builder((MainActivity) getActivity());
        dlg.setMessage(success ? R.string.settAboRestoredOK : R.string.settAboRestoreFailed);
        dlg.setPositiveButton(android.R.string.ok, null);
        dlg.create().show();
    }

    @Override
    public final void onStatus(final boolean success) {
        // Posted so that the label and field updates for unregistering this device run on the UI
        // thread.
        appIdEdit.post(new UnregisterDeviceRunnable(this, success));
    }
}

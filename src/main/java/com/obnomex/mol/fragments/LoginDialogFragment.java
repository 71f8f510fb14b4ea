/*
 * Login dialog for external subscription accounts. submitLogin reads both fields, builds a
 * LicenseCheck through MOLApp.create and runs it in a RequestTask, which reports to onResult. An
 * invalid result shows the check's message, with a force-login offer when an ExtAbo reports access
 * denied. A failed check shows the no-internet dialog. Success clears the fields, updates the
 * login state and pops the back stack, then calls logout when the account holds no subscriptions.
 * setLoading switches the progress view through a VisibilityRunnable posted to the root view.
 */
package com.obnomex.mol.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.mol.AboCheckable;
import com.obnomex.mol.ExtAbo;
import com.obnomex.mol.MOLActivity;
import com.obnomex.mol.MOLApp;
import com.obnomex.mol.MainActivity;
import com.obnomex.mol.ThemedDialogFragment;
import com.obnomex.mol.Tracker;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.RequestTask;
import com.obnomex.p4p.ResultListener;
import com.obnomex.p4p.billing.CheckResult;
import com.obnomex.p4p.billing.LicenseCheck;
import com.newscope.epaper.waz.R;

@SuppressLint("CutPasteId")
public final class LoginDialogFragment extends ThemedDialogFragment implements View.OnClickListener, ResultListener {

    View progressView;

    EditText loginField;
    EditText passwordField;
    TextView forgotPasswordText;
    TextView helpText;
    Button loginButton;

    ImageView closeButton;

    /**
     * Copied from the fields on each submit; onResult clears only the EditTexts, not these.
     */
    String login;
    String password;

    /**
     * Package-private so LoginEditorActionListener can submit from the keyboard; both callers call
     * setLoading(true) first.
     */
    final void submitLogin() {
        login = loginField.getText().toString();
        password = passwordField.getText().toString();

        ((MainActivity) getActivity()).hideKeyboard(loginField);
        loginField.clearFocus();
        passwordField.clearFocus();

        MOLApp.getInstance();
        // The created object is used as a LicenseCheck here, and onResult also casts it to
        // AboCheckable.
        LicenseCheck check = (LicenseCheck) MOLApp.create(login, password);
        ((new RequestTask(check, this))).execute(new Void[]{null});
        Tracker.trackEvent(getActivity(), "Login-Dialog / Anmelden", null, 0L);
    }

    @Override
    public void onResult(CheckResult result, LicenseCheck check) {

        try {
            // The loading state ends first, for every outcome.
            setLoading(false);
            // The check passed in must also be an AboCheckable; only the success branch reads it.
            AboCheckable extCheck = (AboCheckable) check;
            if (result == CheckResult.INVALID) {

                P4PActivity currentActivity = getP4PActivity();
                // With no activity or no message, an invalid result shows nothing beyond hiding
                // the loading state.
                if (currentActivity != null && check.getMessage() != null) {

                    if ((check instanceof ExtAbo) && (((ExtAbo) (check)).isAccessDenied())) {
                        final ExtAbo alc = (ExtAbo) check;

                        AlertDialog.Builder b = new AlertDialog.Builder(currentActivity);
                        b.setMessage(alc.getMessage());
                        b.setNegativeButton(R.string.extAboForceLoginCancel, null);
                        // Proceed retries with the same check in forced mode; cancel only closes
                        // the alert.
                        b.setPositiveButton(R.string.extAboForceLoginProceed, new ForceLoginClickListener(this, alc));
                        b.setCancelable(false);

                        AlertDialog dialog = b.create();
                        // Not cancelable and not closed by outside touches, so one of the two
                        // buttons must be chosen.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    } else {
                        currentActivity.showMessageAlert(null, check.getMessage(), getString(R.string.OK), null);
                    }

                }

            } else if (result == CheckResult.FAILED_TO_CHECK) {

                // The app's current activity must be a MOLActivity for this cast.
                MOLActivity currentActivity = (MOLActivity) App.getInstance().getActivity();
                if (currentActivity != null) {
                    currentActivity.showNoInternetDialog();
                }

            } else {
                setLoading(false);
                loginField.setText("");
                passwordField.setText("");

                ((MainActivity) getActivity()).updateLoginState(true);

                FragmentManager man = getFragmentManager();
                // Pops the top back-stack entry right away, if there is one.
                if (man.getBackStackEntryCount() > 0) {
                    man.popBackStackImmediate();
                }

                // A valid login without any subscription shows a notice and then calls logout on
                // the check.
                if (extCheck.isEmpty()) {
                    P4PActivity currentActivity = App.getInstance().getActivity();
                    if (currentActivity != null) {
                        currentActivity.showAlert(R.string.extAboNoAbosTitle, R.string.extAboNoAbosMsg, R.string.OK, null);
                    }
                    check.logout();
                }
            }
        } catch (Throwable e) {

        }


    }


    /**
     * Does nothing when the fragment has no view; otherwise the change is queued on the view's UI
     * thread, so it can be called from the request callback.
     */
    protected void setLoading(final boolean loading) {
        View root = getView();
        if (root == null) {
            return;
        }

        root.post(new VisibilityRunnable(this, loading));
    }

    @Override
    public void onClick(View v) {


        // Close works offline; every other view first needs a network, so offline taps only show
        // the no-internet dialog.
        if (v == closeButton) {

            dismiss();

        } else if (!(DeviceSettings.isNetworkAvailable())) {

            MOLActivity currentActivity = (MOLActivity) App.getInstance().getActivity();
            if (currentActivity != null) {
                currentActivity.showNoInternetDialog();
            }

        } else if (v == loginButton) {

            setLoading(true);
            submitLogin();

        } else if (v == forgotPasswordText) {

            // Opens InappBrowserActivity with the value ExtAbo.save returns.
            InappBrowserActivity.launch((MainActivity) getActivity(), ExtAbo.save(), null, false);
            Tracker.trackEvent(getActivity(), "Login-Dialog / Kennwort vergessen", null, 0L);

        } else if (v == helpText) {

            ((MainActivity) getActivity()).openMenuPage(R.id.menuHelpBtn);
        }


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.extabo_login_dialog_fragment, container, false);

        closeButton = (ImageView) view.findViewById(R.id.extAboCloseBtn);
        closeButton.setOnClickListener(this);

        loginField = (EditText) view.findViewById(R.id.extAboLoginEdit);
        passwordField = (EditText) view.findViewById(R.id.extAboPasswordEdit);
        // The keyboard action on the password field submits the login just as the button does.
        passwordField.setOnEditorActionListener(new LoginEditorActionListener(this));
        loginButton = (Button) view.findViewById(R.id.extAboLoginBtn);
        loginButton.setOnClickListener(this);

        forgotPasswordText = (TextView) view.findViewById(R.id.extAboRefreshPasswordText);
        MOLApp.getInstance();
        ExtAbo.save();
        forgotPasswordText.setOnClickListener(this);

        helpText = (TextView) view.findViewById(R.id.extAboOpenHilfeText);
        helpText.setOnClickListener(this);

        progressView = view.findViewById(R.id.extAboProgress);

        return view;
    }


    @Override
    public void onResume() {

        super.onResume();


    }


}

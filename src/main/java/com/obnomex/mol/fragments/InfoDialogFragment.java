/*
 * Runs a tabbed info dialog whose help, imprint and privacy buttons each load a page into one web
 * view and disable the active tab's button. Each page load is posted 300 ms later through a page
 * runnable, which prefers HTML text from the app cache over a bundled asset. selectedTab holds the
 * tab to show on resume and is restored from the saved state; currentTab tracks the tab picked
 * since and is the one saved. The fragment also filters the web view's URLs to route mailto links
 * and the opt-in link.
 */
package com.obnomex.mol.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.obnomex.mol.MainActivity;
import com.obnomex.mol.ThemedDialogFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.UrlFilter;
import com.newscope.epaper.waz.R;

public final class InfoDialogFragment extends ThemedDialogFragment implements OnClickListener, UrlFilter
{
	WebView webView;
	
	Button helpButton;
	Button impressumButton;
	Button privacyButton;
	ImageView closeButton;
	
	protected int selectedTab;
	int currentTab;

	/**
	 * Re-enables the first disabled button in help, imprint, privacy order; if help and imprint
	 * are both enabled, privacy is enabled.
	 */
	private void resetTabButtons() {
		if(!helpButton.isEnabled()) helpButton.setEnabled(true);
		else if (!impressumButton.isEnabled()) impressumButton.setEnabled(true);
		else privacyButton.setEnabled(true);
	}
	/**
	 * Used by the help tab; the cache is read now, while the page loads 300 ms later.
	 */
	private void showPrivacy() {
		final String data = App.get().getCache().getText("privacy.html");
		webView.postDelayed(new PrivacyPageRunnable(this, data), 300);
	}
	private void showImpressum() {
		final String data = App.get().getCache().getText("impressum.html");
		webView.postDelayed(new ImpressumPageRunnable(this, data), 300);
	}
	private void showPrivacyPolicy() {
		webView.postDelayed(new PrivacyPolicyPageRunnable(this), 300);
	}
	public void setSelectedTab(final int tabBtnId) {
		selectedTab = tabBtnId;
	}
	
	@Override
	public final boolean accept(final String url) {
		// Mail links from the help tab go to the activity's feedback mail and return its result;
		// from other tabs an ACTION_SENDTO intent is started, with an alert if no mail app exists.
		if (url.startsWith("mailto:")) {
			if (selectedTab == R.id.menuHelpBtn) return ((MainActivity)getActivity()).sendFeedbackEmail(url);
			else {
				final Intent i = new Intent(Intent.ACTION_SENDTO);
        		i.setType("message/rfc822");
        		i.setData(Uri.parse(url));
        		try{startActivity(i);}
        		catch(ActivityNotFoundException ex) {
        			((MainActivity)getActivity()).showAlert(0, R.string.noEmailAppFound, R.string.OK, null);
        		}
        		return true;
			} 
		}
		else if (url.contains("ga_optin_dialog")) {
			((MainActivity)getActivity()).showOptInDialog();
			// Any URL containing the opt-in marker opens the opt-in dialog and counts as handled.
			return true;
		}
		else return false;
	}
	

	
	@Override
	public final void onClick(final View v) {
		if (v == closeButton) dismiss();
		else {
			if (v == helpButton) {
				currentTab = R.id.menuHelpBtn;
				// resetTabButtons runs before the new button is disabled, so the previously active
				// button becomes clickable again.
				resetTabButtons();
				helpButton.setEnabled(false);
				showPrivacy();
			}
			else if (v == impressumButton) {
				currentTab = R.id.menuImpressumBtn;
				resetTabButtons();
				impressumButton.setEnabled(false);
				showImpressum();
			}
			else if (v == privacyButton) {
				currentTab = R.id.menuPrivacyBtn;
				resetTabButtons();
				privacyButton.setEnabled(false);
				showPrivacyPolicy();
			}
		}
		// Runs for the close button too, so selectedTab always ends equal to currentTab.
		this.selectedTab = this.currentTab;
	}
	
	
	@Override
	public final void onCreate(final Bundle state) {
		super.onCreate(state);
		if (state != null) selectedTab = state.getInt("selectedTab");
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
       final View v = inflater.inflate(R.layout.info_dialog_fragment, container, false);
       closeButton = (ImageView)v.findViewById(R.id.infoCloseBtn);
       helpButton = (Button)v.findViewById(R.id.infoHelpBtn);
       impressumButton = (Button)v.findViewById(R.id.infoImpressumBtn);
       privacyButton = (Button)v.findViewById(R.id.infoPrivacyBtn);
       
       closeButton.setOnClickListener(this);
       helpButton.setOnClickListener(this);
       impressumButton.setOnClickListener(this);
       privacyButton.setOnClickListener(this);
       
       webView = (WebView)v.findViewById(R.id.infoWebView);
       // The web view's URLs are filtered through accept.
       InappBrowserActivity.setupWebViewClient(webView, null, true).setFilter(this);
       return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// currentTab starts from the restored or preset tab; a tab id matching no button leaves
		// every button enabled and loads no page.
		this.currentTab = selectedTab;
		if(selectedTab == R.id.menuHelpBtn) {
			helpButton.setEnabled(false);
			showPrivacy();
		}
		else if(selectedTab == R.id.menuImpressumBtn) {
			impressumButton.setEnabled(false);
			showImpressum();
		}
		else if(selectedTab == R.id.menuPrivacyBtn) {
			privacyButton.setEnabled(false);
			showPrivacyPolicy();
		}
	} 
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves currentTab, which onCreate reads back into selectedTab.
		outState.putInt("selectedTab", currentTab);
	}
}

/*
 * Builds the info page as one formatted string from the app config, the device settings and the
 * last init result, and shows it in a single text view.
 */
package com.obnomex.pdftest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.newscope.epaper.waz.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.P4PFragment;

/**
 * Info page of the menu: app version, config entry, server, device and the state of the last
 * init. It is added above the grid, so its opaque view takes the touches.
 */
public final class InfoFragment extends P4PFragment {

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_info, container, false);
		AppConfig config = AppConfig.instance;
		// Before the first init there is no state and no device settings yet.
		InitResult state = App.getInstance().getState();
		DeviceSettings settings = DeviceSettings.getInstance();
		// The arguments fill the pdftest_info format in order. With no init yet, status and
		// document count show 0, and a null document list also counts as 0. A missing
		// DeviceSettings shows "-" as the device id.
		String text = getString(R.string.pdftest_info, config.appName, config.getAppVersion(), config.getDisplayName(),
				config.companiesUrl, config.getDeviceDescription(), settings == null ? "-" : settings.getDeviceIdLabel(),
				state == null ? 0 : state.getStatus(),
				state == null || state.getDocuments() == null ? 0 : state.getDocuments().size());
		((TextView) view.findViewById(R.id.info_text)).setText(text);
		return view;
	}
}

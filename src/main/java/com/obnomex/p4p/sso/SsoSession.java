/*
 * Wraps the device-wide SSO user id for one app id, reading, setting and clearing it through the
 * DeviceSettings singleton. That singleton must be loaded before a session is made and before any
 * of its methods run. The session itself stores only the app id, so two sessions of the same app
 * are equal and work on the same stored user id.
 */
package com.obnomex.p4p.sso;

import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.InitResult;

/**
 * The P4P single sign-on of this device for the app id of a loaded config: the SSO user id the
 * server gave (p4pssoId) is kept in the device settings (key 15) and sent with the requests.
 */
public final class SsoSession {

	private final String appId;

	/**
	 * @throws IllegalArgumentException if the state has no config or the settings are not loaded
	 */
	public SsoSession(InitResult state) {
		if (state == null || state.getMainJson() == null || DeviceSettings.getInstance() == null) {
			throw new IllegalArgumentException("no config for a sso session");
		}
		this.appId = state.getMainJson().getAppId();
	}

	/**
	 * @return the SSO user id, null if none
	 */
	public String getUserId() {
		return DeviceSettings.getInstance().getString(15, null);
	}

	/**
	 * Keeps the SSO user id the server gave; a change is posted as evSsoIdChanged.
	 */
	public void setUserId(String userId) {
		DeviceSettings.getInstance().setSsoId(userId);
	}

	/**
	 * Signs off: the SSO user id is dropped.
	 */
	public void disconnect() {
		DeviceSettings.getInstance().setSsoId(null);
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hashCode use only appId, a null appId included, so the two always agree.
		if (!(o instanceof SsoSession)) {
			return false;
		}
		String other = ((SsoSession) o).appId;
		return appId == null ? other == null : appId.equals(other);
	}

	@Override
	public int hashCode() {
		return appId == null ? 0 : appId.hashCode();
	}
}

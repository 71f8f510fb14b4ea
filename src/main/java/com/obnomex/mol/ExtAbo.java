/*
 * License check that logs in to the sign-in server, keeps the returned auth token and turns the
 * entitled product ids into a map from product group key to release dates. An issue is accepted
 * only when its catalog root key maps to a list holding its exact release date. fetchStatus drives
 * the network flow: an optional login, then the entitlements fetch, with one token renewal and
 * retry on a 401. The token and the map persist through writeState and readState in a fixed order.
 * A new login runs SyncAboTask with true, unregister runs it with false, and logout runs
 * LogoutTask only while a token exists.
 */
package com.obnomex.mol;

import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.billing.CheckResult;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.LicenseCheck;
import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;
import com.newscope.epaper.waz.R;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ExtAbo extends LicenseCheck implements AboCheckable {
	
	/**
	 * Converts between the eight-digit date strings in product ids and Date, and builds the value
	 * returned by getValues.
	 */
	private static final SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
	private static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd.MM.yyyy");
	
	/**
	 * Null for the no-argument constructor until a fetch succeeds or readState restores at least
	 * one group; while null, accepts returns false.
	 */
	private Map<String, List<Date>> issueDates;
	
	/**
	 * Package-private so LogoutTask can send it to the destroy endpoint.
	 */
	String authToken;
	
	/**
	 * Cleared after a successful login or after an error other than msgcode 10002, so later checks
	 * skip the login request.
	 */
	private String username, password;
	
	private boolean invalidCredentials = false;
	private boolean forceLogin = false;
	
	/**
	 * Builds the lost-password page URL for a webview, passing the device id as uuid.
	 */
	public static String save() {
		return MOLApp.getInstance().getSignInServerUrl() + "/gui/lostpassword?context=webview&uuid=" + DeviceSettings.getInstance().getDeviceId();
	}

	/**
	 * Returns the token destroy endpoint that LogoutTask posts the token to.
	 */
	public static String load() {
		return MOLApp.getInstance().getSignInServerUrl() + "/authtoken/destroy";
	}

	private static String getProductIdsUrl() {
		return MOLApp.getInstance().getSignInServerUrl() + "/entitlements/productIds";
	}

	/**
	 * A parse failure yields null; the status read that follows in fetchStatus or LogoutTask then
	 * throws, and their catch-all handlers turn that into FAILED_TO_CHECK or a null result.
	 */
	protected AuthResponse parseResponse(String xml) {
		AuthResponse resp = null;
		
		try {
			resp = new AuthResponse(this, xml);
		} catch (Throwable t) { }
		
		return resp;
	}
	
	public ExtAbo() {
		super(0, false);
		// issueDates == null -> Funktionen werden nicht aktiviert
	}
	
	/**
	 * The credentials are held until the next fetchStatus sends them to the login endpoint.
	 */
	public ExtAbo(String username, String password) {
		super(0, true);
		
		this.username = username;
		this.password = password;
	}
	
	@Override
	public void logout() {
		// The destroy request runs on a background thread in LogoutTask.
		if (authToken != null) new LogoutTask(this).execute((Void) null);
	}
	
	public void setForceLogin(boolean forceLogin) {
		this.forceLogin = true;
	}
	
	@Override
	protected boolean readState(DataInput dataInput) throws IOException {
		// Fields are read in the same order writeState writes them: token, group count, then for
		// each group its key, its date count and the dates as epoch milliseconds.
		authToken = dataInput.readUTF();
		
		int numIssues = dataInput.readInt();

        // A count of zero leaves issueDates as it was instead of replacing it with an empty map.
        if (numIssues > 0) {
            this.issueDates = new HashMap<String, List<Date>>();

            for (int i = 0; i < numIssues; i++){
                String productGroupName = dataInput.readUTF();

                int numDates = dataInput.readInt();

                List<Date> dates = new ArrayList<Date>();

                for (int j = 0; j < numDates; j++) {
                    dates.add(new Date(dataInput.readLong()));
                }

                this.issueDates.put(productGroupName, dates);
            }
        }
		
		return true;
	}
	
	@Override
	protected boolean writeState(DataOutput dataOutput) throws IOException {
		// Without a token nothing is written and false is returned.
		if (authToken == null) return false;
		
		dataOutput.writeUTF(authToken);
		
		// A null map is written as a count of 0, which readState reads back without creating a
		// map.
		if (issueDates == null) {
            dataOutput.writeInt(0);
        } else {
            dataOutput.writeInt(issueDates.keySet().size());

            for (String productGroupName : issueDates.keySet()){
                dataOutput.writeUTF(productGroupName);

                List<Date> dates = issueDates.get(productGroupName);

                dataOutput.writeInt(dates.size());

                for (Date date : dates){
                    dataOutput.writeLong(date.getTime());
                }
            }
        }

		return true;
	}
	
	@Override
	public boolean isEmpty() {
		return (issueDates == null || issueDates.isEmpty());
	}
	
	@Override
	public boolean accepts(Issue issue) {
		if (issueDates == null) return false;		

        // The match needs both the group key and a stored Date equal to the release date, which
        // Date compares by millisecond value.
        String productGroupName = issue.getCatalog().getRoot().getKey();

        if (productGroupName == null) return false;

		List<Date> dates = issueDates.get(productGroupName);

        return dates != null && dates.contains(issue.getReleaseDate());
	}
	
	@Override
	public String[] getValues(Issue issue) {
		// Yields one string: group key, a dot, then the release date as yyyyMMdd.
		return new String[] { issue.getCatalog().getRoot().getKey() + "." + compactDateFormat.format(issue.getReleaseDate()) };
	}
	
	@Override
	public long getRecheckInterval() {
		return 1 * 60 * 1000L; // 1 min
	}
	
	public boolean isAccessDenied() {
		return invalidCredentials;
	}
	
	@Override
	protected CheckResult fetchStatus() {
		try {
			AuthResponse resp;
			HashMap<String,String> nvps = new HashMap<String, String>();
			boolean newLogin = false;
			
			// The login step runs only while both credentials are still held.
			if (username != null && password != null){
				nvps.clear();
				nvps.put("uuid", DeviceSettings.getInstance().getDeviceId());
				nvps.put("username", username);
				nvps.put("password", password);

                if (forceLogin) nvps.put("forceLogin", "true");
				
				HttpResult<String> result = HttpHelper.fetchStringWithParams(HttpHelper.defaultClient(), MOLApp.getInstance().getSignInServerUrl() + "/authtoken/login", nvps);
				String xml = result.getBody();
				
				// A transport failure gives FAILED_TO_CHECK, which is kept apart from INVALID, the
				// result of an error status sent by the server.
				if (!result.isSuccessful()) return CheckResult.FAILED_TO_CHECK;
				resp = parseResponse(xml);
				// Any status above 299 is an error; the server text, or a fallback resource string
				// when that is empty, becomes the user message.
				if (resp.status > 299) {
					message = resp.msgText;
					if (message == null || message.length() == 0) message = App.get().getString(R.string.extAboServerError);
					
					// msgcode 10002 keeps the credentials and sets the flag read by
					// isAccessDenied; any other code drops them so they are not sent again.
					if (resp.msgCode != null && resp.msgCode.equals("10002")) invalidCredentials = true;
					else {
						username = null;
						password = null;
					}
					
					return CheckResult.INVALID;
				}

				authToken = resp.authToken;
				// Makes the method run SyncAboTask(true) once the entitlements have loaded.
				newLogin = true;
				
				username = null;
				password = null;
			}
			
			// INVALID when no token was restored and the login reply carried no authToken element.
			if (authToken == null) return CheckResult.INVALID;

			nvps.clear();
			nvps.put("authtoken", authToken);
			
			HttpResult<String> result = HttpHelper.fetchStringWithParams(HttpHelper.defaultClient(), getProductIdsUrl(), nvps);
			String xml = result.getBody();

			if (!result.isSuccessful()) return CheckResult.FAILED_TO_CHECK;
			resp = parseResponse(xml);
			
			// The renew call reuses nvps, which still holds the old token, and adds uuid; an error
			// after renewal or on the retried fetch gives INVALID.
			if (resp.status == 401) {  // token renewal, then retry
				nvps.put("uuid", DeviceSettings.getInstance().getDeviceId());

				result = HttpHelper.fetchStringWithParams(HttpHelper.defaultClient(), MOLApp.getInstance().getSignInServerUrl() + "/authtoken/renew", nvps);
				xml = result.getBody();

				if (!result.isSuccessful()) return CheckResult.FAILED_TO_CHECK;
				resp = parseResponse(xml);
				if (resp.status > 299) return CheckResult.INVALID;

				authToken = resp.authToken;

				// Clearing drops uuid, so the retry sends only the renewed token.
				nvps.clear();
				nvps.put("authtoken", authToken);

				result = HttpHelper.fetchStringWithParams(HttpHelper.defaultClient(), getProductIdsUrl(), nvps);
				xml = result.getBody();

				if (!result.isSuccessful()) return CheckResult.FAILED_TO_CHECK;
				resp = parseResponse(xml);
				if (resp.status > 299) return CheckResult.INVALID;
			}
			
			List<String[]> ids = resp.productIds;
			
			// The map is rebuilt on each successful check, so groups the server stops returning
			// disappear.
			issueDates = new HashMap<String, List<Date>>();
			
			// Pairs are grouped by id: two productIds with the same id and different dates give
			// one key holding two dates.
			if (ids != null) {
				for (int i=0; i<ids.size(); i++) {
					String[] split = ids.get(i);
					String prodId = split[0];
					List<Date> dates = issueDates.get(prodId);

					if (dates == null) {
						dates = new ArrayList<Date>();
						issueDates.put(prodId, dates);
					}
					
					// A date that fails to parse is skipped, but its group key has already been
					// added, possibly with an empty list.
					try {
						dates.add(compactDateFormat.parse(split[1]));
					} catch (Throwable t) {  }
				}	
			}
			
			if (newLogin) new SyncAboTask(this).execute(new Boolean[] { true });
			return CheckResult.VALID;
		} catch (Throwable t) {
			Log.e("eRASMo", "MOLExtAbo: performCheck error", t);
		}
		
		return CheckResult.FAILED_TO_CHECK;
	}
	
	@Override
	public void unregister() {
		super.unregister();
		// After the base unregister, reports deactivation with SyncAboTask(false); LogoutTask
		// calls this after the token is destroyed.
		new SyncAboTask(this).execute(new Boolean[] { false });
	}

	@Override
	public List<String> getWarnings() {
		// One line per stored date, filled into the template with the group's display name and a
		// dd.MM.yyyy date; an exception for a group skips that group's remaining dates.
		ArrayList<String> result = new ArrayList<String>();
		
		if (issueDates != null && !issueDates.isEmpty()) {
			String template = App.get().getString(R.string.settActiveSingleIssueTemplate);

			for (String productGroupName : issueDates.keySet()){
				try {
					ProductGroup group = App.get().getState().getPlacesJson().findGroupByExternalId(productGroupName);

					List<Date> dates = issueDates.get(productGroupName);

					for (Date date : dates){
						String display = String.format(template, group.getName(), displayDateFormat.format(date));
						result.add(display);
					}
				} catch (Throwable t) { }
			}
		}
		
		return result;
	}
	
}

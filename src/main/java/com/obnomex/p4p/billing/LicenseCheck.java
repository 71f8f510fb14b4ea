/*
 * Base for external subscription checks: a subclass supplies fetchStatus and its own state
 * serialization. This class keeps the validation and failure times, persists them in the
 * subscription storage, and tracks checks in a shared registry. A VALID result records the time
 * and registers the check as a tag provider of the storage; INVALID removes it together with its
 * saved block. getDueChecks decides which registered checks are returned, allowing one recheck
 * interval after validation plus seven days after a failure is first recorded. sendReport is a
 * separate static helper that posts device and product details to the report URL.
 */
package com.obnomex.p4p.billing;

import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.util.HttpHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public abstract class LicenseCheck implements Selector {	
	/**
	 * Registered checks keyed by store id; every read and change in this class happens inside
	 * synchronized (registry).
	 */
	public static final SparseArray<LicenseCheck> registry = new SparseArray<LicenseCheck>();

	/**
	 * Server time of the last VALID result, or null if never validated.
	 */
	private Date validatedAt;
	/**
	 * Server time of the first failure after a validation; cleared by the next VALID result.
	 */
	private Date failedAt;
	protected String message;
	private int storeId;
	
	public LicenseCheck(int storeId, boolean dontLoad) {
		this.validatedAt = null;
		this.failedAt = null;		
		this.message = null;		
		this.storeId = 0;
		
		// Unless dontLoad is set, restores saved state; only when a saved block exists does the
		// instance take the registry slot for this.storeId, replacing any other instance there and
		// swapping the storage's tag provider to match.
		if (!dontLoad) {
			if (load()) {
				synchronized (registry) {
					LicenseCheck c = registry.get(this.storeId);
					if (c == null) {
						registry.put(this.storeId, this);
						App.getInstance().getStorage().addTagProvider(this);
					} else if (c != this) {
						registry.remove(this.storeId);
						registry.put(this.storeId, this);
						App.getInstance().getStorage().removeTagProvider(c);
						App.getInstance().getStorage().addTagProvider(this);
					}
				}
			}
		}
	}
		
	/**
	 * Adds each check from getDueChecks as a tag provider of store and returns whether there was
	 * at least one.
	 */
	public static boolean forEachCheck(SubscriptionStore store) {
		boolean ret = false;
		
		List<LicenseCheck> checks = getDueChecks();
		if (!checks.isEmpty()) {
			ret = true;
			for (LicenseCheck lc:checks) {
				store.addTagProvider(lc);
			}			
		}
		return ret;
	}

	/**
	 * Posts device, app and product details; any exception, including one from the network call,
	 * yields false instead of propagating.
	 */
	public static boolean sendReport(final int[] pdfPlaceIds, final String productId, final boolean exists) {
		try {
			String udid = DeviceSettings.getInstance().getDeviceId();
			String appid = DeviceSettings.getInstance().getString(11, (String) null);
			String app = AppConfig.instance.appVersion;
			App.getInstance().isSandbox();
			String sys = "Android-"+AppConfig.instance.getOsVersion();
			// The OS field is capped at 16 characters.
			if (sys.length() > 16) {
				sys = sys.substring(0, 16);
			}
			// The device field stays within 32 characters as manufacturer;model;screenClass.
			// Example: screen class "xl" gives mclen 29; model "M1" becomes "M1;xl", leaving hmftn
			// 27, so manufacturer "Maker" is prepended in full as "Maker;M1;xl". A longer
			// manufacturer is cut to hmftn-1 characters, and it is dropped when hmftn is 3 or
			// less.
			int mclen = 32 - (1+AppConfig.instance.getScreenClass().length());
			String c1 = Build.MODEL;
			if (c1.length() < mclen) {
				c1 += (";"+AppConfig.instance.getScreenClass());
				int hmftn = (32-c1.length());
				if (hmftn > Build.MANUFACTURER.length()) {
					c1 = Build.MANUFACTURER+";"+c1; 
				} else if (hmftn > 3) {
					c1 = Build.MANUFACTURER.substring(0, hmftn-1)+";"+c1;
				}	
			} else {
				// When the model is too long, it is cut to mclen characters so that model, ";" and
				// the screen class total exactly 32.
				c1 = Build.MODEL.substring(0, mclen)+";"+AppConfig.instance.getScreenClass();
			}
			
			String locale = Locale.getDefault().toString();
			String cc = DeviceSettings.getInstance().getString(1, "de");
			String appName = AppConfig.instance.getDisplayName();
			
			HashMap<String, String> fieldArray = new HashMap<String, String>();
			fieldArray.put("udid", udid);
			fieldArray.put("country", cc);
			fieldArray.put("language", locale);
			fieldArray.put("device", c1);
			fieldArray.put("os", sys);
			fieldArray.put("app", app);
			fieldArray.put("application_id", appName);
			fieldArray.put("sys", AppConfig.instance.getPlatform());
			if (appid != null) {
				fieldArray.put("appid", appid);
			}
			JSONArray jPdfPlaces = new JSONArray();
			// Only the first id is sent, so pdfPlaceIds must hold at least one element.
			for (int i = 0; i <= 0; i++) {
				jPdfPlaces.put(pdfPlaceIds[i]);
			}
			fieldArray.put("pdf_place_id", jPdfPlaces.toString());
			if (productId != null) {
				String phs = productId;
				// The product id is capped at 12 characters.
				if (phs.length() > 12) {
					phs = phs.substring(0, 12);
				}
				fieldArray.put("abotype", phs);
			}
			
			String status = exists ? "1" : "0";
			fieldArray.put("status", status);

			return HttpHelper.fetchWithParamsDefault(App.getInstance().getState().getMainJson().getAboReportUrl(), fieldArray).isSuccessful();
		} catch (Throwable error) {
			error.printStackTrace();
			return false;
		}		
	}
	
	// storage slot of this check's saved state
	private int isEmpty() {
		// Example: store id 5 uses slot 10005.
		return this.storeId+10000;
	}
	
	/**
	 * Block layout: validatedAt and failedAt as epoch milliseconds, with 0 meaning null, followed
	 * by the subclass state. Returns the storage save result; any error gives false.
	 */
	private synchronized boolean save() {
		boolean ret = false;
		try {
			SubscriptionStore store = App.getInstance().getStorage();
			int slot = isEmpty();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);
			daos.writeLong(validatedAt == null ? 0 : validatedAt.getTime());
			daos.writeLong(failedAt == null ? 0 : failedAt.getTime());			
			writeState(daos);
			
			store.putBlock(slot, baos.toByteArray());
			ret = store.save();
		} catch (Throwable error) {
		}
		return ret;
	}
	
	/**
	 * Reads the layout written by save; returns false when no block exists or reading throws.
	 */
	private synchronized boolean load() {
		boolean ret = false;
		try {
			int slot = isEmpty();
			SubscriptionStore store = App.getInstance().getStorage();
			byte[] buffer = store.getBlock(slot);
			if (buffer != null) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
				long date1 = dis.readLong();
				if (date1 == 0) {
					validatedAt = null;
				} else {
					validatedAt = new Date(date1);
				}
				long date2 = dis.readLong();
				if (date2 == 0) {
					failedAt = null;
				} else {
					failedAt = new Date(date2);
				}
				readState(dis);
				ret = true;
			} 
		} catch (Throwable error) {			
		}
		return ret;
	}
	
	/**
	 * Collects registered checks that are still within their window, measured in server time. A
	 * check within getRecheckInterval of validatedAt is included. Once past it, the first call
	 * stamps failedAt, saves and includes the check; later calls include it only while less than
	 * seven days have passed since failedAt. Checks never validated are left out. Example:
	 * validated 30 hours ago with the one-day interval and failedAt set 2 days ago, so the check
	 * is included.
	 */
	public static List<LicenseCheck> getDueChecks() {
		List<LicenseCheck> checks = new ArrayList<LicenseCheck>();
		synchronized (registry) {			
			for (int i = 0; i < registry.size(); i++) {				
				LicenseCheck c = registry.get(registry.keyAt(i));
				boolean bAdd = false;
				if (c.validatedAt != null) {
					long diff = DeviceSettings.getInstance().getServerDate().getTime() - c.validatedAt.getTime();
					if (diff > 0 && diff < c.getRecheckInterval()) {
						bAdd = true;
					} else {
						if (c.failedAt == null) {
							c.failedAt = DeviceSettings.getInstance().getServerDate();					
							c.save();
							bAdd = true;
						} else {
							long diff2 = DeviceSettings.getInstance().getServerDate().getTime() - c.failedAt.getTime();
							// seven days
							if (diff2 > 0 && diff2 < 604800000L) {
								bAdd = true;
							} else {
								bAdd = false;
							}
						}
					}					
				}
				if (bAdd) {
					checks.add(c);
				}
			}
		}
		return checks;
	}
	
	/**
	 * Snapshot of every registered check, taken under the registry lock.
	 */
	public static List<LicenseCheck> getAllChecks() {
		List<LicenseCheck> checks = new ArrayList<LicenseCheck>();
		synchronized (registry) {			
			for(int i = 0; i < registry.size(); i++) {				
				LicenseCheck c = registry.get(registry.keyAt(i));
				checks.add(c);
			}
		}
		return checks;
	}
	
	/**
	 * Drops this check and its saved block, then tells the app that document access may have
	 * changed.
	 */
	public void logout() {
		unregister();
		App.getInstance().notifyDocAccessUpdated();
	}
	
	public List<String> getWarnings() {
		return null;
	}
	/**
	 * Subclass data is stored after the two dates in the saved block; readState reads what
	 * writeState wrote.
	 */
	protected abstract boolean readState(DataInput dis) throws IOException;
	protected abstract boolean writeState(DataOutput dis) throws IOException;
	// one day
	public long getRecheckInterval() {
		return 86400000L;
	}	
	/**
	 * Asks the license source once; a FAILED_TO_CHECK result makes check retry.
	 */
	protected abstract CheckResult fetchStatus();
	
	/**
	 * Removes whatever instance holds this store id, not necessarily this one, then deletes the
	 * saved block and saves the storage.
	 */
	public void unregister() {
		synchronized (registry) {
			LicenseCheck c = registry.get(this.storeId);
			registry.remove(this.storeId);
			if (c != null) {
				App.getInstance().getStorage().removeTagProvider(c);
			}
			
			App.getInstance().getStorage().removeBlock(isEmpty());
			App.getInstance().getStorage().save();
		}
	}
		
	public final String getMessage() {
		return message;
	}
	
	/**
	 * Blocking: calls fetchStatus up to three times and sleeps five seconds after each
	 * FAILED_TO_CHECK, so a check that fails every time takes about 15 seconds plus the fetch
	 * time.
	 */
	public final CheckResult check() {
		this.message = null;
		CheckResult res = CheckResult.FAILED_TO_CHECK;
		final int tries = 3;		
		for (int j = 0; j < tries; j++) {
			res = fetchStatus();			
			if (res != CheckResult.FAILED_TO_CHECK) {
				break;
			} else {
				try {
					Thread.sleep(5*1000);
				} catch (Throwable error) {
				}
				Log.e("ExtAbo", "check retry "+(j+1));
			}
		}
		switch(res) {
			case FAILED_TO_CHECK: {
				// A failure starts the grace period only when the check was validated before, and
				// only the first failure's time is kept.
				if (this.validatedAt != null) {
					if (failedAt == null) {
						this.failedAt = DeviceSettings.getInstance().getServerDate();											
						this.save();
					}
				}
				break;
			} case VALID: {
				// Success resets the grace period and makes this instance the registered and
				// persisted one.
				this.validatedAt = DeviceSettings.getInstance().getServerDate();
				this.failedAt = null;
				synchronized (registry) {
					LicenseCheck c = registry.get(this.storeId);
					if (c == null) {
						registry.put(this.storeId, this);
					} else if (c != this) {
						registry.remove(this.storeId);
						registry.put(this.storeId, this);
						App.getInstance().getStorage().removeTagProvider(c);						
					}
					App.getInstance().getStorage().addTagProvider(this);					
				}
				
				this.save();
								
				App.getInstance().notifyDocAccessUpdated();
				break;
			} case INVALID: {
				// An explicit INVALID drops the check and its stored state at once, with no grace
				// period.
				unregister();									
				App.getInstance().notifyDocAccessUpdated();
				break;
			}
		}
		return res;
	}	
	/**
	 * True when never validated, when a failure is pending, when server time is earlier than
	 * validatedAt, or when more than getRecheckInterval has passed.
	 */
	public final boolean isCheckDue() {
		if (this.validatedAt != null && failedAt == null) {
			long diff = DeviceSettings.getInstance().getServerDate().getTime() - this.validatedAt.getTime();
			if (diff <0 || diff > getRecheckInterval()) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
}

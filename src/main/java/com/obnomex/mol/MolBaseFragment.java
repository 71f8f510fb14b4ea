package com.obnomex.mol;

import android.view.View;

import com.obnomex.p4p.InitListener;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.P4PFragment;

import java.text.SimpleDateFormat;

/**
 * Basis-Fragment
 *
 */
public abstract class MolBaseFragment extends P4PFragment implements InitListener {

    /**
     * Shared by all fragments; SimpleDateFormat is not thread-safe, so use only on the UI thread.
     */
    public static final SimpleDateFormat dateFormat;
    public static final SimpleDateFormat weekdayDateFormat;
	
    static {
    	dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    	weekdayDateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy");
    }
	
	@Override
	public final void onResult(InitResult result) { }
	
	/**
	 * Sollte überschrieben werden um die Back-Taste für eine Fragment-spezifische Funktion zu verwenden
	 * - sollte dann `true` sein!
	 */
	public boolean shouldInterceptBack() {
		return false;
	}
	
	/**
	 * Legt fest, ob der Seitenmenü-Knopf gesperrt ist
	 */
	public boolean isDrawerLocked() {
		return false;
	}
	
	/**
	 * Used to identify the page, for example RefreshRunnable checks for PageType.KIOSK before
	 * casting.
	 */
	public abstract int getPageType();
	
	public void onPageSelected() {}
	
	public boolean handleViewClick(View view) {
		return false;
	}
	
}

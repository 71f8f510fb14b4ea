package com.obnomex.p4p.billing;

import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.util.PersistentCache;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Persistent store of server data keyed by small integer types; decoded objects are memoized in
 * itemsByType and the cache dates track when each type was fetched.
 */
public class DataCache extends PersistentCache {

	public static final Throwable OLD_VERSION_ERROR = new IllegalArgumentException("cached data in older version");
	public static final String SIMPLE_NAME = DataCache.class.getSimpleName();
	private static DataCache instance = null;
	private String baseName;
	private byte[] initialData;
	
	private SparseArray<CacheEntry> itemsByType = new SparseArray<>();
	private Date cacheDate6, cacheDate8, cacheDate13, cacheDate11, cacheDate7, cacheDate9;
	private boolean loaded = false;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private String variant;
    private DataCache(String baseName, String variant, byte[] initialData) {
        // The file name is a hash of base name and variant, so each variant has its own separate
        // store.
        super(App.get().getApplicationContext(), DeviceSettings.md5(baseName + "." + variant), initialData);
        this.baseName = baseName;
        this.initialData = initialData;
        this.variant = variant;
    }

	public static void init(String baseName, String variant, byte[] initialData) {
		instance = new DataCache(baseName,variant,initialData);
	}

    public static DataCache getInstance() {
        return instance;
    }
	
	public final void putAppConfig(AppConfig appCfg) {
		itemsByType.put(1, appCfg);
	}

	public final void putAppImages(IssueList appImages) {
		itemsByType.put(12, appImages);
	}
	
	public final void putUserData(ProductCatalog uD) {
		itemsByType.put(2, uD);
	}
	
	public final void putContentIndex(ProductCatalog2 cI) {
		itemsByType.put(3, cI);
	}

	public final void putPromoData(StringList promo) {
		itemsByType.put(10, promo);
	}
	
	public final void putUserSession(ProductList uS) {
		itemsByType.put(5, uS);
	}
	
	public final void putDownloads(ItemList dL) {
		itemsByType.put(4, dL);
	}
	
	/**
	 * JSON-backed types are stored as strings, all others through their own write; any failure
	 * returns false without saving.
	 */
	@Override 
	public final synchronized boolean save() {
		try {
			long start = System.currentTimeMillis();
			for (int i = 0; i < itemsByType.size(); i++) {
				CacheEntry obj = itemsByType.valueAt(i);
				
				if (obj instanceof ProductCatalog2) {
					putString(3, ((ProductCatalog2) obj).getJson());
				} else if (obj instanceof ProductList) {
					putString(5, ((ProductList) obj).getJson());
				} else if (obj instanceof AppConfig) {
					putString(1, ((AppConfig) obj).getJsonString());
				} else {
					int type = itemsByType.keyAt(i);
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					
					obj.write(dos);
					
					putBytes(type, baos.toByteArray());
				
				}
			}
			
			return super.save();
		} catch (Throwable t) {
		}
		return false;
	}
	
	/**
	 * A different variant replaces the singleton with a new, not-yet-loaded cache and returns
	 * false; callers must use getInstance again afterwards.
	 */
	public final boolean switchVariant(String v) {
		if (v != null && !v.equals(variant)) {
			instance = new DataCache(baseName, v, initialData);
			
			return false;
		} else {
			return loaded;
		}
	}

	public final ProductList loadUserSession(ProductCatalog catalog) {
		ProductList session = null;
		try {
			long start = System.currentTimeMillis();
			String sessionJson = getString(5);
            if (sessionJson != null) {
                session = ProductList.fromJson(sessionJson, catalog);
                itemsByType.put(5, session);
            }
		} catch (Throwable t) {
			// Corrupt session data is dropped so the next load does not fail the same way.
			removeString(5);
		}
		return session;
	}
	
	/**
	 * Passing null or an unparsable date resets the date to the epoch and removes the stored
	 * string.
	 */
	public final void setCacheDate6(String date) {
		try {
			cacheDate6 = dateFormat.parse(date);
			putString(6, date);
		} catch (Exception e) {
			cacheDate6 = new Date(0);
			removeString(6);
		}
	}
	
	@Override
	public final synchronized boolean load() {
		long start = System.currentTimeMillis();
		boolean ok = super.load();
		
		try {
			// A missing or bad stored date falls back to the epoch, forcing a refresh of that
			// type.
			cacheDate6 = dateFormat.parse(getString(6));
		} catch (Throwable t) {
			cacheDate6 = new Date(0);
		}
		try {
			cacheDate8 = dateFormat.parse(getString(8));
		} catch (Throwable t) {
			cacheDate8 = new Date(0);
		}
		try {
			cacheDate13 = dateFormat.parse(getString(13));
		} catch (Throwable t) {
			cacheDate13 = new Date(0);
		}
		try {
			cacheDate11 = dateFormat.parse(getString(11));
		} catch (Throwable t) {
			cacheDate11 = new Date(0);
		}
		try {
			cacheDate7 = dateFormat.parse(getString(7));
		} catch (Throwable t) {
			cacheDate7 = new Date(0);
		}
		try {
			cacheDate9 = dateFormat.parse(getString(9));
		} catch (Throwable t) {
			cacheDate9 = new Date(0);
		}
		
		loaded = true;
		return ok;
	}
	
	public final void setCacheDate8(String date) {
		try {
			cacheDate8 = dateFormat.parse(date);
			putString(8, date);
		} catch (Exception e) {
			cacheDate8 = new Date(0);
			removeString(8);
		}
	}
	
	public final ProductCatalog getUserData() {
		ProductCatalog uD = (ProductCatalog) itemsByType.get(2);
		if (uD == null) {
			long start = System.currentTimeMillis();
			try {
				DataInputStream data = getDataStream(2);
				if (data != null) {
					uD = new ProductCatalog();
					uD.readFrom(data);
					itemsByType.put(2, uD);
				}
			} catch (Throwable t) {
				// Unreadable data is removed together with its date, so it will be fetched again.
				removeBytes(2);
				setCacheDate6(null);
				uD = null;
			}
		}
		
		return uD;
	}

	public final void setCacheDate13(String date) {
		try {
			cacheDate13 = dateFormat.parse(date);
			putString(13, date);
		} catch (Exception e) {
			cacheDate13 = new Date(0);
			removeString(13);
		}
	}
	
	public final AppConfig getAppConfig() {
		AppConfig obj = (AppConfig) itemsByType.get(1);
		if (obj == null) {
			long start = System.currentTimeMillis();
			try {
                String json = getString(1);
                // No stored config yields null without caching anything.
                if(json == null) return obj;
				obj = AppConfig.fromJson(json);

				if (obj != null) itemsByType.put(1, obj);
			} catch(Throwable t) {
				removeString(1);
				obj = null;
			}
		}

		return obj;
	}
	
	public final void setCacheDate11(String date) {
		try {
			cacheDate11 = dateFormat.parse(date);
			putString(11, date);
		} catch (Exception e) {
			cacheDate11 = new Date(0);
			removeString(11);
		}
	}
	
	public final ItemList getDownloads() {
		ItemList dL = (ItemList) itemsByType.get(4);
		if (dL == null) {
			long start = System.currentTimeMillis();
			try {
				DataInputStream data = getDataStream(4);
				if (data != null) {
					dL = new ItemList();
					dL.readFrom(data);
					itemsByType.put(4, dL);
				}
			} catch (Throwable t) {
				removeBytes(4);
				setCacheDate8(null);
				dL = null;
			}
		}
		
		return dL;
	}
	
	public final void setCacheDate7(String date) {
		try {
			cacheDate7 = dateFormat.parse(date);
			putString(7, date);
		} catch (Exception e) {
			cacheDate7 = new Date(0);
			removeString(7);
		}
	}
	
	public final IssueList getAppImages() {
		IssueList obj = (IssueList) itemsByType.get(12);
		if (obj == null) {
			long start = System.currentTimeMillis();
			try {
				DataInputStream data = getDataStream(12);
				if (data != null) {
					obj = new IssueList();
					obj.read(data);
					itemsByType.put(12, obj);
				}
			} catch (Throwable t) {
				removeBytes(12);
				setCacheDate13(null);
				obj = null;
			}
		}
		return obj;
	}

    public final void setCacheDate9(String date) {
    	try {
    		cacheDate9 = dateFormat.parse(date);
    		putString(9, date);
    	} catch (Exception e) {
    		cacheDate9 = new Date(0);
    		removeString(9);
		}
    }
		
	public final StringList getPromoData() {
		StringList promo = (StringList) itemsByType.get(10);
		if (promo == null) {
			long start = System.currentTimeMillis();
			try {
				DataInputStream data = getDataStream(10);
				if (data != null) {
					promo = new StringList();
					promo.readFrom(data);
					itemsByType.put(10, promo);
				}
			} catch (Throwable t) {
				removeBytes(10);
				setCacheDate11(null);
				promo = null;
			}
		}
		
		return promo;
	}
	
	/**
	 * Unlike the other getters this re-parses the stored string on every call.
	 */
	public final ProductCatalog2 getContentIndex() {
		ProductCatalog2 obj = null;
		long start = System.currentTimeMillis();
		try {
			String content = getString(3);
			if (content != null) {
				obj = ProductCatalog2.parse(content);
				itemsByType.put(3, obj);
			}
		} catch (Throwable t) {
			removeString(3);
		}

		return obj;
	}
	
	public final Date getCacheDate6() {
		return cacheDate6;
	}
	
	public final Date getCacheDate8() {
		return cacheDate8;
	}
	
	public final Date getCacheDate13() {
		return cacheDate13;
	}
	
	public final Date getCacheDate11() {
		return cacheDate11;
	}
	
	public final Date getCacheDate7() {
		return cacheDate7;
	}
	
	public final Date getCacheDate9() {
		return cacheDate9;
	}
	
	@Override
	public final void clear() {
		itemsByType.clear();
		
		// Date 11 is not reset here, though super.clear may remove its stored string.
		setCacheDate6(null);
		setCacheDate8(null);
		setCacheDate13(null);
		setCacheDate7(null);
		setCacheDate9(null);
		
		super.clear();
	}
	
}

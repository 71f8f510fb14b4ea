/*
 * Singleton persistent cache of billing objects, each stored under a small integer type id on top
 * of PersistentCache. Store methods only put objects into an in-memory SparseArray. save converts
 * them to strings or bytes and persists them through the base class. Getters return the in-memory
 * object when there is one, and otherwise rebuild it from the stored form, deleting stored data
 * that fails to rebuild. Each list has its own modified timestamp, which load parses into a Date
 * and which falls back to epoch when missing or invalid. init must run before getInstance returns
 * anything, and matchesPrefix can replace the instance for another variant.
 */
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

public class DataCache extends PersistentCache {

	public static final Throwable OLD_VERSION_ERROR = new IllegalArgumentException("cached data in older version");
	public static final String SIMPLE_NAME = DataCache.class.getSimpleName();
	private static DataCache instance = null;
	private String baseName;
	private byte[] initialData;
	
	/**
	 * In-memory objects by type id: 1 config, 2 catalog, 3 offer list, 4 item list, 5 product
	 * list, 10 string list and 12 issue list. The same ids key their persisted strings or bytes.
	 */
	private SparseArray<CacheEntry> itemsByType = new SparseArray<>();
	/**
	 * Modified dates stored as text under ids 6 (catalog), 7 (offer list), 8 (item list), 9
	 * (product list), 11 (string list) and 13 (issue list); each is epoch when unset or invalid.
	 */
	private Date cacheDate6, cacheDate8, cacheDate13, cacheDate11, cacheDate7, cacheDate9;
	private boolean loaded = false;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private String variant;
    /**
     * The store name hashes baseName and variant, so each variant keeps separate data. load runs
     * here, so a new instance already has its stored dates and loaded set.
     */
    private DataCache(String baseName, String variant, byte[] initialData) {
        super(App.get().getApplicationContext(), DeviceSettings.md5(baseName + "." + variant), initialData);
        this.baseName = baseName;
        this.initialData = initialData;
        this.variant = variant;
        load();
    }

	/**
	 * Replaces any previous singleton; getInstance returns null until this has run.
	 */
	public static void init(String baseName, String variant, byte[] initialData) {
		instance = new DataCache(baseName,variant,initialData);
	}

    public static DataCache getInstance() {
        return instance;
    }
	
	/**
	 * Stores the object in memory only; nothing is written until save runs. The other store
	 * methods behave the same way under their own ids.
	 */
	public final void storeConfig(AppConfig appCfg) {
		itemsByType.put(1, appCfg);
	}

	public final void storeIssueList(IssueList appImages) {
		itemsByType.put(12, appImages);
	}
	
	public final void storeCatalog(ProductCatalog uD) {
		itemsByType.put(2, uD);
	}
	
	public final void storeOfferList(OfferList cI) {
		itemsByType.put(3, cI);
	}

	public final void storeStringList(StringList promo) {
		itemsByType.put(10, promo);
	}
	
	public final void storeProductList(ProductList uS) {
		itemsByType.put(5, uS);
	}
	
	public final void storeItemList(ItemList dL) {
		itemsByType.put(4, dL);
	}
	
	@Override 
	public final synchronized boolean save() {
		try {
			for (int i = 0; i < itemsByType.size(); i++) {
				CacheEntry obj = itemsByType.valueAt(i);
				
				if (obj instanceof OfferList) {
					putString(3, ((OfferList) obj).getJson());
				} else if (obj instanceof ProductList) {
					putString(5, ((ProductList) obj).getJson());
				} else if (obj instanceof AppConfig) {
					putString(1, ((AppConfig) obj).getJsonString());
				} else {
					// Binary path: the object writes itself into a byte buffer, which is stored
					// under its type id.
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
	 * A different variant replaces the singleton with a new cache of that variant and returns
	 * false; callers must use getInstance again afterwards.
	 */
	public final boolean matchesPrefix(String v) {
		// A null variant, or the same variant, keeps this instance and reports loaded. The
		// constructor's call to load has already set loaded.
		if (v != null && !v.equals(variant)) {
			instance = new DataCache(baseName, v, initialData);
			
			return false;
		} else {
			return loaded;
		}
	}

	/**
	 * Always rebuilds from the stored JSON, ignoring any in-memory product list, and caches the
	 * result. Returns null when nothing is stored. Also returns null when parsing fails, and then
	 * deletes the stored JSON.
	 */
	public final ProductList getProductList(ProductCatalog catalog) {
		ProductList session = null;
		try {
			String sessionJson = getString(5);
            if (sessionJson != null) {
                session = ProductList.fromJson(sessionJson, catalog);
                itemsByType.put(5, session);
            }
		} catch (Throwable t) {
			removeString(5);
		}
		return session;
	}
	
	/**
	 * Parses and stores the date text. A null or unparseable text resets the date to epoch and
	 * deletes the stored text; clear and the failing getters use this with null. The other
	 * set*Modified methods follow the same pattern.
	 */
	public final void setCatalogModified(String date) {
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
		boolean ok = super.load();
		
		try {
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
	
	public final void setItemListModified(String date) {
		try {
			cacheDate8 = dateFormat.parse(date);
			putString(8, date);
		} catch (Exception e) {
			cacheDate8 = new Date(0);
			removeString(8);
		}
	}
	
	/**
	 * Returns the in-memory catalog if there is one, otherwise reads it from the stored bytes. A
	 * read failure deletes the bytes, resets the catalog date to epoch and returns null. It also
	 * returns null when nothing is stored.
	 */
	public final ProductCatalog getCatalog() {
		ProductCatalog uD = (ProductCatalog) itemsByType.get(2);
		if (uD == null) {
			try {
				DataInputStream data = getDataStream(2);
				if (data != null) {
					uD = new ProductCatalog();
					uD.readFrom(data);
					itemsByType.put(2, uD);
				}
			} catch (Throwable t) {
				removeBytes(2);
				setCatalogModified(null);
				uD = null;
			}
		}
		
		return uD;
	}

	public final void setIssueListModified(String date) {
		try {
			cacheDate13 = dateFormat.parse(date);
			putString(13, date);
		} catch (Exception e) {
			cacheDate13 = new Date(0);
			removeString(13);
		}
	}
	
	/**
	 * Rebuilds from the stored text through AppConfig.fromJson, which also updates the global p4p
	 * AppConfig. Text that cannot be parsed is deleted, and null is returned.
	 */
	public final AppConfig getConfig() {
		AppConfig obj = (AppConfig) itemsByType.get(1);
		if (obj == null) {
			try {
                String json = getString(1);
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
	
	public final void setStringListModified(String date) {
		try {
			cacheDate11 = dateFormat.parse(date);
			putString(11, date);
		} catch (Exception e) {
			cacheDate11 = new Date(0);
			removeString(11);
		}
	}
	
	/**
	 * Follows the same lookup as getCatalog under id 4; a failure resets the item list date.
	 */
	public final ItemList getItemList() {
		ItemList dL = (ItemList) itemsByType.get(4);
		if (dL == null) {
			try {
				DataInputStream data = getDataStream(4);
				if (data != null) {
					dL = new ItemList();
					dL.readFrom(data);
					itemsByType.put(4, dL);
				}
			} catch (Throwable t) {
				removeBytes(4);
				setItemListModified(null);
				dL = null;
			}
		}
		
		return dL;
	}
	
	public final void setOfferListModified(String date) {
		try {
			cacheDate7 = dateFormat.parse(date);
			putString(7, date);
		} catch (Exception e) {
			cacheDate7 = new Date(0);
			removeString(7);
		}
	}
	
	/**
	 * Follows the same lookup as getCatalog under id 12, but reads through IssueList.read; a
	 * failure resets the issue list date.
	 */
	public final IssueList getIssueList() {
		IssueList obj = (IssueList) itemsByType.get(12);
		if (obj == null) {
			try {
				DataInputStream data = getDataStream(12);
				if (data != null) {
					obj = new IssueList();
					obj.read(data);
					itemsByType.put(12, obj);
				}
			} catch (Throwable t) {
				removeBytes(12);
				setIssueListModified(null);
				obj = null;
			}
		}
		return obj;
	}

    public final void setProductListModified(String date) {
    	try {
    		cacheDate9 = dateFormat.parse(date);
    		putString(9, date);
    	} catch (Exception e) {
    		cacheDate9 = new Date(0);
    		removeString(9);
		}
    }
		
	/**
	 * Follows the same lookup as getCatalog under id 10; a failure resets the string list date.
	 */
	public final StringList getStringList() {
		StringList promo = (StringList) itemsByType.get(10);
		if (promo == null) {
			try {
				DataInputStream data = getDataStream(10);
				if (data != null) {
					promo = new StringList();
					promo.readFrom(data);
					itemsByType.put(10, promo);
				}
			} catch (Throwable t) {
				removeBytes(10);
				setStringListModified(null);
				promo = null;
			}
		}
		
		return promo;
	}
	
	/**
	 * Like getProductList, this reparses the stored JSON on every call. A parse failure deletes
	 * the text but leaves the offer list date as it was.
	 */
	public final OfferList getOfferList() {
		OfferList obj = null;
		try {
			String content = getString(3);
			if (content != null) {
				obj = OfferList.parse(content);
				itemsByType.put(3, obj);
			}
		} catch (Throwable t) {
			removeString(3);
		}

		return obj;
	}
	
	public final Date getCatalogModified() {
		return cacheDate6;
	}
	
	public final Date getItemListModified() {
		return cacheDate8;
	}
	
	public final Date getIssueListModified() {
		return cacheDate13;
	}
	
	public final Date getStringListModified() {
		return cacheDate11;
	}
	
	public final Date getOfferListModified() {
		return cacheDate7;
	}
	
	public final Date getProductListModified() {
		return cacheDate9;
	}
	
	@Override
	public final void clear() {
		itemsByType.clear();
		
		setCatalogModified(null);
		setItemListModified(null);
		setIssueListModified(null);
		setOfferListModified(null);
		setProductListModified(null);
		setStringListModified(null);
		
		super.clear();
	}
	
}

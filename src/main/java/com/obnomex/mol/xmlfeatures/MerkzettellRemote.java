package com.obnomex.mol.xmlfeatures;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface shared by the in-process stub and the cross-process proxy; every method can
 * fail with RemoteException when the call crosses processes.
 */
public interface MerkzettellRemote extends IInterface {
    
    public abstract boolean addItem(String value, int type) throws RemoteException;
    
    public abstract boolean addItemWithTimestamp(String value, int type, int cat,
                                                 long ts) throws RemoteException;
    
    public abstract boolean containsItem(String value, int type) throws RemoteException;
    
    public abstract boolean isFlagged(int type) throws RemoteException;
    
    public abstract boolean removeItem(String value, int type) throws RemoteException;
    
    public abstract boolean updateRange(int start, int end, int status) throws RemoteException;
}

/*
 * Contract shared by the proxy and by stub subclasses, so callers need not know whether the
 * service is local or remote. Each method returns a boolean and may throw RemoteException when it
 * crosses a process.
 */
package com.obnomex.mol.xmlfeatures;

import android.os.IInterface;
import android.os.RemoteException;

public interface MerkzettellRemote extends IInterface {
    
    public abstract boolean markRead(String articleJson, int issueId) throws RemoteException;
    
    public abstract boolean addBookmark(String articleJson, int issueId, int groupId,
                                                 long releaseTime) throws RemoteException;
    
    public abstract boolean markUnread(String articleJson, int issueId) throws RemoteException;
    
    public abstract boolean isRead(int articleId) throws RemoteException;
    
    public abstract boolean removeItem(String articleJson, int issueId) throws RemoteException;
    
    /**
     * Only hasBookmark takes three ints and no string.
     */
    public abstract boolean hasBookmark(int issueId, int page, int articleId) throws RemoteException;
}

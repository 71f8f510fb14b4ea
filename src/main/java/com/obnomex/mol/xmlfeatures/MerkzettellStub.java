/*
 * Server side of the Binder interface: a concrete subclass implements the six boolean methods. The
 * constructor registers the object under the interface descriptor, so asInterface can return it
 * directly to callers in the same process and wrap foreign binders in a proxy. Incoming calls
 * reach onTransact, which chooses a branch by transaction code, checks the token, reads the
 * arguments in the proxy's write order, and calls the implementation. It then writes a
 * no-exception header followed by the result as 1 or 0.
 */
package com.obnomex.mol.xmlfeatures;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class MerkzettellStub extends Binder implements MerkzettellRemote {
    
    public MerkzettellStub() {
        super();
        // After this, queryLocalInterface with the same descriptor returns this object, which lets
        // asInterface skip marshalling within one process.
        this.attachInterface(this, "com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
    }
    
    // Returns the local implementation when in the same process, otherwise a proxy for the binder.
    public static MerkzettellRemote asInterface(IBinder bndr) {
        
        // A null binder yields null rather than a proxy around nothing.
        if (bndr == null) {
            return null;
        }
        
        final IInterface i = bndr.queryLocalInterface("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
        
        // The instanceof check ensures a local object registered under this descriptor really
        // implements the interface before it is cast.
        if ((i != null) && (i instanceof MerkzettellRemote)) {
            return (MerkzettellRemote) i;
        }
        
        // Any binder without a matching local interface is assumed to be in another process and is
        // wrapped for Parcel-based calls.
        return new MerkzettellProxy(bndr);
    }
    
    @Override
    public IBinder asBinder() {
        return this;
    }
    
    @Override
    public boolean onTransact(int code, Parcel data,
                              Parcel reply, int flags) throws RemoteException {
        switch (code) {
            // Answers a descriptor query with the interface name; unlike the other branches, it
            // performs no token check.
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
                return true;
            }
            
            case TRANSACTION_addBookmark: {
                // enforceInterface consumes the token the proxy wrote and throws if it differs,
                // before any argument is read.
                data.enforceInterface("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
                final String articleJson = data.readString();
                final int issueId = data.readInt();
                final int groupId = data.readInt();
                final long releaseTime = data.readLong();
                final boolean result = this.addBookmark(articleJson, issueId, groupId, releaseTime);
                // The no-exception header must come before the result, because the proxy calls
                // readException before readInt.
                reply.writeNoException();
                // A true result is encoded as 1, which the proxy decodes as any nonzero value.
                reply.writeInt((result) ? 1 : 0);
                return true;
            }
            
            case TRANSACTION_markRead: {
                data.enforceInterface("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
                final String articleJson = data.readString();
                final int issueId = data.readInt();
                final boolean result = this.markRead(articleJson, issueId);
                reply.writeNoException();
                reply.writeInt((result) ? 1 : 0);
                return true;
            }
            
            case TRANSACTION_hasBookmark: {
                data.enforceInterface("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
                final int issueId = data.readInt();
                final int page = data.readInt();
                final int articleId = data.readInt();
                final boolean result = this.hasBookmark(issueId, page, articleId);
                reply.writeNoException();
                reply.writeInt((result) ? 1 : 0);
                return true;
            }
            
            case TRANSACTION_isRead: {
                data.enforceInterface("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
                final int articleId = data.readInt();
                final boolean result = this.isRead(articleId);
                reply.writeNoException();
                reply.writeInt((result) ? 1 : 0);
                return true;
            }
            
            case TRANSACTION_removeItem: {
                data.enforceInterface("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
                final String articleJson = data.readString();
                final int issueId = data.readInt();
                final boolean result = this.removeItem(articleJson, issueId);
                reply.writeNoException();
                reply.writeInt((result) ? 1 : 0);
                return true;
            }
            
            case TRANSACTION_markUnread: {
                data.enforceInterface("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
                final String articleJson = data.readString();
                final int issueId = data.readInt();
                final boolean result = this.markUnread(articleJson, issueId);
                reply.writeNoException();
                reply.writeInt((result) ? 1 : 0);
                return true;
            }
        }
        // Codes not matched above fall through to Binder's own handling.
        return super.onTransact(code, data, reply, flags);
    }
    
    /**
     * Each code is FIRST_CALL_TRANSACTION plus a distinct offset; with FIRST_CALL_TRANSACTION at
     * 1, markRead is 2 and markUnread is 6. A duplicate value would not compile as a second case
     * label.
     */
    static final int TRANSACTION_markRead = FIRST_CALL_TRANSACTION + 1;
    
    /**
     * addBookmark takes the base code itself, offset 0.
     */
    static final int TRANSACTION_addBookmark = FIRST_CALL_TRANSACTION;
    
    static final int TRANSACTION_markUnread = FIRST_CALL_TRANSACTION + 5;
    
    static final int TRANSACTION_isRead = FIRST_CALL_TRANSACTION + 3;
    
    static final int TRANSACTION_removeItem = FIRST_CALL_TRANSACTION + 4;
    
    static final int TRANSACTION_hasBookmark = FIRST_CALL_TRANSACTION + 2;
}

/*
 * Client side of a Binder interface, used when the service lives in another process. Each method
 * writes the interface token and its arguments into a pooled Parcel and sends it synchronously
 * through transact with a transaction code from the stub. It then rethrows any exception recorded
 * by the remote side and decodes a single int reply as a boolean. Arguments must be written in
 * exactly the order the stub's onTransact reads them.
 */
package com.obnomex.mol.xmlfeatures;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class MerkzettellProxy implements MerkzettellRemote {
    /**
     * Binder every call is sent through, and the object asBinder hands back.
     */
    private IBinder remote;
    
    MerkzettellProxy(IBinder remote) {
        this.remote = remote;
    }
    
    @Override
    public final boolean isRead(int articleId) throws RemoteException {
        // Both parcels come from Android's pool and are always recycled in the finally block, even
        // when transact or readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
            // This token must equal the descriptor the stub checks with enforceInterface, or the
            // stub rejects the call.
            _data.writeInterfaceToken("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
            _data.writeInt(articleId);
            // Flags 0 makes the call synchronous, so it blocks until the stub has filled the
            // reply.
            remote.transact(MerkzettellStub.TRANSACTION_isRead, _data, _reply, 0);
            // The stub writes an exception header before the result, so this must be read first;
            // it rethrows an exception reported by the remote side instead of returning.
            _reply.readException();
            // Any nonzero value is true: the stub writes 1 for true and 0 for false.
            _result = _reply.readInt() != 0;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }
    
    @Override
    public final boolean addBookmark(String articleJson, int issueId,
                                              int groupId, long releaseTime) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
            _data.writeInterfaceToken("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
            // String, int, int, long is the order the stub reads for addBookmark; a swapped pair
            // would be read into the wrong fields.
            _data.writeString(articleJson);
            _data.writeInt(issueId);
            _data.writeInt(groupId);
            // Written as a long, so the stub must use readLong to stay aligned with the parcel.
            _data.writeLong(releaseTime);
            remote.transact(MerkzettellStub.TRANSACTION_addBookmark, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readInt() != 0;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }
    
    @Override
    public final IBinder asBinder() {
        // The raw binder is returned, not this proxy, so callers can compare or link to the remote
        // object.
        return remote;
    }
    
    @Override
    public final boolean removeItem(String articleJson, int issueId) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
            _data.writeInterfaceToken("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
            _data.writeString(articleJson);
            _data.writeInt(issueId);
            // removeItem shares its argument layout with markRead and markUnread; only the
            // transaction code tells them apart.
            remote.transact(MerkzettellStub.TRANSACTION_removeItem, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readInt() != 0;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }
    
    @Override
    public final boolean markUnread(String articleJson, int issueId) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
            _data.writeInterfaceToken("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
            _data.writeString(articleJson);
            _data.writeInt(issueId);
            // Sends code FIRST_CALL_TRANSACTION + 5, which the stub routes to markUnread.
            remote.transact(MerkzettellStub.TRANSACTION_markUnread, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readInt() != 0;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }
    
    @Override
    public final boolean hasBookmark(int issueId, int page, int articleId) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
            _data.writeInterfaceToken("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
            // Issue id, page and article id are sent as three ints in this order, matching the
            // stub's reads.
            _data.writeInt(issueId);
            _data.writeInt(page);
            _data.writeInt(articleId);
            remote.transact(MerkzettellStub.TRANSACTION_hasBookmark, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readInt() != 0;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }
    
    @Override
    public final boolean markRead(String articleJson, int issueId) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
            _data.writeInterfaceToken("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
            _data.writeString(articleJson);
            _data.writeInt(issueId);
            // Sends code FIRST_CALL_TRANSACTION + 1, which the stub routes to markRead.
            remote.transact(MerkzettellStub.TRANSACTION_markRead, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readInt() != 0;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }
}

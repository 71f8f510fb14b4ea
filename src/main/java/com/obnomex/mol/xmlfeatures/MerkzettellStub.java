package com.obnomex.mol.xmlfeatures;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class MerkzettellStub extends Binder implements MerkzettellRemote {
    
    public MerkzettellStub() {
        super();
        // Registers this object under the descriptor so that queryLocalInterface in asInterface
        // finds it when caller and service share a process.
        this.attachInterface(this, "com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
    }
    
    // Returns the local implementation when in the same process, otherwise a proxy for the binder.
    public static MerkzettellRemote asInterface(IBinder bndr) {
        
        // A null binder yields null rather than a proxy, so callers must check the result.
        if (bndr == null) {
            return null;
        }
        
        final IInterface i = bndr.queryLocalInterface("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
        
        // The instanceof check keeps a foreign object registered under the same descriptor from
        // being cast to this interface; such a binder gets a proxy instead.
        if ((i != null) && (i instanceof MerkzettellRemote)) {
            return (MerkzettellRemote) i;
        }
        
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
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
                return true;
            }
            
            case TRANSACTION_addItemWithTimestamp: {
                // Rejects a parcel whose interface token differs from the descriptor before any
                // argument is read.
                data.enforceInterface("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
                // Arguments are read in exactly the order the proxy wrote them; changing the order
                // or a type on one side corrupts every later value.
                final String value = data.readString();
                final int type = data.readInt();
                final int category = data.readInt();
                final long timestamp = data.readLong();
                final boolean result = this.addItemWithTimestamp(value, type, category, timestamp);
                // The no-exception marker must precede the result, because the proxy calls
                // readException before readInt.
                reply.writeNoException();
                // Booleans travel as an int, 1 for true and 0 for false.
                reply.writeInt((result) ? 1 : 0);
                return true;
            }
            
            case TRANSACTION_addItem: {
                data.enforceInterface("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
                final String value = data.readString();
                final int type = data.readInt();
                final boolean result = this.addItem(value, type);
                reply.writeNoException();
                reply.writeInt((result) ? 1 : 0);
                return true;
            }
            
            case TRANSACTION_updateRange: {
                data.enforceInterface("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
                final int begin = data.readInt();
                final int end = data.readInt();
                final int status = data.readInt();
                final boolean result = this.updateRange(begin, end, status);
                reply.writeNoException();
                reply.writeInt((result) ? 1 : 0);
                return true;
            }
            
            case TRANSACTION_isFlagged: {
                data.enforceInterface("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
                final int id = data.readInt();
                final boolean result = this.isFlagged(id);
                reply.writeNoException();
                reply.writeInt((result) ? 1 : 0);
                return true;
            }
            
            case TRANSACTION_removeItem: {
                data.enforceInterface("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
                final String value = data.readString();
                final int type = data.readInt();
                final boolean result = this.removeItem(value, type);
                reply.writeNoException();
                reply.writeInt((result) ? 1 : 0);
                return true;
            }
            
            case TRANSACTION_containsItem: {
                data.enforceInterface("com.obnomex.mol.xmlfeatures.IMerkzettellInterface");
                final String value = data.readString();
                final int type = data.readInt();
                final boolean result = this.containsItem(value, type);
                reply.writeNoException();
                reply.writeInt((result) ? 1 : 0);
                return true;
            }
        }
        // Unknown codes fall through to Binder, which returns false for them.
        return super.onTransact(code, data, reply, flags);
    }
    
    /**
     * Transaction codes must match on both sides; the proxy sends these and the stub switches on
     * them, so renumbering one side alone dispatches calls to the wrong method.
     */
    static final int TRANSACTION_addItem = FIRST_CALL_TRANSACTION + 1;
    
    static final int TRANSACTION_addItemWithTimestamp = FIRST_CALL_TRANSACTION;
    
    static final int TRANSACTION_containsItem = FIRST_CALL_TRANSACTION + 5;
    
    static final int TRANSACTION_isFlagged = FIRST_CALL_TRANSACTION + 3;
    
    static final int TRANSACTION_removeItem = FIRST_CALL_TRANSACTION + 4;
    
    static final int TRANSACTION_updateRange = FIRST_CALL_TRANSACTION + 2;
}

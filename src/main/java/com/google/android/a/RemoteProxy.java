/*
 * Base class for Binder client proxies that wraps a remote IBinder and its interface descriptor. A
 * subclass gets a request parcel from obtainData, which already starts with the descriptor token,
 * writes its arguments, and passes it to transactAndRead, which sends it and returns the reply.
 */
package com.google.android.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface
{
    public final IBinder remote;
    public final String descriptor;
    
    public RemoteProxy(final IBinder remote, final String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }
    
    @Override
    public final IBinder asBinder() {
        return this.remote;
    }
    
    public final Parcel obtainData() {
        final Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }
    
    // Sends the data parcel as transaction 1 and returns the reply; the data parcel is always recycled.
    public final Parcel transactAndRead(final Parcel data) throws RemoteException {
        final Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(1, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply, before the caller reads
            // a result.
            reply.readException();
        }
        catch (RuntimeException ex) {
            // The reply never reaches the caller on this path, so it is recycled here before
            // rethrowing.
            reply.recycle();
            throw ex;
        }
        finally {
            data.recycle();
        }
        return reply;
    }
}

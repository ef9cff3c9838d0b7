/*
 * Declares a two-method Binder interface for ending and answering a call, in the standard AIDL
 * shape. Stub is the receiving side: it decodes transaction codes in onTransact and calls the
 * implementation. Proxy is the calling side: it marshals each call into a Parcel and sends it
 * through a remote IBinder. asInterface picks between them, returning a same-process binder
 * directly and wrapping any other in a Proxy, so both sides must agree on DESCRIPTOR and the
 * transaction numbers.
 */
package com.briverel.service;

import android.os.IBinder;

public interface ITelephony extends android.os.IInterface
{
  public abstract void endCall() throws android.os.RemoteException;

  public abstract void answerRingingCall() throws android.os.RemoteException;

  public static abstract class Stub extends android.os.Binder implements com.briverel.service.ITelephony
  {
    /**
     * Interface token that Proxy writes before each call and that enforceInterface checks in
     * onTransact; if the two sides use different tokens, every call is rejected.
     */
    private static final java.lang.String DESCRIPTOR = "com.briverel.service.ITelephony";

    public Stub()
    {
      // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface finds it
      // when caller and implementation share a process.
      this.attachInterface(this, DESCRIPTOR);
    }

    public static com.briverel.service.ITelephony asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // A non-null result means the binder lives in this process, so calls go straight to the
      // object without any parceling.
      android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.briverel.service.ITelephony))) {
        return ((com.briverel.service.ITelephony)iin);
      }
      return new Stub.Proxy(obj);
    }

    @Override
    public android.os.IBinder asBinder()
    {
      return this;
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      switch (code)
      {
        // Answers the framework's descriptor query by writing the token into the reply.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_endCall:
        {
          // Rejects a parcel whose leading token is not DESCRIPTOR before the implementation runs.
          data.enforceInterface(DESCRIPTOR);
          this.endCall();
          // Writes a success header; Proxy's readException reads this header and would rethrow an
          // exception written in its place.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_answerRingingCall:
        {
          data.enforceInterface(DESCRIPTOR);
          this.answerRingingCall();
          reply.writeNoException();
          return true;
        }
      }
      // Any code not handled above falls through to the default Binder handling.
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order: endCall is +0 and
     * answerRingingCall is +1. Swapping them changes which method a remote side runs.
     */
    static final int TRANSACTION_endCall = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_answerRingingCall = (IBinder.FIRST_CALL_TRANSACTION+1);


    private static class Proxy implements com.briverel.service.ITelephony
    {
      private android.os.IBinder remote;

      Proxy(android.os.IBinder remote)
      {
        this.remote = remote;
      }

      @Override
      public android.os.IBinder asBinder()
      {
        return remote;
      }

      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      @Override
      public void endCall() throws android.os.RemoteException
      {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Flag 0 makes the call synchronous, so reply is filled before readException inspects
          // it.
          remote.transact(Stub.TRANSACTION_endCall, data, reply, 0);
          reply.readException();
        }
        finally {
          // Parcels come from a shared pool and are returned here even when transact or
          // readException throws.
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void answerRingingCall() throws android.os.RemoteException
      {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(Stub.TRANSACTION_answerRingingCall, data, reply, 0);
          reply.readException();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}

/*
 * Client side of the ICloudPay Binder interface, which Stub.asInterface returns when the service
 * lives in another process. Each method writes the interface token and one request string into a
 * Parcel and sends it with a fixed transaction code through the remote IBinder. It then reads back
 * either a rethrown exception or the reply string. Codes 1 to 9 must match the cases in
 * Stub.onTransact, because the receiving side picks the method by code alone.
 */
package com.brarovik.hspos.CloudPosPaymentClient.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class CloudPayProxy implements ICloudPay {
    /**
     * Remote binder handed to asInterface; every call goes through it, and asBinder returns it
     * unchanged.
     */
    private IBinder binder;

    CloudPayProxy(IBinder binder) {
        this.binder = binder;
    }

    public IBinder asBinder() {
        return binder;
    }

    /**
     * Sends code 1. Flags 0 make a two-way call that blocks until the service replies. The token
     * written first is what enforceInterface checks on the other side, and the string must follow
     * it in the order onTransact reads. readException rethrows any exception the service recorded
     * before the reply string is read. Both parcels come from a shared pool, so the finally block
     * recycles them on every path, including a failed transact.
     */
    public String payCash(String paramSign) throws RemoteException {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try {
            dataParcel.writeInterfaceToken("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
            dataParcel.writeString(paramSign);
            this.binder.transact(1, dataParcel, replyParcel, 0);
            replyParcel.readException();
            String replyStr = replyParcel.readString();
            return replyStr;
        } finally {
            replyParcel.recycle();
            dataParcel.recycle();
        }
    }

    /**
     * Code 2; on the service side consumeCancel runs, and CloudPayBinder forwards it as command
     * 13.
     */
    public String consumeCancel(String paramSign) throws RemoteException {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try {
            dataParcel.writeInterfaceToken("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
            dataParcel.writeString(paramSign);
            this.binder.transact(2, dataParcel, replyParcel, 0);
            replyParcel.readException();
            String replyStr = replyParcel.readString();
            return replyStr;
        } finally {
            replyParcel.recycle();
            dataParcel.recycle();
        }
    }

    /**
     * Code 3, which reaches refund; CloudPayBinder also uses 3 as its command number for refund.
     */
    public String refund(String paramSign) throws RemoteException {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try {
            dataParcel.writeInterfaceToken("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
            dataParcel.writeString(paramSign);
            this.binder.transact(3, dataParcel, replyParcel, 0);
            replyParcel.readException();
            String replyStr = replyParcel.readString();
            return replyStr;
        } finally {
            replyParcel.recycle();
            dataParcel.recycle();
        }
    }

    /**
     * Code 4; CloudPayBinder answers getPayInfo with null, so this returns null when talking to
     * that binder.
     */
    public String getPayInfo(String paramSign) throws RemoteException {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try {
            dataParcel.writeInterfaceToken("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
            dataParcel.writeString(paramSign);
            this.binder.transact(4, dataParcel, replyParcel, 0);
            replyParcel.readException();
            String replyStr = replyParcel.readString();
            return replyStr;
        } finally {
            replyParcel.recycle();
            dataParcel.recycle();
        }
    }

    /**
     * Code 5, handled as command 99 by CloudPayBinder.
     */
    public String getPOSInfo(String paramSign) throws RemoteException {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try {
            dataParcel.writeInterfaceToken("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
            dataParcel.writeString(paramSign);
            this.binder.transact(5, dataParcel, replyParcel, 0);
            replyParcel.readException();
            String replyStr = replyParcel.readString();
            return replyStr;
        } finally {
            replyParcel.recycle();
            dataParcel.recycle();
        }
    }

    /**
     * Code 6 for login, command 11 on the service side.
     */
    public String login(String paramSign) throws RemoteException {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try {
            dataParcel.writeInterfaceToken("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
            dataParcel.writeString(paramSign);
            this.binder.transact(6, dataParcel, replyParcel, 0);
            replyParcel.readException();
            String replyStr = replyParcel.readString();
            return replyStr;
        } finally {
            replyParcel.recycle();
            dataParcel.recycle();
        }
    }

    /**
     * Code 7 for settle, command 59 on the service side.
     */
    public String settle(String paramSign) throws RemoteException {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try {
            dataParcel.writeInterfaceToken("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
            dataParcel.writeString(paramSign);
            this.binder.transact(7, dataParcel, replyParcel, 0);
            replyParcel.readException();
            String replyStr = replyParcel.readString();
            return replyStr;
        } finally {
            replyParcel.recycle();
            dataParcel.recycle();
        }
    }

    /**
     * Code 8. This is the interface's own transact method, distinct from the IBinder.transact it
     * calls; the service forwards it as command -1.
     */
    public String transact(String paramSign) throws RemoteException {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try {
            dataParcel.writeInterfaceToken("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
            dataParcel.writeString(paramSign);
            this.binder.transact(8, dataParcel, replyParcel, 0);
            replyParcel.readException();
            String replyStr = replyParcel.readString();
            return replyStr;
        } finally {
            replyParcel.recycle();
            dataParcel.recycle();
        }
    }

    /**
     * Code 9 for doReverse, command 85 on the service side.
     */
    public String doReverse(String paramSign) throws RemoteException {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try {
            dataParcel.writeInterfaceToken("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
            dataParcel.writeString(paramSign);
            this.binder.transact(9, dataParcel, replyParcel, 0);
            replyParcel.readException();
            String replyStr = replyParcel.readString();
            return replyStr;
        } finally {
            replyParcel.recycle();
            dataParcel.recycle();
        }
    }
}

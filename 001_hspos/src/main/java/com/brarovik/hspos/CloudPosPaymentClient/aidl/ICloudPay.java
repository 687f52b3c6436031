/*
 * Defines the ICloudPay Binder interface: nine methods, each taking and returning one string. Stub
 * is the receiving side, which CloudPayBinder extends, and it decodes incoming transactions by
 * code. asInterface gives callers either the local Stub object or a CloudPayProxy. The proxy
 * encodes calls with the same codes and the same interface token, so both classes must change
 * together.
 */
package com.brarovik.hspos.CloudPosPaymentClient.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICloudPay extends IInterface {
    String consumeCancel(String request) throws RemoteException;

    String doReverse(String request) throws RemoteException;

    String getPOSInfo(String request) throws RemoteException;

    String getPayInfo(String request) throws RemoteException;

    String login(String request) throws RemoteException;

    String payCash(String request) throws RemoteException;

    String refund(String request) throws RemoteException;

    String settle(String request) throws RemoteException;

    String transact(String request) throws RemoteException;

    /**
     * Base for the service object; subclasses implement the nine methods and inherit the Parcel
     * decoding.
     */
    abstract class Stub extends Binder implements ICloudPay {

        /**
         * Registers this object under the descriptor, so queryLocalInterface on the same binder
         * finds it and asInterface can skip the proxy within one process.
         */
        public Stub() {
            this.attachInterface(this, "com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
        }

        /**
         * Returns null for a null binder, the object itself when it is local, and otherwise wraps
         * the remote binder in a new CloudPayProxy.
         */
        public static ICloudPay asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface obj = binder.queryLocalInterface("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
            if (obj != null && obj instanceof ICloudPay) {
                return (ICloudPay) obj;
            }
            return new CloudPayProxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the caller's interface token, reads one string and calls the matching
         * method. It then writes a no-exception marker followed by the result, the order
         * CloudPayProxy reads back with readException and then readString. Code 1 runs payCash, up
         * through code 9, which runs doReverse; any other code goes to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the interface name.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
                    return true;

                case 1:
                    // enforceInterface throws SecurityException when the token does not match, so
                    // the request string is never read for a mismatched caller.
                    data.enforceInterface("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
                    String result = payCash(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;

                case 2:
                    data.enforceInterface("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
                    String result2 = consumeCancel(data.readString());
                    reply.writeNoException();
                    reply.writeString(result2);
                    return true;

                case 3:
                    data.enforceInterface("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
                    String result3 = refund(data.readString());
                    reply.writeNoException();
                    reply.writeString(result3);
                    return true;

                case 4:
                    data.enforceInterface("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
                    String result4 = getPayInfo(data.readString());
                    reply.writeNoException();
                    reply.writeString(result4);
                    return true;

                case 5:
                    data.enforceInterface("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
                    String result5 = getPOSInfo(data.readString());
                    reply.writeNoException();
                    reply.writeString(result5);
                    return true;

                case 6:
                    data.enforceInterface("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
                    String result6 = login(data.readString());
                    reply.writeNoException();
                    reply.writeString(result6);
                    return true;

                case 7:
                    data.enforceInterface("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
                    String result7 = settle(data.readString());
                    reply.writeNoException();
                    reply.writeString(result7);
                    return true;

                case 8:
                    data.enforceInterface("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
                    String result8 = transact(data.readString());
                    reply.writeNoException();
                    reply.writeString(result8);
                    return true;

                case 9:
                    data.enforceInterface("com.brarovik.hspos.CloudPosPaymentClient.aidl.ICloudPay");
                    String result9 = doReverse(data.readString());
                    reply.writeNoException();
                    reply.writeString(result9);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}

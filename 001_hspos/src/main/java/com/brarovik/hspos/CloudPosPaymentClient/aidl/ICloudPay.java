package com.brarovik.hspos.CloudPosPaymentClient.aidl;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Each operation takes one request string and returns one reply string; the Stub and the proxy
 * each tie every method to a fixed transaction code.
 */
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
}

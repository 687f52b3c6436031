/*
 * Exposes the ICloudPay remote interface by mapping each call to a fixed numeric transaction type
 * and passing it through dispatch to the service's static request handler, whose result becomes
 * the JSON reply string. Every method is synchronized on this binder, so calls through it run one
 * at a time over the service's shared static request object.
 */
package com.brarovik.hspos.CloudPosPaymentClient.aidl;

import android.os.RemoteException;
import android.util.Log;

class CloudPosPaymentBinder extends ICloudPay.Stub {
    final CloudPosPaymentService service;
    CloudPosPaymentBinder(CloudPosPaymentService service){
        this.service = service;
    }

    /**
     * Clears the shared JSON first, so a request whose text fails to parse starts buildResponse
     * from an empty object rather than the previous request's data; handleRequest's code then goes
     * to buildResponse to become the reply's RespCode.
     */
    private String dispatch(int txType, String args){
        CloudPosPaymentService.jsonData = null;
        String rc = CloudPosPaymentService.handleRequest(txType, args);
        return CloudPosPaymentService.buildResponse(rc);
    }

    // -1 takes the transaction type from the request's TransType
    @Override
    public synchronized String transact(String args) throws RemoteException{
        Log.d(CloudPosPaymentService.TAG, "request transact");
        return dispatch(-1, args);
    }

    @Override
    public synchronized String payCash(String args) throws RemoteException {
        Log.d(CloudPosPaymentService.TAG, "request payCash");
        return dispatch(1, args);
    }

    @Override
    public synchronized String getPOSInfo(String args) throws RemoteException {
        Log.d(CloudPosPaymentService.TAG, "request getPOSInfo");
        return dispatch(99, args);
    }

    @Override
    public synchronized String consumeCancel(String args) throws RemoteException {
        Log.d(CloudPosPaymentService.TAG, "request consumeCancel");
        return dispatch(13, args);
    }

    @Override
    public synchronized String refund(String args) throws RemoteException {
        Log.d(CloudPosPaymentService.TAG, "request refund");
        return dispatch(3, args);
    }

    @Override
    public synchronized String getPayInfo(String arg0) throws RemoteException {
        return null;
    }

    @Override
    public synchronized String settle(String arg0) throws RemoteException {
        return dispatch(59, arg0);
    }

    @Override
    public synchronized String login(String arg) throws RemoteException{
        return dispatch(11, arg);
    }

	@Override
  	public synchronized String doReverse(String arg0) throws RemoteException {
  		return dispatch(85, arg0);
  	}
	
}

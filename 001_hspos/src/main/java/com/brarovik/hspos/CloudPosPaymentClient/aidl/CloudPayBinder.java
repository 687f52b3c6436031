/*
 * Serves the ICloudPay calls inside the payment service. Every method except getPayInfo passes the
 * caller's request string, tagged with a fixed command number, to forwardRequest. That method runs
 * it through CloudPosPaymentService's static handleRequest and buildResponse and returns the built
 * string. The methods are synchronized, so calls on one binder run one at a time.
 */
package com.brarovik.hspos.CloudPosPaymentClient.aidl;

import android.util.Log;

class CloudPayBinder extends ICloudPay.Stub {
    final CloudPosPaymentService service;

    CloudPayBinder(CloudPosPaymentService service) {
        this.service = service;
    }

    /**
     * Resets the shared static jsonData before each request, so nothing an earlier call left there
     * is set when handleRequest runs. Command numbers differ from the Binder transaction codes:
     * consumeCancel arrives as code 2 but is handled as command 13.
     */
    private String forwardRequest(int command, String paramsign) {
        CloudPosPaymentService.jsonData = null;
        return CloudPosPaymentService.buildResponse(CloudPosPaymentService.handleRequest(command, paramsign));
    }

    public synchronized String transact(String paramsign) {
        Log.d(CloudPosPaymentService.TAG, "request transact: " + paramsign);
        return forwardRequest(-1, paramsign);
    }

    public synchronized String payCash(String paramsign) {
        Log.d(CloudPosPaymentService.TAG, "request payCash: " + paramsign);
        return forwardRequest(1, paramsign);
    }

    public synchronized String consumeCancel(String paramsign) {
        Log.d(CloudPosPaymentService.TAG, "request consumeCancel: " + paramsign);
        return forwardRequest(13, paramsign);
    }

    public synchronized String refund(String paramsign) {
        Log.d(CloudPosPaymentService.TAG, "request refund: " + paramsign);
        return forwardRequest(3, paramsign);
    }

    /**
     * Returns null without reaching the service, and the Stub writes that null string into the
     * reply.
     */
    public synchronized String getPayInfo(String str) {
        return null;
    }

    public synchronized String getPOSInfo(String paramsign) {
        Log.d(CloudPosPaymentService.TAG, "request getPOSInfo: " + paramsign);
        return forwardRequest(99, paramsign);
    }

    public synchronized String login(String paramsign) {
        return forwardRequest(11, paramsign);
    }

    public synchronized String settle(String paramsign) {
        return forwardRequest(59, paramsign);
    }

    public synchronized String doReverse(String paramsign) {
        return forwardRequest(85, paramsign);
    }
}

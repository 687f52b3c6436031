/*
 * Base class for one step of a business flow: onCreate(BusinessFlow) stores the flow, sets the
 * default title, transaction type and timer, runs the subclass hook onCreate(), and then applies
 * the timer. The flow and controller deliver events through the two handleMessage methods. These
 * route integer codes to overridable callbacks that log and return defaults. Outgoing requests for
 * the timer, card readers, toast, dialog and print all go through the static
 * sendRequestToController overloads to Controller.notifyOutboxHandlers. Every instance shares the
 * static appState and termCfg, while business, title, transType and timerSeconds are kept per
 * instance.
 */
package com.brarovik.hspos.action;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.hspos.action.setting.RequestAction;
import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.hspos.bank.DefaultBytes;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.controller.ControllerProtocol;
import com.brarovik.hspos.emv.BusinessFlow;
import com.brarovik.hspos.settings.SettingsStore;

public class Action implements ControllerProtocol, DefaultBytes {
	/**
	 * TAG is this base class's name, while onCreate(BusinessFlow) logs with
	 * getClass().getSimpleName(), so only that line shows the concrete subclass.
	 */
	private static final String TAG = Action.class.getSimpleName();
	/**
	 * Assigned through setId; ActionRegistry.findAction overwrites it on every lookup.
	 */
	private int actionId;
	private String transType;
	private String title;
	/**
	 * Read by adjustTimer: above zero starts the timer, zero stops it, and a negative value (the
	 * -1 set in onCreate) leaves the controller's timer untouched.
	 */
	private int timerSeconds;

	/**
	 * Both statics are read once when Action is loaded, so PosApplication.getInstance() must
	 * already return the application object with terminalParams set by then.
	 */
	protected static final PosApplication appState = PosApplication.getInstance();
	protected static final SettingsStore termCfg = appState.terminalParams;

	/**
	 * Sentinel meaning the handler did not take the input; as an int 0x80000001 is negative, so it
	 * cannot match the small positive codes returned elsewhere.
	 */
	protected static final int INVALID_RET = 0x80000001;
	/**
	 * Set only in onCreate(BusinessFlow); error, skipAction and the UI data methods dereference
	 * it, so they must not run before onCreate.
	 */
	protected BusinessFlow business;

	//业务流程开始时调用该回调
	public void onCreate(BusinessFlow businessFlow){
		Log.i(getClass().getSimpleName(), "onCreate()");
		this.business = businessFlow;

		setDefaultTitleAndTransType();
		setTimer(-1);

		onCreate();

		adjustTimer();
	}

	public void onCreate(boolean init){

	}

	/**
	 * Subclass hook called between the default setup and adjustTimer.
	 */
	public void onCreate(){

	}

	/**
	 * msg.obj is cast to Bundle without a check, so it must be a Bundle or null. Codes without a
	 * case, and the lifecycle and clock codes whose callbacks return void, return 4. For every
	 * other code the callback's result is returned.
	 */
	public int handleMessage(Message msg){
		Bundle bundle = (Bundle) msg.obj;
		int arg1 = msg.arg1;
		int arg2 = msg.arg2;

		int ret = 4;

		switch(msg.what){
		case 601010:
			ret = timerOccured();	// 计时器消息
			break;
		case 801010:
			this.clockTick();
			break;

		/////////////////消息分发(action内部回调)///////////////////////////////////////////////////
		case 201030:
			ret = this.onBack();
			break;

		case 201020:
			ret = this.onEnter(bundle);
			break;
		case 201080:
			ret = this.onBackspace();
			break;
		case 201090:
			ret = this.onKeyPressed(arg1);
			break;
		case 201099:
			ret = this.dialogExit(arg1);
			break;


		case 201070:
			this.onResume();
			break;
		case 201060:
			this.onPause();
			break;
		case 201062:
			this.onStop();
			break;

		case 901010:
            ret = this.printCompleted(arg1, arg2);
            break;

		////////////////////////////readMsr///////////////////////////////////////////////////////
		case 401010:
            ret = this.msrReadCompleted(arg1);
            break;

        ///////////////////////////IC////////////////////////////////////////////////////////////////
		case 501010:
			// Both arguments are narrowed to byte, so only their low 8 bits reach the callback;
			// for example arg1 = 0x1FF arrives as (byte) -1.
			ret = this.emvProcessCallback((byte)arg1, (byte)arg2);
			break;

		case 501030:
			ret = this.readUPCardCompleted(arg1);
	    	break;
		case 501040:
			ret = this.closeContactlessCardCompleted();
			break;

		///////////////////////////////Pinpad////////////////////////////////////////////
		case 301010:
            ret = this.openPinpadCompleted(arg1);
            break;

		case 301030:
            ret = this.inputPINCompleted(arg1);
            break;

		case 301020:
			ret = this.closePinpadCompleted(arg1);
			break;

		case 301040:
			ret = this.calculateMACCompleted(arg1, bundle);
			break;

		case 301050:
			ret = this.encryptDataCompleted(arg1, bundle);
			break;

		case 301060:
			ret = this.updateMasterKeyCompleted(arg1);
			break;

		case 301070:
			ret = this.updateWorkingKeyCompleted(arg1);
			break;

		 // Goes to the same updateMasterKeyCompleted callback as 301060, so an override receives
		 // only arg1 and cannot tell the two codes apart.
		 case 301092:
			 ret = this.updateMasterKeyCompleted(arg1);
			 break;

		///////////////////////////网络////////////////////////////////////////////////////////////
		case 701080:
			ret = this.hostConnecting();
			break;
		case 701010:
			ret = this.connectHostSuccess();
			break;
		case 701050:
			ret = this.connectHostError();
			break;
		case 701090:
			ret = this.hostReading();
			break;

		case 701020:
			ret = this.readHostDataCompleted();
			break;
		case 701060:     //接收数据错误
            ret = this.readHostDataError();
            break;

		case 701030:
			ret = this.pack8583Error();
			break;
		case 701040:
			ret = this.unpack8583Error(arg1);
			break;
		case 701070:
			ret = this.checkMACError();
			break;
/////////////////////////消息分发end/////////////////////////////////////////////////////////////
		}
		return ret;
	}

	/**
	 * Dispatcher for card and cancel events that carry only an id; an unknown id returns 4, as in
	 * the Message form.
	 */
	public int handleMessage(int messageId)
	{
		int ret = 4;
		switch(messageId)
		{
		case 109520:
			ret = this.cardInserted();
			break;

		case 109521:
            ret = this.cardTaped();
            break;

		case 109522:
            ret = this.cardPowerOnError();
            break;

		case 109524:
			ret = this.moreCardsTaped();
			break;

		case 109523:
			ret = this.cardRemoved();
			break;

		case 109510:
			ret = this.onCancel();
			break;

		}

		return ret;
	}

	/**  事件处理	**************************************************************************************/

	// Life Cycle Call Back 系统回调
	public void onResume(){
		Log.d(TAG, "onResume");
	}

	public void onPause(){
		Log.d(TAG, "onPause");
	}

	public void onStop(){
		Log.d(TAG, "onStop");
	}

	/**
	 * Passes the bundle to the controller under request 102020 and changes no local state.
	 */
	public void onFlush(Bundle bundle){
		sendRequestToController(102020, bundle);
	}

	// 业务相关 Business Call Back
	public int onBack(){
		Log.d(TAG, "onBack()");
		if(this instanceof RequestAction)
		{
			return 2;
		}
		else
		{
			return 1;
		}
	}
	/**
	 * Stops the controller timer before returning 1, so a pending timeout does not fire after
	 * cancellation.
	 */
	public int onCancel(){
		stopTimer();
		Log.d(TAG, "onCancel()");
		return 1;
	}
	
	/**
	 * Every key press restarts the countdown through resetTimer, so the timeout measures idle time
	 * rather than total time on screen.
	 */
	public int onKeyPressed(int keyCode) { 
		resetTimer();
		Log.d(TAG, "onKeyPressed: "+keyCode);
		return 4;
	}

	public int dialogExit(int dialogResponseCode){
		Log.d(TAG, "dialogExit: "+dialogResponseCode);
		return 4;
	}

	public void error(int messageCode)
	{
		business.failWithCode(messageCode);
	}

	/**
	 * Moves the flow on with business.next() without this step reporting a result.
	 */
	protected void skipAction()
	{
		business.next();
	}

	public int onBackspace(){
		Log.d(TAG, "onBackspace()");
		return 4;
	}

	// 输入相关 InputCallBack

	public int onEnter(Bundle bundle){
		Log.d(TAG, "onEnter()");

		int returnCode = INVALID_RET;
		if(bundle != null)
		{
			String sValue = null;

			if(bundle.containsKey("sValue"))
			{
				sValue = bundle.getString("sValue");
				returnCode = onEnter(sValue);
			}

			boolean hasNumberValue = bundle.containsKey("lValue");

			// When "lValue" is present, the numeric chain runs even if the string handler already
			// returned a code, and its result replaces that code.
			if(hasNumberValue || (returnCode == INVALID_RET && sValue != null)){
				long lValue = 0;
				int value = 0;

				if(hasNumberValue)
				{
					lValue = bundle.getLong("lValue");
				}
				else
				{
					try
					{
						// Text that is not a long, such as "12a" or "", leaves hasNumberValue
						// false, so no numeric handler runs.
						lValue = Long.parseLong(sValue);
						hasNumberValue = true;
					}catch(NumberFormatException nfe)
					{
						;
					}
				}

				if(hasNumberValue)
				{
					if(INVALID_RET == (returnCode = onEnter(lValue)))
					{
						// Narrowing keeps only the low bits: 300 becomes byte 44, and a long above
						// Integer.MAX_VALUE wraps to an unrelated int. The boolean handler gets
						// true for any nonzero value.
						if(INVALID_RET == (returnCode = onEnter(value = (int)lValue)))
						{
							if(INVALID_RET == (returnCode = onEnter((byte)value)))
							{
								returnCode = onEnter((lValue != 0));
							}
						}
					}
				}
			}
		}

		if(returnCode == INVALID_RET)
		{
			returnCode = 3;
		}

		return returnCode;
	}

	/**
	 * The default recognises only empty or blank text through onSkip. Any other text returns
	 * INVALID_RET, which lets onEnter(Bundle) fall through to the numeric handlers.
	 */
	public int onEnter(String input){
		return onSkip(input);
	}

	public int onEnter(long longValue){
		return INVALID_RET; 
	}

	public int onEnter(int intValue){
		return INVALID_RET; 
	}

	public int onEnter(byte byteValue){
		return INVALID_RET; 
	}

	public int onEnter(boolean booleanValue){
		return INVALID_RET; 
	}

	/**
	 * Null or "" goes to onEmpty, whitespace-only text such as "  " goes to onTrimmedEmpty, and
	 * anything else returns INVALID_RET.
	 */
	protected int onSkip(String input)
	{
		int returnCode = INVALID_RET;
		if(TextUtils.isEmpty(input))	//input == null || input.length() == 0
		{
			returnCode = onEmpty();
		}
		else if(TextUtils.getTrimmedLength(input) == 0)
		{
			returnCode = onTrimmedEmpty();
		}

		return returnCode;
	}

	protected int onEmpty() 
	{	//输入空字符串的回调
		return INVALID_RET;
	}

	protected int onTrimmedEmpty()
	{	//输入空格的回调
		return INVALID_RET;
	}

	// 硬件相关 Driver Call Back 
	public int openPinpadCompleted(int resultCode){
		Log.d(TAG, "openPinpadCompleted");
		return 4;
	}

	public int inputPINCompleted(int resultCode){
		Log.d(TAG, "inputPINCompleted");
        return 4;
    }

	public int closePinpadCompleted(int resultCode){
		Log.d(TAG, "closePinpadCompleted");
		return 4;
	}

    public int calculateMACCompleted(int resultCode, Bundle data){	
        Log.d(TAG, "calculateMACCompleted");
        return 4;
    }
    
    public int encryptDataCompleted(int resultCode, Bundle data){
    	Log.d(TAG, "encryptDataCompleted");
        return 4;
    }
    
    public int updateMasterKeyCompleted(int resultCode){
        Log.d(TAG, "updateMasterKeyCompleted");
        return 4;
    }
    
    public int updateWorkingKeyCompleted(int resultCode){
    	Log.d(TAG, "updateWorkingKeyCompleted");
    	return 4;
    }
    
	/**
	 * numCopies is filled from msg.arg2.
	 */
	public int printCompleted(int resultCode, int numCopies) {
		Log.d(TAG, "printCompleted: "+resultCode);
		return 4;
	}
	
    public int msrReadCompleted(int resultCode){
    	Log.d(TAG, "msrReadCompleted");
        return 4;
    }

    public int cardInserted() {
    	Log.d(TAG, "cardInserted");
		return 4;
	}
    
    public int cardTaped() {
    	Log.d(TAG, "cardTaped");
		return 4;
	}
    
    public int cardPowerOnError() {
    	Log.d(TAG, "cardPowerOnError");
		return 4;
	}

    public int moreCardsTaped() {
		Log.d(TAG, "moreCardsTaped");
		return 4;
	}

    public int cardRemoved() {
    	Log.d(TAG, "cardRemoved");
		return 4;
	}

    public int emvProcessCallback(byte param1, byte param2){
    	Log.d(TAG, "emvProcessCallback");
    	return 4;
    }	//arg1:param1; arg2:param2;

	public int readUPCardCompleted(int resultCode){
		Log.d(TAG, "readUPCardCompleted");
		return 4;
	}

	public int closeContactlessCardCompleted(){
		Log.d(TAG, "closeContactlessCardCompleted");
		return 4;
	}

// Host
	public int connectHostSuccess(){
		Log.d(TAG, "connectHostSuccess");
		return 4;
   	}

	public int hostConnecting(){
		Log.d(TAG, "hostConnecting");
		return 4;
	}

	public int hostReading(){
		Log.d(TAG, "hostReading");
		return 4;
	}

	public int connectHostError(){
		Log.d(TAG, "connectHostError");
		return 4;
	}

	public int readHostDataCompleted(){
		Log.d(TAG, "readHostDataCompleted");
		return 4;
    }

    public int readHostDataError(){
		Log.d(TAG, "readHostDataError");
		return 4;
    }

	public int pack8583Error(){
		Log.d(TAG, "pack8583Error");
		return 4;
	}

	public int unpack8583Error(int errcode){
		Log.d(TAG, "unpack8583Error");
		return 4;
	}

	public int checkMACError(){
		Log.d(TAG, "checkMACError");
		return 4;
	}

// 计时器  Timer CallBack 

	public void clockTick(){}

	/**
	 * The default timeout returns 1, the same code as onCancel, but sends no stop-timer request.
	 */
	public int timerOccured(){
		Log.d(TAG, "timerOccured");
		return 1;
	}
	
	// 前端提示相关  Display Call Back 

	//showToast/showDialog/printReceipt/beepMoveCard/beepError
	protected void showToast(String message) {
		// The text travels under the key "sMessage", with both int arguments set to -1.
		sendRequestToController(102040, -1, -1, "sMessage", message);
	} //用于显示提示Toast信息

	protected void showDialog(String title, String message) {
		sendRequestToController(102050, -1, -1, "sTitle", title,  "sMessage", message);
	}

	/**
	 * receiptCopy is advanced before the print request goes out.
	 */
	public void continuePrintReceipt(){
		appState.receiptCopy++;
		printReceipt();
	}

	/**
	 * Sends request 109010 with argument 0; continuePrintReceipt reaches this after advancing
	 * appState.receiptCopy.
	 */
	public void printReceipt() {
		sendRequestToController(109010, 0);
	}

	public void beepMoveCard() {
	}

	public void beepError() {
	}

	public void stopBeep() {
	}

	// 设置界面Title/TransType/响应时间
	protected void setDefaultTitleAndTransType() {
		setTitleAndTransType(null, null);
	}

	/**
	 * transType is resolved first because getDefaultTitle receives it. Example: with both
	 * arguments null, the base class sets transType to appState.getLabel() and title to null.
	 */
	protected void setTitleAndTransType(String title, String transType) {
		if(transType == null)
		{
			transType = getDefaultTransType();
		}
		setTransType(transType);
		if(title == null){
			title = getDefaultTitle(transType);
		}
		setTitle(title);
	}

	protected void adjustTimer() { 
		if(timerSeconds > 0)
		{
			startTimer(timerSeconds); 
		}else if(timerSeconds == 0)
		{
			stopTimer();
		}
	}

	protected void setTimer(int seconds) {	// 0:关闭定时器，>0:启动定时器，seconds为定时器时长
		timerSeconds = seconds;
	}

	/**
	 * true keeps a positive timerSeconds or falls back to 60, and false sets 0. Example: from the
	 * initial -1, setTimer(true) gives 60; after setTimer(30) it gives 30. Nothing is sent until
	 * adjustTimer runs.
	 */
	protected void setTimer(boolean enabled) {
		setTimer(enabled ? (timerSeconds > 0 ? timerSeconds : 60) : 0);
	}

	/**
	 * Static, so it can be called without an instance; it does not change timerSeconds.
	 */
	public static void startTimer(int seconds) {
		sendRequestToController(106010, seconds);
	}

	public static void stopTimer() {
		sendRequestToController(106020);
	}

	public static void resetTimer() {
		sendRequestToController(106030);
	}

	protected static void sendRequestToController(int requestCode){
		Controller.notifyOutboxHandlers(requestCode);
	}

	protected static void sendRequestToController(int requestCode, int arg1){
		Controller.notifyOutboxHandlers(requestCode, arg1);
	}

	protected static void sendRequestToController(int requestCode, Bundle data){
		Controller.notifyOutboxHandlers(requestCode, data);
	}
	
	protected static void sendRequestToController(int requestCode, int arg0, int arg1){
		Controller.notifyOutboxHandlers(requestCode, arg0, arg1);
	}

	protected static void sendRequestToController(int requestCode, int arg1, Bundle data){
		Controller.notifyOutboxHandlers(requestCode, arg1, -1, data);
	}

	protected static void sendRequestToController(int requestCode, int arg0, int arg1, Object ... args){
		Controller.notifyOutboxHandlers(requestCode, arg0, -1, args);
	}

	protected static void sendRequestToController(int requestCode, int arg0, int arg1, Bundle data){
		Controller.notifyOutboxHandlers(requestCode, arg0, arg1, data);
	}
	/**
	 * 基本动作发送的方法
	 */
	public static void openAllCards()
	{
		openMSR(false);
		openContactCard(false);
		openContactlessCard(false); 
	}

	/**
	 * The lights are turned off only after all three close requests have been sent.
	 */
	public static void closeAllCards() {
	    closeMSR(false);
		closeContactCard(false);
		closeContactlessCard(false);
		appState.lights.turnOffAllLights();
	}

	/**
	 * With onTranPath true, the request is sent only while transaction flag 256 is clear; with
	 * false it is always sent. The contact and contactless helpers follow the same rule with flags
	 * 512 and 1024.
	 */
	public static void openMSR(boolean onTranPath){
		if(!onTranPath || !appState.isTransFlagSet(256))
		{
			sendRequestToController(104010);
		}
	}

	public static void closeMSR(boolean onTranPath){
		if(!onTranPath || !appState.isTransFlagSet(256))
		{
			sendRequestToController(104020);
		}
	}

	public static void openContactCard(boolean onTranPath){
		if(!onTranPath || !appState.isTransFlagSet(512))
		{
			sendRequestToController(105020);
		}
	}

	public static void closeContactCard(boolean onTranPath){
		if(!onTranPath || !appState.isTransFlagSet(512))
		{
			sendRequestToController(105040);
		}
	}

	public static void openContactlessCard(boolean onTranPath){
		if( !onTranPath || !appState.isTransFlagSet(1024) )
		{
			// Light 0 is left as the only one lit before the contactless open request goes out.
			appState.lights.turnOnOnly(0);
			sendRequestToController(105030);
		}
	}
	
	public static void closeContactlessCard(boolean onTranPath){
		if(!onTranPath || !appState.isTransFlagSet(1024))
		{
			sendRequestToController(105050);
		}
	}

	public int getId() {
		return actionId;
	}

	public void setId(int actionId) {
		this.actionId = actionId;
	}

	protected String getTitle() {
		return title;
	}

	protected void setTitle(String title) {
		this.title = title;
	}

	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}

	protected String getDefaultTransType(){
		return appState.getLabel();
	}

	protected String getDefaultTitle(String transType){
		return null;
	}

	protected Bundle getUIDispData() {
		return business.getExtras();
	}

	protected void setUIDispData(Bundle bundle){
		business.setExtras(bundle);
	}

	/**
	 * Replaces the flow's extras with a new Bundle holding only "sError", dropping any earlier
	 * display data.
	 */
	protected void setUIDispData(String error){
		Bundle bundle = new Bundle();
		bundle.putString("sError", error);
		setUIDispData(bundle);
	}
	
	/**
	 * Turns the error code into text with EnumTransErrCode.getMessage and stores it under
	 * "sError".
	 */
	protected void setUIDispData(int error){
		setUIDispData(EnumTransErrCode.getMessage(error));
	}
}

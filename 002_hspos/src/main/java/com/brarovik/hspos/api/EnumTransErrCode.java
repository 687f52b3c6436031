package com.brarovik.hspos.api;

/**
 * Terminal-side error codes. 0 means no error, so every code here is above 0; the message goes to
 * the screen and out through TradeListener.onTransFailed.
 */
public enum EnumTransErrCode {
	ParaError(1, "参数错误"),
	Busy(2, "终端忙,请稍后"),
	UserCancelled(3, "用户取消"),
	UnknownError(4, "未知错误"),
	NotSupport(5, "不支持该交易"),
	LoginFirst(6, "请先签到"),
	SettleFirst(7, "请先结算"),
	AidlModeOnly(8, "只能通过外部调用"),
	TransFull(9, "交易流水已满,请先结算"),
	TransEmpty(10, "无交易流水"),
	NoTransInTerminal(11, "终端无交易"),
	TransNotFound(12, "找不到原交易"),
	NoLastTrans(13, "无末笔交易"),
	NoTransInCard(14, "卡内无交易记录"),
	NoOrder(15, "无订单信息"),
	TransAdjusted(16, "原交易已调整"),
	TipOverLimit(17, "小费超限"),
	TipNotSupport(18, "不支持小费"),
	CupNoTip(19, "银联卡不支持小费"),
	RefundOverLimit(20, "退货金额超限"),
	CannotChangeTID(21, "有交易流水,不能修改终端号"),
	CannotChangeMID(22, "有交易流水,不能修改商户号"),
	OpenMsrError(23, "打开刷卡器失败"),
	ReadIcError(24, "读卡失败"),
	TryOtherCard(25, "请换卡"),
	MoreCard(26, "多张卡,请只放一张卡"),
	PinpadError(27, "密码键盘错误"),
	KeyCheckError(28, "密钥校验错"),
	MacCheckError(29, "MAC校验错"),
	ConnectFailed(30, "连接失败"),
	CommReadTimeout(31, "接收超时"),
	Pack8583Error(32, "打包错误"),
	Unpack8583Error(33, "解包错误"),
	UnpackMsgtypeError(34, "消息类型不符"),
	UnpackProcessCodeError(35, "处理码不符"),
	UnpackAmountError(36, "金额不符"),
	UnpackTraceError(37, "流水号不符"),
	UnpackTidError(38, "终端号不符"),
	UnpackMidError(39, "商户号不符"),
	UnpackPanError(40, "卡号不符"),
	PrinterNoPaper(41, "打印机缺纸");

	private final int code;
	private final String message;

	EnumTransErrCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The message of the constant with this code, or the unknown-error message for any other code.
	 */
	public static String getMessage(int code) {
		for (EnumTransErrCode e : values()) {
			if (e.code == code) {
				return e.message;
			}
		}
		return UnknownError.message;
	}
}

package com.brarovik.hspos.api;

/**
 * The data each step of a command asks the caller for (HuashiApi.progress), by step number.
 */
public class EnumProgressCode {
	public static String getMessage(int actionId) {
		switch (actionId) {
		case 2:
			return "卡号";
		case 4:
			return "收银员代码";
		case 5:
			return "卡有效期";
		case 6:
			return "原交易批次号";
		case 7:
			return "密码";
		case 8:
			return "原交易RRN";
		case 9:
			return "原交易票号";
		case 10:
			return "原交易日期";
		case 11:
			return "交易金额";
		case 12:
			return "读卡";
		case 13:
			return "联机";
		case 15:
			return "查找原交易";
		default:
			return "";
		}
	}
}

/*
 * Looks up a text description for a payment response code in a fixed table that is filled once
 * when the class loads.
 */
package com.brarovik.hspos.CloudPosPaymentClient.aidl;

import java.util.HashMap;
import java.util.Map;

public class ErrorResponse {
	private static Map messages;
	static {
		if (messages == null) {
			messages = new HashMap();
		}
		messages.put("00", "交易成功");
		messages.put("100", "上一笔交易未完成");
		messages.put("101", "请求报文数据格式错误");
		messages.put("102", "支付调用取消");
		messages.put("103", "支付应用未启动或未登录");
		messages.put("104", "未找到交易类型");
		messages.put("105", "未知错误，交易失败");
		messages.put("106", "查询超时");
		messages.put("107", "操作员不存在");
		messages.put("108", "密码错");
		messages.put("109", "未找到交易记录");
		messages.put("110", "通讯失败");
		messages.put("111", "密钥校验错");
		messages.put("112", "工作密钥不存在");
		messages.put("113", "没有交易流水");
		messages.put("114", "没有必备数据");
		messages.put("115", "操作员不是当前操作员");
		messages.put("200", "该卡不受理");
	}

	/**
	 * Falls back to the code itself when the table has no entry, so "999" comes back as "999". A
	 * null code also misses the HashMap and returns null.
	 */
	public static String getResponseDesc(String code) {
		String str = (String) messages.get(code);
		if (str == null) {
			return code;
		} else {
			return str;
		}
	}
}

/*
 * Maps two-character host response codes to the Chinese message shown for each, through a linear
 * lookup over a fixed table.
 */
package com.brarovik.hspos.iso;

public class ResponseCodes {
	/**
	 * Exact, case-sensitive match on the code; null or an unlisted code gives null. The codes in
	 * the table are unique, so the first match is the only one.
	 */
	public static RespCode find(String code) {
		if (code == null)
			return null;
		for (RespCode r : entries) {
			if (r.code.equals(code)) {
				return r;
			}
		}
		return null;
	}

	/**
	 * Same lookup as find, under a second name.
	 */
	public static RespCode findByCode(String code) {
		return find(code);
	}

	/**
	 * Public and not final, so any caller can replace or edit the entries and change what find
	 * returns. Keys are two digits, or A followed by a digit. Besides 00, the texts of 10, 11, A2,
	 * A4, A5 and A6 also begin by reporting success, and A4, A5 and A6 share the same text.
	 */
	public static RespCode[] entries = new RespCode[] {
			new RespCode("00","交易成功"),
			new RespCode("01","请持卡人与发卡银行联系"),
			new RespCode("03","无效商户"),
			new RespCode("04","此卡为无效卡"),
			new RespCode("05","持卡人认证失败"),
			new RespCode("10","交易成功,但为部分承兑"),
			new RespCode("11","成功,VIP客户"),
			new RespCode("12","无效交易"),
			new RespCode("13","无效金额"),
			new RespCode("14","无效卡号"),
			new RespCode("15","此卡无对应发卡方"),
			new RespCode("19","授权码不存在或无效；终端序列号没有登记"),
			new RespCode("21","该卡未初始化或睡眠卡"),
			new RespCode("22","操作有误，或超出交易允许天数"),
			new RespCode("25","无原始交易,请联系发卡方"),
			new RespCode("30","请重试"),
			new RespCode("34","作弊卡"),
			new RespCode("38","密码错误次数超限，请与发卡方联系"),
			new RespCode("40","发卡方不支持的交易"),
			new RespCode("41","挂失卡"),
			new RespCode("43","被窃卡"),
			new RespCode("45","请使用芯片"),
			new RespCode("51","可用余额不足"),
			new RespCode("54","该卡已过期"),
			new RespCode("55","密码错"),
			new RespCode("57","不允许此卡交易"),
			new RespCode("58","发卡方不允许该卡在本终端进行此交易"),
			new RespCode("59","卡片校验错"),
			new RespCode("61","交易金额超限"),
			new RespCode("62","受限制的卡"),
			new RespCode("64","交易金额与原交易不匹配"),
			new RespCode("65","超出消费次数限制"),
			new RespCode("68","交易超时,请重试"),
			new RespCode("75","密码错误次数超限"),
			new RespCode("90","系统日切，请稍后重试"),
			new RespCode("91","发卡方状态不正常,请稍后重试"),
			new RespCode("92","发卡方线路异常,请稍后重试"),
			new RespCode("94","拒绝,重复交易,请稍后重试"),
			new RespCode("96","拒绝,交换中心异常,请稍后重试"),
			new RespCode("97","终端号未登记"),
			new RespCode("98","发卡方超时"),
			new RespCode("99","PIN格式错,请重新签到"),
			new RespCode("A0","MAC校验错,请重新签到"),
			new RespCode("A1","转账货币不一致"),
			new RespCode("A2","交易成功,请向资金转入行确认"),
			new RespCode("A3","资金到账行账号不正确"),
			new RespCode("A4","交易成功,请向资金到账行确认"),
			new RespCode("A5","交易成功,请向资金到账行确认"),
			new RespCode("A6","交易成功,请向资金到账行确认"),
			new RespCode("A7","安全处理失败")
	};

}

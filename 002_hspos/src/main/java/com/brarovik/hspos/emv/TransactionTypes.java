/*
 * Holds a fixed table of transaction-type entries and looks one up by a numeric code. Each entry
 * is built from a hex number, two byte values, a Chinese label, an English label that is often
 * empty, and a final int. The static findByCode method scans the table from the top and returns
 * the first entry whose code field equals the requested value, or null when none does. The table
 * is built once when the class loads, and the shown code never changes it after that, so lookups
 * from any caller see the same entries.
 */
package com.brarovik.hspos.emv;

import com.brarovik.hspos.bank.DefaultBytes;

/**
 * Serves only as a holder for the table and its lookup method, both static, so callers use
 * TransTypeInfo values through findByCode rather than through an instance; nothing the class takes
 * from DefaultBytes is used in the shown code.
 */
public class TransactionTypes implements DefaultBytes {

	/**
	 * Entries appear in ascending order of their leading hex number, with gaps such as 0X55 to
	 * 0X87 and 0X8B to 0X8F, but order matters only for duplicate codes, since the lookup stops at
	 * the first hit. Several labels repeat across distinct numbers (for example "结算调整" at 0X0A,
	 * 0X0F and 0X10, and the batch rows from 0X3C to 0X43), so a label cannot identify an entry on
	 * its own. Literals written as 00 or 06 are octal in Java; they equal 0 and 6 only because
	 * each digit is below 8, and a literal such as 08 or 09 would not compile, so write new values
	 * in hex. Casting to byte keeps the low eight bits, so (byte)0X91 is 145 wrapped to -111 and
	 * (byte)0X99 is 153 wrapped to -103; code that reads those fields as byte sees the negative
	 * value. The field is private and static but not final, and is assigned only here.
	 */
	private static TransTypeInfo[] types = {




			new TransTypeInfo(0X00, (byte) 00,(byte)0X01,"查询余额","",0X46),
			new TransTypeInfo(0X01, (byte) 00,(byte)0X22,"消费","SALE",0X60),
			new TransTypeInfo(0X02, (byte) 00,(byte)0X00,"撤销","VOID",0X20),
			new TransTypeInfo(0X03, (byte) 00,(byte)0X25,"退货","REFUND",0X00),
			new TransTypeInfo(0X04, (byte) 06,(byte)0X10,"预授权","AUTH",0X60),
			new TransTypeInfo(0X05, (byte) 06,(byte)0X11,"预授权撤销","CANCEL",0X20),
			new TransTypeInfo(0X06, (byte) 06,(byte)0X24,"预授权完成（通知）","AUTH SETTLEMENT",0X00),
			new TransTypeInfo(0X07, (byte) 06,(byte)0X20,"预授权完成（请求）","AUTH COMPLETE",0X20),
			new TransTypeInfo(0X08, (byte) 06,(byte)0X21,"预授权完成撤销","COMPLETE VOID",0X20),
			new TransTypeInfo(0X09, (byte) 00,(byte)0X30,"离线结算","OFFLINE",0X708),
			new TransTypeInfo(0X0A, (byte) 00,(byte)0X00,"结算调整","ADJUST",0X708),
			new TransTypeInfo(0X0B, (byte) 00,(byte)0X00,"签到","",0X416),
			new TransTypeInfo(0X0C, (byte) 00,(byte)0X00,"签退","",0X416),
			new TransTypeInfo(0X0D, (byte) 00,(byte)0X23,"消费撤销","VOID",0X20),
			new TransTypeInfo(0X0E, (byte) 00,(byte)0X00,"离线撤销","OFFLINE VOID",0X08),
			new TransTypeInfo(0X0F, (byte) 00,(byte)0X34,"结算调整","ADJUST",0X08),
			new TransTypeInfo(0X10, (byte) 00,(byte)0X32,"结算调整","ADJUST",0X08),
			new TransTypeInfo(0X11, (byte) 0X64,(byte)0X22,"分期付款消费","INSTALLMENT",0X460),
			new TransTypeInfo(0X12, (byte) 0X64,(byte)0X23,"分期付款消费撤销","VOID",0X420),
			new TransTypeInfo(0X13, (byte) 0X64,(byte)0X25,"分期付款退货","REFUND",0X400),
			new TransTypeInfo(0X14, (byte) 0X65,(byte)0X22,"积分消费","BONUS",0X460),
			new TransTypeInfo(0X15, (byte) 0X65,(byte)0X23,"积分消费撤销","VOID",0X420),
			new TransTypeInfo(0X16, (byte) 0X65,(byte)0X03,"联盟积分查询","",0X406),
			new TransTypeInfo(0X17, (byte) 00,(byte)0x25,"联盟积分退货","REFUND",0X400),
			new TransTypeInfo(0X18, (byte) 0X67,(byte)0X54,"预约消费","RESERVATION SALE",0X420),
			new TransTypeInfo(0X19, (byte) 0X67,(byte)0x53,"预约消费撤销","VOID",0X420),
			new TransTypeInfo(0X1A, (byte) 0X08,(byte)0X22,"订购消费","MOTO SALE",0X720),
			new TransTypeInfo(0X1B, (byte) 0X08,(byte)0X23,"订购消费撤销","VOID",0X720),
			new TransTypeInfo(0X1C, (byte) 0X08,(byte)0X25,"订购退货","REFUND",0X700),
			new TransTypeInfo(0X1D, (byte) 0X18,(byte)0X10,"订购预授权","AUTH",0X720),
			new TransTypeInfo(0X1E, (byte) 0X18,(byte)0X11,"订购预授权撤销","CANCEL",0X720),
			new TransTypeInfo(0X1F, (byte) 0X18,(byte)0X20,"订购预授权完成请求","AUTH COMPLETE",0X720),
			new TransTypeInfo(0X20, (byte) 0X18,(byte)0X21,"订购预授权完成撤销","COMPLETE VOID",0X720),
			new TransTypeInfo(0X21, (byte) 0X18,(byte)0X24,"订购预授权完成通知","AUTH SETTLEMENT",0X700),
			new TransTypeInfo(0X22, (byte) 00,(byte)0X01,"持卡人身份验证","",0X706),
			new TransTypeInfo(0X23, (byte) 00,(byte)0X36,"电子现金消费","EC SALE",0X1E0),
			new TransTypeInfo(0X24, (byte) 00,(byte)0X27,"电子现金退货","EC REFUND",0X100),
			new TransTypeInfo(0X25, (byte) 0X91,(byte)0X46,"电子现金现金充值","EC LOAD",0X540),
			new TransTypeInfo(0X26, (byte) 0X91,(byte)0X51,"电子现金现金充值撤销","EC LOAD VOID",0X560),
			new TransTypeInfo(0X27, (byte) 0X91,(byte)0X45,"电子现金指定账户圈存","EC LOAD",0X540),
			new TransTypeInfo(0X28, (byte) 0X91,(byte)0X47,"电子现金非指定账户圈存","EC LOAD",0X540),
			new TransTypeInfo(0X29, (byte) 00,(byte)0X01,"磁条卡现金充值","",0X606),
			new TransTypeInfo(0X2A, (byte) 00,(byte)0X48,"磁条卡现金充值","CASH LOAD",0X600),
			new TransTypeInfo(0X2B, (byte) 00,(byte)0X48,"磁条卡现金充值","",0X600),
			new TransTypeInfo(0X2C, (byte) 0X66,(byte)0X49,"磁条卡账户充值","ACCOUNT LOAD",0X400),
			new TransTypeInfo(0X2D, (byte) 00,(byte)0X00,"收银员积分签到","",0X406),
			new TransTypeInfo(0X2E, (byte) 00,(byte)0X22,"手机消费","SALE",0X320),
			new TransTypeInfo(0X2F, (byte) 00,(byte)0X23,"手机消费撤销","VOID",0X320),
			new TransTypeInfo(0X30, (byte) 00,(byte)0X25,"手机芯片退货","REFUND",0X300),
			new TransTypeInfo(0X31, (byte) 06,(byte)0X10,"手机芯片预授权","AUTH",0X320),
			new TransTypeInfo(0X32, (byte) 06,(byte)0X11,"手机预授权撤销","CANCEL",0X320),
			new TransTypeInfo(0X33, (byte) 06,(byte)0X20,"手机预授权完成请求","AUTH COMPLETE",0X320),
			new TransTypeInfo(0X34, (byte) 06,(byte)0X21,"手机预授权完成撤销","COMPLETE VOID",0X320),
			new TransTypeInfo(0X35, (byte) 06,(byte)0X24,"手机预授权完成通知","AUTH SETTLEMENT",0X300),
			new TransTypeInfo(0X36, (byte) 00,(byte)0X01,"查询余额","",0X306),
			new TransTypeInfo(0X37, (byte) 00,(byte)0X00,"上送离线交易","",0X06),
			new TransTypeInfo(0X38, (byte) 00,(byte)0X00,"上送离线交易","",0X06),
			new TransTypeInfo(0X39, (byte) 00,(byte)0X00,"上送离线交易","",0X06),
			new TransTypeInfo(0X3A, (byte) 00,(byte)0X07,"上送电子签名","",0X06),
			new TransTypeInfo(0X3B, (byte) 00,(byte)0X00,"批处理","",0X02),
			new TransTypeInfo(0X3C, (byte) 00,(byte)0X00,"批上送","",0X06),
			new TransTypeInfo(0X3D, (byte) 00,(byte)0X00,"批上送","",0X06),
			new TransTypeInfo(0X3E, (byte) 00,(byte)0X00,"批上送","",0X06),
			new TransTypeInfo(0X3F, (byte) 00,(byte)0X00,"批上送","",0X06),
			new TransTypeInfo(0X40, (byte) 00,(byte)0X00,"批上送","",0X06),
			new TransTypeInfo(0X41, (byte) 00,(byte)0X00,"批上送","",0X06),
			new TransTypeInfo(0X42, (byte) 00,(byte)0X00,"批上送","",0X06),
			new TransTypeInfo(0X43, (byte) 00,(byte)0X00,"批上送","",0X06),
			new TransTypeInfo(0X44, (byte) 00,(byte)0X00,"批上送处理","",0X06),
			new TransTypeInfo(0X45, (byte) 00,(byte)0X00,"POS参数传递","",0X16),
			new TransTypeInfo(0X46, (byte) 00,(byte)0X00,"回响测试","",0X16),
			new TransTypeInfo(0X47, (byte) 00,(byte)0X00,"POS状态上送","",0X16),
			new TransTypeInfo(0X48, (byte) 00,(byte)0X00,"公钥下载","",0X16),
			new TransTypeInfo(0X49, (byte) 00,(byte)0X00,"IC参数下载","",0X16),
			new TransTypeInfo(0X4A, (byte) 00,(byte)0X00,"黑名单下载","",0X16),
			new TransTypeInfo(0X4B, (byte) 00,(byte)0X99,"远程下载TMK","",0X1E),
			new TransTypeInfo(0X4C, (byte) 00,(byte)0X22,"消费","SALE",0X560),
			new TransTypeInfo(0X4D, (byte) 00,(byte)0X00,"微信支付","",0X00),
			new TransTypeInfo(0X4E, (byte) 00,(byte)0X00,"微信支付","",0X00),
			new TransTypeInfo(0X4F, (byte) 00,(byte)0X00,"微信退货","",0X00),
			new TransTypeInfo(0X50, (byte) 00,(byte)0X00,"支付宝支付","",0X00),
			new TransTypeInfo(0X51, (byte) 00,(byte)0X00,"支付宝支付","",0X00),
			new TransTypeInfo(0X52, (byte) 00,(byte)0X00,"支付宝退货","",0X00),
			new TransTypeInfo(0X53, (byte) 00,(byte)0X00,"交易查询","",0X06),
			new TransTypeInfo(0X54, (byte) 00,(byte)0X00,"末笔交易查询","",0X06),
			new TransTypeInfo(0X55, (byte) 00,(byte)0X00,"冲正","",0X06),

			new TransTypeInfo(0X87, (byte) 00, (byte) 0x00, "操作员签到", "", 0x001E),
			new TransTypeInfo(0X88, (byte) 00, (byte) 0x00, "操作员签到","", 0x001E),
			new TransTypeInfo(0X89, (byte) 00, (byte) 0x00, "查询PBOC卡明细","", 0x011E),
			new TransTypeInfo(0X8A, (byte) 00, (byte) 0x00, "查询PBOC卡明细","", 0x011E),
			new TransTypeInfo(0X8B, (byte) 00, (byte) 0x00, "查询电子现金余额","", 0x0116),
			new TransTypeInfo(0X8F, (byte) 00, (byte) 0x00, "查询指定交易","", 0x001E),
			new TransTypeInfo(0X90, (byte) 00, (byte) 0x00, "查询交易记录","", 0x001E),
			new TransTypeInfo(0X91, (byte) 00, (byte) 0x00, "交易汇总","", 0x001E),
			new TransTypeInfo(0X92, (byte) 00, (byte) 0x00, "查PBOC上笔信息","", 0x001E),
			new TransTypeInfo(0X93, (byte) 00, (byte) 0x00, "重打最后一笔","", 0x001A),
			new TransTypeInfo(0X98, (byte) 00, (byte) 0x00, "重打任意一笔","", 0x001A),
			new TransTypeInfo(0X99, (byte) 00, (byte) 0x00, "打印交易明细","", 0x001A),
			new TransTypeInfo(0X9A, (byte) 00, (byte) 0x00, "打印交易汇总","", 0x001A),
			new TransTypeInfo(0X9B, (byte) 00, (byte) 0x00, "打印结算单","", 0x001A),
			new TransTypeInfo(0X9C, (byte) 00, (byte) 0x00, "锁定终端","", 0x001E),
			new TransTypeInfo(0X9D, (byte) 00, (byte) 0x00, "软件版本信息","", 0x001E),
			new TransTypeInfo(0XA2, (byte) 00, (byte) 0x00, "商户参数设置","", 0x001E),
			new TransTypeInfo(0XA4, (byte) 00, (byte) 0x00, "通讯参数设置","", 0x001E),
			new TransTypeInfo(0XA6, (byte) 00, (byte) 0x00, "系统参数设置","", 0x001E),
			new TransTypeInfo(0XAB, (byte) 00, (byte) 0x00, "传统类交易开关","", 0x001E),
			new TransTypeInfo(0XAC, (byte) 00, (byte) 0x00, "电子现金类开关","", 0x001E),
			new TransTypeInfo(0XAD, (byte) 00, (byte) 0x00, "分期付款类开关","", 0x001E),
			new TransTypeInfo(0XAE, (byte) 00, (byte) 0x00, "积分类交易开关","", 0x001E),
			new TransTypeInfo(0XAF, (byte) 00, (byte) 0x00, "手机芯片类开关","", 0x001E),
			new TransTypeInfo(0XB0, (byte) 00, (byte) 0x00, "预约类交易开关","", 0x001E),
			new TransTypeInfo(0XB1, (byte) 00, (byte) 0x00, "订购类交易开关","", 0x001E),
			new TransTypeInfo(0XB2, (byte) 00, (byte) 0x00, "其他类交易开关","", 0x001E),
			new TransTypeInfo(0XB6, (byte) 00, (byte) 0x00, "交易输密控制","", 0x001E),
			new TransTypeInfo(0XB7, (byte) 00, (byte) 0x00, "交易刷卡控制","", 0x001E),
			new TransTypeInfo(0XB8, (byte) 00, (byte) 0x00, "结算交易控制","", 0x001E),
			new TransTypeInfo(0XB9, (byte) 00, (byte) 0x00, "离线交易控制","", 0x001E),
			new TransTypeInfo(0XBA, (byte) 00, (byte) 0x00, "其他交易控制","", 0x001E),
			new TransTypeInfo(0XC0, (byte) 00, (byte) 0x00, "手工输入主密钥明文","", 0x0016),
			new TransTypeInfo(0XC2, (byte) 00, (byte) 0x00, "主密钥索引号","", 0x001E),
			new TransTypeInfo(0XC3, (byte) 00, (byte) 0x00, "手工输入主密钥密文","", 0x0016),
			new TransTypeInfo(0XC4, (byte) 00, (byte) 0x00, "从IC卡输入密钥","", 0x0016),
			new TransTypeInfo(0XC9, (byte) 00, (byte) 0x00, "修改管理员密码","", 0x001E),
			new TransTypeInfo(0XCA, (byte) 00, (byte) 0x00, "修改安全密码","", 0x001E),
			new TransTypeInfo(0XCC, (byte) 00, (byte) 0x00, "清除交易流水","", 0x001E),
			new TransTypeInfo(0XCE, (byte) 00, (byte) 0x00, "参数打印","", 0x001A),
			new TransTypeInfo(0XD2, (byte) 00, (byte) 0x00, "修改主管密码","", 0x001E),
			new TransTypeInfo(0XD4, (byte) 00, (byte) 0x00, "修改操作员密码","", 0x001E),
			new TransTypeInfo(0XD6, (byte) 00, (byte) 0x00, "增加操作员","", 0x001E),
			new TransTypeInfo(0XD8, (byte) 00, (byte) 0x00, "删除操作员","", 0x001E),
			new TransTypeInfo(0XDA, (byte) 00, (byte) 0x00, "操作员查询","", 0x001E),

	};

	/**
	 * Finds the entry for a code by linear search over the whole table, so each call costs up to
	 * one comparison per entry, about 140 for a code that is absent. Callers must handle a null
	 * result, because an unknown code is not an error here and no exception is thrown. Given
	 * entries with codes 5, 7 and 5 in that order, findByCode(5) returns the first of the two 5s
	 * after one comparison, findByCode(7) returns the second entry, and findByCode(9) returns null
	 * after all three comparisons fail.
	 */
	public static TransTypeInfo findByCode(int code){
		// The enhanced for loop walks the array from index zero upward, which gives earlier
		// entries priority whenever two entries share a code value.
		for (TransTypeInfo info : types) {
			// Returns on the first equal code, so a later entry with the same code can never be
			// found; keep codes unique when adding rows or the later row is silently shadowed. The
			// comparison is plain numeric equality on the entry's code field, with no masking or
			// range check on the argument, so a negative or out-of-range code simply matches
			// nothing and falls through to null.
			if(info.code == code)return info;
		}
		// Reached only after every entry has been compared and none matched, including when the
		// argument lies inside a gap in the numbering; callers that dereference the result without
		// a null check would fail here with a NullPointerException.
		return null;
	}


}

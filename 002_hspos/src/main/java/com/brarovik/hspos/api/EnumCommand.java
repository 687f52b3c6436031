package com.brarovik.hspos.api;

/**
 * The commands an in-process caller gives through HuashiApi; each callback names the one it answers.
 */
public enum EnumCommand {
	InitKey, Login, Balance, Sale, UpcashSale, VoidSale, Refund, Settle, DownloadAID, DownloadCAPK,
	QueryLastTrans, QueryAnyTrans, EndTrans, GetParam, SetParam
}

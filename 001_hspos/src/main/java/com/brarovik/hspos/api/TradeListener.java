/*
 * Callbacks through which HuashiApi reports each command's progress steps, its result info on
 * success, or its failure code.
 */
package com.brarovik.hspos.api;

public interface TradeListener {
    // 执行进度回调
    void onProgress(EnumCommand cmd, int progressCode, String msg, Object info);
    // 交易成功回调
    void onTransSucceed(EnumCommand cmd, Object info);
    // 交易失败回调
    void onTransFailed(EnumCommand cmd, int errorCode, String msg);
}

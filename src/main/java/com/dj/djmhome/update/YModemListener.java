/*
 * Callbacks for a firmware transfer's progress, success, resend requests, received data, failure
 * and error dialog.
 */
package com.dj.djmhome.update;

public interface YModemListener {
    void onProgress(int current, int length);
    void onSuccess();
    void onReSend();
    void onDataReady(byte[] data);
    void onFailed(String msg);
    // 显示异常弹框
    void onShowExceptionDialog();
}

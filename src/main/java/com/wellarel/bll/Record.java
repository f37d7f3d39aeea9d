/*
 * Controls video recording on the device at VLCApplication.DVR_IP, using the same pattern of an
 * HTTP GET followed by an XML reply and a Handler callback. Request cmd=2001 with par=1 starts
 * recording, par=0 stops it, and cmd=2009 asks whether recording is possible. StartRecord first
 * calls Mode.ChangeMode(1, ...) and only on success calls Start, handing on the caller's Handler.
 * The caller therefore receives one final message with what 1 or 0, from whichever step ends the
 * chain.
 */
package com.wellarel.bll;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;

import com.tordevia.vlc.VLCApplication;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

@SuppressLint("HandlerLeak")
public class Record {


    /**
     * 开始录屏
     * @param callbackHandler //回调handler
     */
    public void StartRecord(final Handler callbackHandler) {
        final android.os.Message message = new android.os.Message();

        //切换到录像模式
        Mode mode = new Mode();
        // This anonymous Handler binds to the calling thread's Looper, so StartRecord must run on
        // a thread that has one.
        mode.ChangeMode(1, new Handler() {
            public void handleMessage(android.os.Message msg) {
                // Only the failure path sends this local message. On success, Start sends its own
                // message to the same caller Handler.
                message.what = msg.what;
                if (message.what == 0) {
                    //模式有误
                    callbackHandler.sendMessage(message);
                } else {
                    Start(callbackHandler);
                }
            }
        });
    }

    /**
     * 开始 *
     */
    public void Start(final Handler callbackHandler) {
        RecordMoive(callbackHandler, 1);
    }

    /**
     * 停止 *
     */
    public void Stop(final Handler callbackHandler) {
        RecordMoive(callbackHandler, 0);
    }

    /**
     * 录屏 *
     *
     * @param callbackHandler //回调handler
     * @param action          //启动或停止
     */
    public void RecordMoive(final Handler callbackHandler, int action) {
        final android.os.Message message = new android.os.Message();
        message.what = 0; //默认失败

        // The action is appended unchecked as par. For example, action 1 gives
        // "...cmd=2001&par=1", and any other int is sent as is.
        String urlString = "http://" + VLCApplication.DVR_IP + "/?custom=1&cmd=2001&par=" + action;
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        client.get(urlString, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    try {
                        String s = new String(responseBody);
                        Document document = DocumentHelper.parseText(s);
                        Element rootElt = document.getRootElement();
                        Element element = rootElt.element("Status");
                        String status = element.getText().trim();
                        // Success requires Status to trim to exactly "0". A missing Status element
                        // throws inside the try, so what stays 0.
                        if (status.equals("0"))//成功
                        {
                            message.what = 1;
                        }
                    } catch (Exception ex) {
                        Log.e("wellarel.record.RecordMoive", ex.getMessage());
                    }
                }
                // Sent on every success callback, including statuses other than 200, so the caller
                // always gets one reply.
                callbackHandler.sendMessage(message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                callbackHandler.sendMessage(message);
            }
        });
    }


    /**
     * 检验设备段是否可以录屏 *
     */
    public void CheckMaxRecordTime(final Handler callbackHandler) {
        final android.os.Message message = new android.os.Message();
        message.what = 0;

        String urlString = "http://" + VLCApplication.DVR_IP + "/?custom=1&cmd=2009";
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        client.get(urlString, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    try {
                        String s = new String(responseBody);
                        Document document = DocumentHelper.parseText(s);
                        Element rootElt = document.getRootElement();
                        Element element = rootElt.element("Value");
                        String status = element.getText().trim();
                        // Any Value other than "0" means recording is allowed. For example, "120"
                        // gives what 1, while "0" gives what 0.
                        if (!status.equals("0"))//可以录相
                        {
                            message.what = 1;
                        }
                    } catch (Exception ex) {
                        Log.e("wellarel.record.CheckMaxRecordTime", ex.getMessage());
                    }
                }
                callbackHandler.sendMessage(message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                callbackHandler.sendMessage(message);
            }
        });

    }
}

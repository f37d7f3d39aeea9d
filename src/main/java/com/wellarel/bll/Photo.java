/*
 * Controls a camera device over HTTP at VLCApplication.LastConnectIP. It checks whether a capture
 * can be taken (cmd=1003), triggers a capture that returns the new file's name in an XML reply
 * (cmd=1001), and fetches a thumbnail bitmap for a file name (cmd=4001). Every request uses a
 * fresh AsyncHttpClient and reports exactly once to the caller's Handler, with what 1 for success
 * and 0 for any failure. StartCapture chains the check and the capture through nested Handlers, so
 * the capture request is only sent after the check reports 1.
 */
package com.wellarel.bll;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.tordevia.vlc.VLCApplication;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

@SuppressLint("HandlerLeak")
public class Photo {
    /**
     * 开始拍照
     *
     * @param callbackHandler //回调handler
     */
    public void StartCapture(final Handler callbackHandler) {
        // One Message carries the result through both stages and is sent once, at whichever stage
        // the chain ends; it is final so the anonymous Handlers can write to it.
        final android.os.Message message = new android.os.Message();
        //检测拍照模式
        CheckFreeCaptureNumber(new Handler() {
            // The no-argument Handler constructor binds to the calling thread's Looper, so
            // StartCapture must be called on a thread that has one, such as the main thread.
            public void handleMessage(android.os.Message msg) {
                showmsg("\ufffd\ufffd\u0221\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01ac\ufffd\ufffd" + msg.what);
                // The check's what is copied as is, so a failed request and a device that reports
                // 0 both stop the chain here with what 0.
                message.what = msg.what;
                //不是拍照模式
                if (message.what == 0) {
                    //回调
                    callbackHandler.sendMessage(message);
                } else//拍照模式
                {
                    //拍照
                    Capture(new Handler() {
                        public void handleMessage(android.os.Message msg) {
                            showmsg("\ufffd\ufffd\u02bc\ufffd\ufffd\ufffd\u0563\ufffd" + msg.what);
                            //失败
                            message.what = msg.what;
                            if (message.what == 0) {
                                //回调
                                callbackHandler.sendMessage(message);
                            } else {
                                // On success Capture puts the trimmed file name string in obj, so
                                // toString returns that name.
                                String filename = msg.obj.toString();
                                showmsg("\ufffd\ufffd\u0221\ufffd\ufffd\ufffd\ufffd\u037c\ufffd\ufffd" + filename);
                                // The obj uses the same two-slot {fileName, bitmap} shape that
                                // GetThumbNail sends, with the bitmap slot left null because no
                                // thumbnail is fetched here.
                                Object[] object = new Object[]{filename, null};
                                message.obj = object;
                                //回调
                                callbackHandler.sendMessage(message);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 根据文件名获取缩略图
     *
     * @param fileName        //文件名
     * @param callbackHandler //回调handler
     */
    public void GetThumbNail(final String fileName,
                             final Handler callbackHandler) {
        // The file name is inserted into the /CARDV/PHOTO/ path exactly as given, with no URL
        // encoding.
        final String urlString = "http://" + VLCApplication.LastConnectIP + "/CARDV/PHOTO/" + fileName + "?custom=1&cmd=4001";
        final android.os.Message message = new android.os.Message();
        message.what = 0; //默认为失败

        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        client.get(urlString, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A success callback with any status other than 200 still reaches the send below,
                // with what left at 0.
                if (statusCode == 200) {
                    try {
                        // BitmapFactory.decodeByteArray returns null for bytes it cannot decode,
                        // and no exception is thrown in that case, so what still becomes 1 with a
                        // null bitmap in slot 1.
                        Bitmap bmp = BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
                        Object[] object = new Object[]{fileName, bmp};
                        message.obj = object;
                        message.what = 1;
                    } catch (Exception ex) {
                        showmsg(ex.getMessage());
                    }
                }
                // The message is sent in every case, so the caller always hears back exactly once.
                callbackHandler.sendMessage(message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On a transport error or an error status the message goes out with what 0 and obj
                // unset.
                callbackHandler.sendMessage(message);
            }
        });
    }

    /**
     * 拍照 *
     */
    public void Capture(final Handler callbackHandler) {
        String urlString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=1001";
        final android.os.Message message = new android.os.Message();
        message.what = 0; //默认为失败

        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        client.get(urlString, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    try {
                        String s = new String(responseBody);
                        // The reply is read as XML. For example, a root containing Status "0" and
                        // File/NAME "a.jpg" gives what 1 and obj "a.jpg". Any other Status leaves
                        // what 0 and obj null. A missing element throws a NullPointerException,
                        // which the catch below absorbs, so what stays 0.
                        Document document = DocumentHelper.parseText(s);
                        Element rootElt = document.getRootElement();
                        Element element = rootElt.element("Status");
                        String status = element.getText().trim();
                        if (status.equals("0"))//成功
                        {
                            message.what = 1;
                            element = rootElt.element("File").element("NAME");
                            String filename = element.getText().trim();
                            message.obj = filename;
                        }
                    } catch (Exception ex) {
                        showmsg(ex.getMessage());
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

    /**
     * 检查设备是否可以拍照 *
     */
    public void CheckFreeCaptureNumber(final Handler callbackHandler) {
        final android.os.Message message = new android.os.Message();
        message.what = 0;
        String urlString = "http://" + VLCApplication.LastConnectIP + "/?custom=1&cmd=1003";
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
                        // Only a Value that trims to exactly "0" counts as unable. For example,
                        // "3" sets what to 1, while "0" or a parse failure leaves it at 0.
                        if (!status.equals("0"))//可以拍照
                        {
                            message.what = 1;
                        }
                    } catch (Exception ex) {
                        Log.e("wellarel.photo.checkfreecapturenumber", ex.getMessage());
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


    /**
     * Logs at verbose level under the tag "showmsg". It is static, so code outside an instance can
     * call it.
     */
    public static void showmsg(String strmsg) {
        Log.v("showmsg", strmsg);
    }
}

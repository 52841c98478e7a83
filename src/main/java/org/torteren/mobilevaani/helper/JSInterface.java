/*
 * Exposes two methods to JavaScript in a WebView: the device id from AppUtil, using the stored
 * context, and a fixed version string.
 */
package org.torteren.mobilevaani.helper;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class JSInterface {

    Context context;

    public JSInterface(Context context){
        this.context = context;
    }

    @JavascriptInterface
    public String getDeviceId(){
        return AppUtil.getDeviceId(context);
    }

    @JavascriptInterface
    public String getAppVersion(){
        return "3.5.0";
    }
}

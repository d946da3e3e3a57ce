package com.welretia.cn.sub.core.message;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Hands a result from a worker thread to a handler as a message with the given what and data.
 */
public final class AdMessageDispatcher {

    public static void dispatch(Handler handler, int what, Bundle data) {
        Message msg = handler.obtainMessage(what);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}

/*
 * Turns JPush broadcasts into calls on the MDJpush module kept in a static field, which intMdJpush
 * sets; until then every broadcast is ignored. A registration broadcast reports whether a
 * non-empty id arrived. Message-received and notification-opened broadcasts become JSON holding
 * the parsed extras plus the message, or the title and alert, and any other action is dropped
 * after its extras are parsed.
 */
package com.pelronor.hybird.module.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands JPush broadcasts on to the MDJpush module that init attached.
 */
public class MyReceiver extends BroadcastReceiver {
    private static MDJpush mdJpush;

    public static void intMdJpush(MDJpush jpush) {
        mdJpush = jpush;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mdJpush == null) return;
        Bundle bundle = intent.getExtras();
        String action = intent.getAction();
        try {
            if (JPushInterface.ACTION_REGISTRATION_ID.equals(action)) {
                mdJpush.handleInit(!TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID)));
                return;
            }
            JSONObject obj = new JSONObject();
            String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
            // Extras must be JSON object text; anything else throws JSONException, which is
            // logged, and the broadcast is dropped.
            obj.put("extras", TextUtils.isEmpty(extras) ? new JSONObject() : new JSONObject(extras));
            if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
                obj.put("message", bundle.getString(JPushInterface.EXTRA_MESSAGE));
                mdJpush.handleMessageCallback(obj.toString());
            } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
                obj.put("title", bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE));
                obj.put("alert", bundle.getString(JPushInterface.EXTRA_ALERT));
                mdJpush.handleNotificationClick(obj.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

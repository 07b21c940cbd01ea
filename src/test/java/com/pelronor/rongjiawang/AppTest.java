/*
 * Robolectric tests drive the app from the page's side: each starts MainActivity, finds its
 * MDWebview, calls jpush methods through MDWebview.call as a page script would, then runs the main
 * looper and reads the last script the view evaluated. JPush broadcasts are sent to the app to
 * check listener and event delivery, and permission answers are fed straight to the activity.
 * WeChat replies built with the WeChat SDK go to WXEntryActivity, whose local broadcasts a
 * receiver registered in setUp collects.
 */
package com.pelronor.rongjiawang;

import static cn.jpush.android.api.JPushInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.mdlife.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's jobs: the launcher and JPush called from the page's side of the bridge, and WeChat's replies. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String STORAGE = android.Manifest.permission.READ_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MDWebview webview;
    /**
     * Filled by the local receiver with the action, a space and the devicedata extra; reply
     * empties it before each WeChat round.
     */
    private final StringBuilder received = new StringBuilder();

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setContentView makes the web view the only child of the content frame, so child 0 is it.
        webview = (MDWebview) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        IntentFilter filter = new IntentFilter("share");
        filter.addAction("auth");
        filter.addAction("launchmini");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.append(intent.getAction()).append(' ').append(intent.getStringExtra("devicedata"));
            }
        }, filter);
    }

    private String page() {
        // call posts its work to the main looper, so the looper must idle before reading; the
        // result is null while nothing has been evaluated.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webview).getLastEvaluatedJavascript();
    }

    /** Calls jpush.method from the page, with the method's name as the callback id. */
    private String call(String method, String param) {
        webview.call("jpush", method, param, method);
        return page();
    }

    private static String cb(String id, String data) {
        // Rebuilds what callJs sends, with the id quoted by hand: cb("init", "{\"status\":1}")
        // gives mdCallback("init","{\"status\":1}").
        return "mdCallback(\"" + id + "\"," + JSONObject.quote(data) + ")";
    }

    private String push(String action, String key) {
        // Sent under the app's JPUSH_MESSAGE permission; key names the extra that gets 标题, and
        // every push also carries alert 内容 and extras {"k":1}.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(key, "标题")
                .putExtra(EXTRA_ALERT, "内容").putExtra(EXTRA_EXTRA, "{\"k\":1}"), Manifest.permission.JPUSH_MESSAGE);
        return page();
    }

    private void answer(int result) {
        // Feeds a result for the single storage permission to the activity as the system would; 0
        // is PERMISSION_GRANTED and -1 PERMISSION_DENIED.
        controller.get().onRequestPermissionsResult(PermissionUtils.REQUEST_CODE, new String[]{STORAGE}, new int[]{result});
    }

    /** What WXEntryActivity broadcasts for a reply formed as WeChat forms it; it closes after each. */
    private String reply(BaseResp resp) {
        received.setLength(0);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=wx_your_app_id";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        MMessageActV2.send(app, args);
        // Robolectric records the started activity instead of launching it, so the intent is taken
        // back, given the token extra and used to build WXEntryActivity.
        Intent intent = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).create().get().isFinishing());
        // Local broadcasts arrive through the main looper, so idling lets the receiver fill
        // received.
        shadowOf(Looper.getMainLooper()).idle();
        return received.toString();
    }

    private void initGranted() {
        shadowOf(app).grantPermissions(STORAGE);
        assertEquals(cb("init", "{\"status\":1}"), call("init", ""));
    }

    @Test
    public void launcherLoadsStartPageAndBridgesCallsBack() {
        String reply = call("getRegistrationId", "");
        System.out.println("loaded " + shadowOf(webview).getLastLoadedUrl() + ", page got " + reply);
        assertEquals("file:///android_asset/index.html", shadowOf(webview).getLastLoadedUrl());
        // Before init no id is stored, so the page gets an empty id.
        assertEquals(cb("getRegistrationId", "{\"id\":\"\"}"), reply);
    }

    @Test
    public void initAsksForStorage() {
        // Without the permission init only asks, so nothing reaches the page yet; a refusal then
        // sends no callback, stores no id and shows the settings dialog.
        assertNull(call("init", ""));
        answer(-1);
        assertNull(page());
        assertEquals("", getRegistrationID(app));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        call("init", "");
        // After a grant init completes; the stub's id is a UUID without its four dashes, hence 32
        // characters.
        answer(0);
        assertEquals(cb("init", "{\"status\":1}"), page());
        String id = getRegistrationID(app);
        assertEquals(32, id.length());
        assertEquals(cb("getRegistrationId", "{\"id\":\"" + id + "\"}"), call("getRegistrationId", ""));
    }

    @Test
    public void bindAliasAndTagsKeepsValidOnes() throws Exception {
        // An empty param gets no callback at all.
        assertNull(call("bindAliasAndTags", ""));
        // The tag with a space is dropped and the repeated vip merges, so only vip is stored.
        call("bindAliasAndTags", "{\"alias\":\"user_1\",\"tags\":[\"vip\",\"bad tag\",\"vip\"]}");
        String expected = cb("bindAliasAndTags", "{\"statusCode\":0}");
        // The stub's callback runs on a separate thread, so this polls up to 200 times, 10 ms
        // apart (about 2 s), before the final assert.
        for (int i = 0; i < 200 && !expected.equals(page()); i++) {
            Thread.sleep(10);
        }
        assertEquals(expected, page());
        SharedPreferences prefs = app.getSharedPreferences("jpush", 0);
        assertEquals("user_1", prefs.getString("alias", null));
        assertEquals(Collections.singleton("vip"), prefs.getStringSet("tags", null));
    }

    @Test
    public void clearNotificationCancelsOneOrAll() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.notify(3, new Notification());
        manager.notify(4, new Notification());
        // An id cancels only that notification, an empty object cancels all, and text that is not
        // JSON gives status -1.
        assertEquals(cb("clearNotification", "{\"status\":1}"), call("clearNotification", "{\"id\":3}"));
        assertNull(shadowOf(manager).getNotification(3));
        assertNotNull(shadowOf(manager).getNotification(4));
        call("clearNotification", "{}");
        assertEquals(0, shadowOf(manager).size());
        assertEquals(cb("clearNotification", "{\"status\":-1}"), call("clearNotification", "no json"));
    }

    @Test
    public void messagesReachTheListenerUntilRemoved() {
        initGranted();
        call("setListener", "");
        String received = cb("setListener", "{\"extras\":{\"k\":1},\"message\":\"标题\"}");
        assertEquals(received, push(ACTION_MESSAGE_RECEIVED, EXTRA_MESSAGE));
        call("removeListener", "");
        // The unchanged last script shows the second message produced no new callback once the
        // listener was removed.
        assertEquals(received, push(ACTION_MESSAGE_RECEIVED, EXTRA_MESSAGE));
    }

    @Test
    public void notificationOpenedFiresPageEvent() {
        initGranted();
        // Opening a notification reaches the page as a notifyclicked event, not a callback.
        assertEquals("mdEvent(\"notifyclicked\"," + JSONObject.quote("{\"extras\":{\"k\":1},\"title\":\"标题\",\"alert\":\"内容\"}") + ")",
                push(ACTION_NOTIFICATION_OPENED, EXTRA_NOTIFICATION_TITLE));
    }

    @Test
    public void closingThePageDetachesJpush() {
        initGranted();
        call("setListener", "");
        controller.destroy();
        // After destroy the last script is still init's reply, so the message reached no listener.
        assertEquals(cb("init", "{\"status\":1}"), push(ACTION_MESSAGE_RECEIVED, EXTRA_MESSAGE));
    }

    @Test
    public void weChatShareReply() {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // A default reply has errCode 0, reported as success with code 0.
        assertEquals("share {\"status\":true,\"code\":0}", reply(resp));
    }

    @Test
    public void weChatAuthReplies() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "abc";
        assertEquals("auth {\"status\":true,\"code\":\"abc\",\"errCode\":0}", reply(resp));
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        // Denied auth, errCode -4, reports status false and leaves out the code.
        assertEquals("auth {\"status\":false,\"errCode\":-4}", reply(resp));
    }

    @Test
    public void weChatMiniProgramReply() {
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "from mini";
        // The mini program's extMsg comes back as extraData.
        assertEquals("launchmini {\"status\":true,\"code\":0,\"extraData\":\"from mini\"}", reply(resp));
    }
}

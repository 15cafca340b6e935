/*
 * Handles callbacks from the push SDK's PushMessageReceiver and logs every one of them under the
 * class tag. Only two callbacks change state. A successful bind stores the user and channel ids on
 * the shared GlobalParameter.userInfo and posts a "TAG_REGISTER_BAIDUPUSH" event. A pass-through
 * message with action 0 marks the user as signed in on another device, saves userInfo through LSTO
 * and posts "TAG_LOGOUT_BAIDUPUSH". Both events carry a fresh, empty UserInfo, so subscribers tell
 * them apart by tag.
 */
package com.norrira.ddzm.receiver;

import android.content.Context;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.db.LSTO;
import com.norrira.ddzm.utils.info.UserInfo;
import com.orhanobut.logger.Logger;

import java.util.List;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class SanhePushReceiver extends PushMessageReceiver {
    private static String TAG = SanhePushReceiver.class.getSimpleName();

    /**
     * Value of the "action" field in a pass-through message that means the account was signed in
     * elsewhere; onMessage switches on it.
     */
    private static final int ACT_LOGIN_ON_ANOTHER_DEVICE = 0;

    // 调用PushManager.startWork后，sdk将对push
    // server发起绑定请求，这个过程是异步的。绑定请求的结果通过onBind返回。 如果您需要用单播推送，需要把这里获取的channel
    // id和user id上传到应用server中，再调用server接口用channel id和user id给单个手机或者用户推送。
    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        String responseString = "onBind errorCode = " + errorCode + ", appid = "
                + appid + ", userId = " + userId + ", channelId = " + channelId
                + ", requestId=" + requestId;
        Logger.t(TAG).d(responseString);
        // An errorCode of 0 means success; on any other code the ids on userInfo stay as they were
        // and no register event is posted.
        if (errorCode == 0) {
            GlobalParameter.userInfo.bcpUser = userId;
            GlobalParameter.userInfo.bcpChannel = channelId;
            // The payload is a new UserInfo, not the updated global, so the ids reach subscribers
            // only through GlobalParameter.userInfo.
            EventBus.getDefault().post(new UserInfo(), "TAG_REGISTER_BAIDUPUSH");
        }
    }

    // 接收透传消息的函数。
    @Override
    public void onMessage(Context context, String message,
                          String customContentString) {
        String messageString = String.format(
                "onMessage message = %s customContentString = %s", message,
                customContentString);
        Logger.t(TAG).d(messageString);
        try {
            // The message must be a JSON object with an integer "action"; non-JSON text or a
            // missing or non-numeric key throws here, so nothing is changed.
            JSONObject jsonMsg = new JSONObject(message);
            int action = jsonMsg.getInt("action");
            // Only action 0 is handled; any other number is ignored without a log.
            switch (action) {
                case ACT_LOGIN_ON_ANOTHER_DEVICE:
                    // The flag is set before saving so the stored copy carries it too, and the
                    // event is posted last so subscribers see both the flag and the saved state.
                    GlobalParameter.userInfo.loginOtherDevice=true;
                    LSTO.getInstance().setUserInfo(GlobalParameter.userInfo);
                    EventBus.getDefault().post(new UserInfo(), "TAG_LOGOUT_BAIDUPUSH");
                    break;
            }

        } catch (Exception e) {

            // Parse and storage failures are only logged; if setUserInfo throws, the in-memory
            // flag is already set but no logout event is posted.
            Logger.t(TAG).e(e, TAG);
        }

    }

    // 接收通知点击的函数。注：推送通知被用户点击前，应用无法通过接口获取通知的内容。
    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
        String notifyString = String
                .format("onNotificationClicked title = %s description = %s customContentString = %s",
                        title, description, customContentString);
        Logger.t(TAG).d(notifyString);
    }

    // setTags() 的回调函数。
    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onSetTags errorCode = " + errorCode
                + ", successTags = " + sucessTags + ", failTags = " + failTags
                + ", requestId = " + requestId;
        Logger.t(TAG).d(responseString);

    }

    // delTags() 的回调函数。
    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onDelTags errorCode = " + errorCode
                + ", successTags = " + sucessTags + ", failTags = " + failTags
                + ", requestId = " + requestId;
        Logger.t(TAG).d(responseString);
    }

    // listTags() 的回调函数。
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
        String responseString = "onListTags errorCode = " + errorCode + ", tags = "
                + tags + ", requestId = " + requestId;
        Logger.t(TAG).d(responseString);

    }

    // 接收通知到达的函数。
    @Override
    public void onNotificationArrived(Context context, String title,
                                      String description, String customContentString) {
        String notifyString = String.format(
                "onNotificationArrived title = %s description = %s customContentString = %s",
                title, description, customContentString);
        Logger.t(TAG).d(notifyString);

    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode = " + errorCode
                + ", requestId = " + requestId;
        Logger.t(TAG).d(responseString);
        // A successful unbind is only logged; the bcpUser and bcpChannel stored by onBind are not
        // cleared.
        if (errorCode == 0) {
            Logger.t(TAG).d("onUnbind success");
        }
    }
}

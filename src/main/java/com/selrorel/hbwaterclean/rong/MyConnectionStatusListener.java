/*
 * Reacts to RongIM connection status changes. Most states are only logged. When the account signs
 * in on another device, it logs out of RongIM and opens LoginActivity with the "OTHER_CLIENT"
 * extra set to "1". It then calls App.removeAllActivitys and finishes the hosting screen.
 */
package com.selrorel.hbwaterclean.rong;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selrorel.hbwaterclean.HomeActivity;
import com.selrorel.hbwaterclean.LoginActivity;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

public class MyConnectionStatusListener implements RongIMClient.ConnectionStatusListener {
    /**
     * This context must be a HomeActivity, because the kicked-offline branch casts it.
     */
    private Context context;

    public MyConnectionStatusListener(Context context) {
        this.context = context;
    }

    @Override
    public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
        switch (status) {
            // Statuses not listed in this switch are ignored.
            case CONNECTED://连接成功。
                Log.e("Tag", "连接成功");
                break;
            case DISCONNECTED://断开连接。
                Log.e("Tag", "断开连接");
                break;
            case CONNECTING://连接中。
                Log.e("Tag", "连接中");
                break;
            case NETWORK_UNAVAILABLE://网络不可用。
                Log.e("Tag", "网络不可用");
                break;
            case KICKED_OFFLINE_BY_OTHER_CLIENT://用户账户在其他设备登录，本机会被踢掉线
                Log.e("Tag", "用户账户在其他设备登录");
                RongIM.getInstance().logout();
                Intent intent = new Intent();
                intent.setClass(context, LoginActivity.class);
                intent.putExtra("OTHER_CLIENT", "1");
                // With CLEAR_TOP and SINGLE_TOP together, a LoginActivity already in the task gets
                // this intent. The activities above it are closed instead of a new instance being
                // created.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                App.removeAllActivitys();
                // LoginActivity is started before the home screen finishes. A context that isn't a
                // HomeActivity throws ClassCastException at this cast.
                HomeActivity home = (HomeActivity) context;
                home.finish();
                break;
        }
    }
}

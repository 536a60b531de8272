/*
 * Base home screen that logs the user in when no session exists, loads user info, and animates
 * connect and disconnect progress. Login runs ILogin and, on success, IUser; on failure either
 * callback can end the activity through a dialog. connectProgress and disconnectProgress each post
 * a runnable on progressHandler that re-posts by calling its method again. Both share
 * mConnectProgress, mDisconnectProgress, isConnected, isCancelStart and keepTicking with the
 * subclass. A connect attempt stuck at 99% is rolled back after 16 seconds by
 * disconnectAfterDelay, which runs the disconnect countdown.
 */
package com.cyrovel.kuaifan.gl.activity.parent;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.GTCApplication;
import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.http.factory.ScheduleFactory;
import com.cyrovel.kuaifan.gl.http.login.ILogin;
import com.cyrovel.kuaifan.gl.http.login.LoginCallBack;
import com.cyrovel.kuaifan.gl.http.login.LoginResult;
import com.cyrovel.kuaifan.gl.http.userinfo.IUser;
import com.cyrovel.kuaifan.gl.http.userinfo.UserCallBack;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.widget.DotProgressView;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.Random;

public abstract class SuperHomeActivity extends AbsConfigActivity {

    protected final String TAG = "SuperHomeActivity";
    private Random random;
    protected Handler progressHandler;
    public Runnable connectRunnable = null, disconnectRunnable = null;
    //是否连接成功
    protected boolean isConnected = false;
    //加速启动过程中是否已取消
    protected boolean isCancelStart = false;
    protected int mConnectProgress = 0, mDisconnectProgress = 100;
    protected int clickState = 0;

    /**
     * Results are moved to the UI thread before dialogs are touched. A RESULT_FAILED call must
     * carry at least one message, which becomes the dialog text; other status values do nothing.
     */
    private LoginCallBack loginCallBack = new LoginCallBack() {
        @Override
        public void loginResult(int status, String... msg) {
            runOnUiThread(()->{
                switch (status){
                    case LoginResult.RESULT_SUCCESS:
                        ScheduleFactory.createSchedule(new IUser(userCallBack));
                        break;
                    case LoginResult.RESULT_TIMEOUT:
                        loginFailed(GTCLang.getString("request_timeout"));
                        break;
                    case LoginResult.RESULT_FAILED:
                        loginFailed(msg[0]);
                        break;
                }
            });
        }
    };

    /**
     * Status 0 hands over to infoSuccess. Status 1 always dismisses the loading view, but shows
     * the session-ending dialog only when key.expire is empty. Other values are ignored.
     */
    protected UserCallBack userCallBack = status -> {
        switch (status) {
            case 0:
                mLoading.dismiss();
                infoSuccess();
                break;
            case 1:
                mLoading.dismiss();
                if (TextUtils.isEmpty(SPUtil.getString("key.expire"))){
                    dialog.setTitle(GTCLang.getString("lan_b5"));
                    dialog.setBtn_cancel(null,"");
                    dialog.setBtn_ok( v -> {
                        dialog.dismiss();
                        GTCApplication.IS_LOGIN = false;
                        finish();
                    },GTCLang.getString("lan_b6"));
                    dialog.show();
                }
                break;
        }
    };

    protected abstract void infoSuccess();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressHandler = new Handler();
        random = new Random();
        // When a session is already marked logged in, no login request is sent, so infoSuccess is
        // not triggered from here.
        if (!GTCApplication.IS_LOGIN) {
            login();
        }

        location();
    }

    private void location() {
    }

    private void loginFailed(String msg) {
        mLoading.dismiss();
        dialog.setTitle(GTCLang.getString("lan_b2"));
        dialog.setMessage(msg);
        dialog.setBtn_cancel(null,"");
        dialog.setBtn_ok( v -> {
            dialog.dismiss();
            GTCApplication.IS_LOGIN = false;
            finish();
        },GTCLang.getString("lan_b6"));
        dialog.show();
    }

    private void login() {
        ILogin login;
        // User type 0 logs in without credentials; any other type sends the username and password
        // stored in SPUtil.
        if (SPUtil.getInt("key.usertype", 0) == 0) {
            login = new ILogin(loginCallBack);
        } else {
            String userName = SPUtil.getString("key.username");
            String password = SPUtil.getString("key.password");
            login = new ILogin(userName, password, loginCallBack);
        }
        ScheduleFactory.createSchedule(login);
    }

    //检查用户是否可以连接
    protected boolean canConnect(final Dialog dialog) {
        if (SPUtil.getInt("key.sort") == 0) {
            return true;
        } else {
            if (!SPUtil.getBoolean("key.isvip", false)) {
                dialog.show();
                //发送断开连接广播
                Intent broadcastintent = new Intent();
                broadcastintent.setAction("com.cyrovel.kuaifan.gl.action.disconnect");
                sendBroadcast(broadcastintent);
                return false;
            } else {
                return true;
            }
        }
    }

    protected void connectProgress(DotProgressView dotProgressView, TextView tvConnect, RelativeLayout rlConnect, ImageView img, ImageView iv_no,
                                   TextView tv_status, TextView tv_result, SwitchButton switchButton) {
        // Each tick adds 2, or 4 once isConnected is true. Disconnected from 0: 0, 2, …, 98, then
        // 100, which the next tick pulls back to 99 before scheduling the rollback and stopping.
        // Connected from 96: 100, and the finished state is applied in that same tick.
        connectRunnable = () -> {
            // A cancelled start leaves the views as they are and ends the chain, because nothing
            // is re-posted.
            if (isCancelStart) return;
            rlConnect.setClickable(false);
            rlConnect.setBackgroundResource(R.drawable.list_connect);
            switchButton.setClickable(false);
            // Overshoot is clamped: for example, 98 plus 4 gives 102, which the next tick shows as
            // 100. While not connected, the display never reaches 100.
            if (mConnectProgress >= 100) {
                if (isConnected) {
                    mConnectProgress = 100;
                } else {
                    mConnectProgress = 99;
                }
            }
            dotProgressView.setProgress(mConnectProgress);
            if (mConnectProgress < 100) {
                if (mConnectProgress == 99) {
                    if (!isConnected) {
                        mConnectProgress = 99;
                        // keepTicking makes the 16-second timeout be scheduled once. Clearing it
                        // also stops the tick loop at 99, leaving only the timeout pending.
                        if (keepTicking) {
                            keepTicking = false;
                            //16秒后仍未连接则回退进度
                            rollbackRunnable = () -> {
                                disconnectAfterDelay(dotProgressView, tvConnect, rlConnect, tv_status, tv_result, img, iv_no, switchButton);
                            };
                            handlerDisconnect.postDelayed(rollbackRunnable, 16000);
                        }
                    } else {
                        // When connectProgress runs again after the stall and the connection is
                        // now up, the pending rollback is cancelled and 99 steps to 100. The
                        // finished block below then applies even though keepTicking stays false.
                        if (rollbackRunnable != null) {
                            handlerDisconnect.removeCallbacks(rollbackRunnable);
                        }
                        mConnectProgress = mConnectProgress + 1;
                    }
                } else {
                    if (isConnected) {
                        mConnectProgress = mConnectProgress + 4;
                    } else {
                        mConnectProgress = mConnectProgress + 2;
                    }
                }
                if (keepTicking) {
                    connectProgress(dotProgressView, tvConnect, rlConnect, img, iv_no, tv_status, tv_result, switchButton);
                }
            }
            // In the finished state the controls become clickable again and 100 is stored under
            // mConnectProgress in SPUtil.
            if (isConnected && mConnectProgress >= 100) {
                tv_result.setVisibility(View.GONE);
                SPUtil.putInt("mConnectProgress", 100);
                tv_status.setText(GTCLang.getString("lan_c6"));
                rlConnect.setClickable(true);
                rlConnect.setBackgroundResource(R.drawable.shape_connect_finash);
                switchButton.setClickable(true);
                tvConnect.setVisibility(View.INVISIBLE);
            }
        };
        // Each tick waits a random 60–99 ms, so a disconnected run from 0 takes 51 ticks, about 3
        // to 5 seconds, before stalling at 99.
        progressHandler.postDelayed(connectRunnable, random.nextInt(40) + 60);
    }

    /**
     * This flag is public and shared with subclasses, and nothing in this class sets it back to
     * true, so once a stall clears it the tick loop stays off.
     */
    public boolean keepTicking = true;
    public Handler handlerDisconnect = new Handler();

    public Runnable rollbackRunnable = null;

    /**
     * Starts the countdown from 99, the value a stalled connect attempt shows: 99, 95, …, 3, then
     * 0 after clamping, 25 ticks in all.
     */
    public void disconnectAfterDelay(DotProgressView dotProgressView, TextView tvConnect, RelativeLayout rlConnect, TextView tv_status, TextView tv_result, ImageView img, ImageView iv_no, SwitchButton switchButton) {
        mDisconnectProgress = 99;
        disconnectProgress(dotProgressView, tvConnect, rlConnect, tv_status, tv_result, img, iv_no, switchButton);
    }

    protected void disconnectProgress(DotProgressView dotProgressView, TextView tvConnect, RelativeLayout rlConnect, TextView tv_status, TextView tv_result, ImageView img,
                                      ImageView ivArrow, SwitchButton switchButton) {
        disconnectRunnable = () -> {
            rlConnect.setClickable(false);
            rlConnect.setBackgroundResource(R.drawable.list_connect);
            switchButton.setClickable(false);
            // Each tick subtracts 4 and clamps at 0, so from 100 the display goes 96, 92, …, 0 in
            // 25 ticks of 20–29 ms, between a half and three quarters of a second.
            mDisconnectProgress = mDisconnectProgress - 4;
            if (mDisconnectProgress < 0) {
                mDisconnectProgress = 0;
            }
            tvConnect.setText(mDisconnectProgress + "%");
            dotProgressView.setProgress(mDisconnectProgress);
            if (mDisconnectProgress > 0) {
                disconnectProgress(dotProgressView, tvConnect, rlConnect, tv_status, tv_result, img, ivArrow, switchButton);
            }
            // Reaching 0 stops the re-posting above and resets the views through disconnect.
            if (mDisconnectProgress == 0) {
                disconnect(dotProgressView, rlConnect, tv_result, tv_status, img, ivArrow, tvConnect, switchButton);
            }
        };
        progressHandler.postDelayed(disconnectRunnable, random.nextInt(10) + 20);
    }

    /**
     * Restores the idle state: progress cleared, controls clickable, status text lan_c4 and
     * clickState 0. mDisconnectProgress is left at 0, so a later disconnectProgress run would hit
     * 0 on its first tick unless the value is raised first.
     */
    public void disconnect(DotProgressView dotProgressView, RelativeLayout rlConnect, TextView tv_result, TextView tv_status,
                           ImageView img, ImageView ivArrow, TextView tvConnect, SwitchButton switchButton) {
        dotProgressView.setProgress(0);
        rlConnect.setBackgroundResource(R.drawable.accel_connect);
        rlConnect.setClickable(true);
        switchButton.setClickable(true);
        tv_result.setVisibility(View.GONE);
        tv_status.setText(GTCLang.getString("lan_c4"));
        img.setVisibility(View.INVISIBLE);
        ivArrow.setVisibility(View.VISIBLE);
        ivArrow.setBackgroundResource(R.drawable.connect_no_bac);
        clickState = 0;
        mDisconnectProgress = 0;
        tvConnect.setText(mDisconnectProgress + "%");
    }
}

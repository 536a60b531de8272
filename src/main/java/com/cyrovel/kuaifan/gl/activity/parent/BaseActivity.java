package com.cyrovel.kuaifan.gl.activity.parent;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.cyrovel.kuaifan.gl.utils.ClassEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of every screen: listens on EventBus while it is alive and reloads its texts when the
 * language changes.
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClassEvent(ClassEvent event) {
        if (event.getType() == ClassEvent.EventType.CHANGELANG) {
            changeLanguageEvent();
        }
    }

    /** Sets the texts of the screen again in the new language. */
    protected abstract void changeLanguageEvent();
}

/*
 * Hosts a PackFragment in the fr_contain container and forwards activity results to it. onCreate
 * picks the fragment with the "index" extra (default 0), removes any fragment the container
 * already holds, adds the chosen one if needed and shows it. It keeps a reference in packFragment
 * for onActivityResult. Results with RC_REQUEST go to the fragment's IabHelper. A result code of
 * 10002, the code PayFailActivity returns from its repay button, makes the fragment call pay()
 * again.
 */
package com.cyrovel.kuaifan.gl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.parent.BaseActivity;
import com.cyrovel.kuaifan.gl.pay.utils.IabHelper;

/**
 * 类说明 合体Activity
 */

public class ContainActivity extends BaseActivity {

    private String TAG = ContainActivity.this.getClass().getSimpleName();
    private Fragment[] fragmentArray;
    private PackFragment packFragment;

    /**
     * Request code for billing results; matching results are routed to the fragment's IabHelper.
     */
    static final int RC_REQUEST = 10001;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contain);

        fragmentArray = new Fragment[1];
        fragmentArray[0] = new PackFragment();

        int index = getIntent().getIntExtra("index", 0);
        // An index above 1 returns before any transaction, leaving the container empty.
        if(index > 1){
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(fragmentArray[index]);

        fragmentManager = getSupportFragmentManager();
        // A fragment already in the container is removed in its own transaction, committed before
        // the main transaction that adds the chosen fragment.
        Fragment fragment = fragmentManager.findFragmentById(R.id.fr_contain);
        if (fragment != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
        }

        if (!fragmentArray[index].isAdded()){
            transaction.add(R.id.fr_contain, fragmentArray[index]);
        }

        transaction.show(fragmentArray[index]).commit();

        if(index == 0) {
            packFragment = (PackFragment) fragmentArray[0];
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == RC_REQUEST) {
            IabHelper helper = packFragment.getIabHelper();
            // A true return from handleActivityResult means the helper consumed the result. A null
            // helper also ends handling here.
            if (helper == null || helper.handleActivityResult(requestCode, resultCode, data)) {
                return;
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }else if(resultCode == 10002){
            packFragment.pay();
        }

    }

    @Override
    protected void changeLanguageEvent() {

    }


}

/*
 * Base class for pack fragments that inflates its layout once and caches the view. A subclass must
 * call setLayoutId before onCreateView runs, because the id goes straight to inflate. On the first
 * call the loading dialog is created and initViews receives the new view. Later calls return the
 * cached view without calling initViews again.
 */
package com.cyrovel.kuaifan.gl.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.model.Pack;
import com.cyrovel.kuaifan.gl.widget.Loading;

public abstract class IPackFragment extends Fragment{

    String TAG = IPackFragment.this.getClass().getSimpleName();

    private View view;
    private LayoutInflater layoutInflater;
    protected Pack choicePack;
    protected Loading mLoading;
    private int layoutId;

    private TextView tv_payType;
    private PopupWindow popupWindow;
    private Button bt_paypal;
    private Button bt_yl;
    private Button bt_alipay;
    private Button bt_wxpay;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            if (view == null) {
                // Inflated with a null parent, so layout params from the container are not applied
                // to the layout's root.
                view = inflater.inflate(layoutId, null);
                mLoading = new Loading(getContext());
                mLoading.setCancelable(false);
                layoutInflater = getActivity().getLayoutInflater();
                initViews(view);
            }
            return view;
    }

    protected abstract void initViews(View view);

    protected void setLayoutId(int id){
        layoutId=id;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}

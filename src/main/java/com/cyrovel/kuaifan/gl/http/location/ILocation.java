/*
 * Finds the device's last known position through Google Play services and sends it to the
 * "getcountry" endpoint, saving the returned code under "key.location". The constructor connects
 * the client; whichever connection callback fires disconnects it and calls location, which sets
 * the longitude and latitude parameters and hands the module to ScheduleFactory. The reply
 * handlers then report through LocationCallBack. Every connection outcome leads to a request; when
 * no position is available, both coordinates are sent as empty strings.
 */
package com.cyrovel.kuaifan.gl.http.location;

import android.Manifest;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cyrovel.kuaifan.gl.GTCInit;
import com.cyrovel.kuaifan.gl.http.AbsModule;
import com.cyrovel.kuaifan.gl.http.factory.ScheduleFactory;
import com.cyrovel.kuaifan.gl.model.URLParams;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.yanzhenjie.permission.AndPermission;

import org.json.JSONObject;

public class ILocation extends AbsModule implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    /**
     * Location is read only when both coarse and fine permissions are granted.
     */
    private final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    private LocationCallBack callBack;

    public ILocation(LocationCallBack callBack) {
        this.callBack = callBack;
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(GTCInit.getContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // Connection results arrive through onConnected, onConnectionSuspended or
        // onConnectionFailed on this instance.
        mGoogleApiClient.connect();
    }

    public void setCallBack(LocationCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void doneSuccess(String body) {
        try {
            JSONObject data = new JSONObject(body);
            SPUtil.putString("key.location", data.getString("code"));
            // callBack is not checked for null, so a callback must be supplied before the reply
            // arrives.
            callBack.locationResult(true);
        } catch (Exception e) {
            e.printStackTrace();
            callBack.locationResult(false);
        }
    }

    @Override
    public void doneFailed(String msg) {
        callBack.locationResult(false);
    }

    @Override
    public void networkError() {
        callBack.locationResult(false);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Without the permissions the request still goes out, with empty coordinates.
        if (AndPermission.hasPermission(GTCInit.getContext(), PERMISSIONS)) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                // One reading is enough, so the client is disconnected before the request is sent.
                mGoogleApiClient.disconnect();
                // Coordinates are turned into strings by concatenation, e.g. a longitude of 116.4
                // becomes "116.4".
                location("" + mLastLocation.getLongitude(), "" + mLastLocation.getLatitude());
            } else {
                mGoogleApiClient.disconnect();
                location("", "");
            }
        } else {
            mGoogleApiClient.disconnect();
            location("", "");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mGoogleApiClient.disconnect();
        location("", "");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        mGoogleApiClient.disconnect();
        location("", "");
    }

    /**
     * Parameter order is longitude then latitude, matching how onConnected calls it.
     */
    private void location(String longitude, String latitude) {
        URLParams longitudeParam = new URLParams();
        longitudeParam.setKey("longitude");
        longitudeParam.setValue(longitude);
        URLParams latitudeParam = new URLParams();
        latitudeParam.setKey("latitude");
        latitudeParam.setValue(latitude);
        super.init("getcountry", new URLParams[]{
                longitudeParam,
                latitudeParam
        });
        // The request is only handed on once init has set the endpoint and both parameters.
        ScheduleFactory.createSchedule(this);
    }

    public interface LocationCallBack {
        void locationResult(boolean hasLocation);
    }

}

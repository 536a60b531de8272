/*
 * Data holder for one entry with address fields (ip, port, protocol, iptype), status values
 * (canuse, delay, pingColor) and labels. It is Parcelable so it can pass through Android Bundles
 * and Intents, and toString prints it as compact JSON. main and weight are not parcelled, so a
 * copy rebuilt from a Parcel has both null.
 */
package com.cyrovel.kuaifan.gl.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class XianLu implements Parcelable {

    private String id;
    private String name;

    private int port;
    private String protocol;
    private String ip;
    private int iptype;
    private String digest;
    private int canuse;
    private int delay;
    /**
     * Default kept by the no-argument constructor; the Parcel constructor replaces it with the
     * written value.
     */
    private String pingColor = "#333333";
    private String main;
    private String weight;
    private String typeName;

    /**
     * Leaves every field at its Java default (null or 0) except pingColor.
     */
    public XianLu() {
    }

    /**
     * Reads in the exact order writeToParcel writes; swapping two reads of one type, e.g. iptype
     * and port, would silently mix their values.
     */
    public XianLu(Parcel parcel) {
        this.id = parcel.readString();
        this.name = parcel.readString();
        this.ip = parcel.readString();
        this.protocol = parcel.readString();
        this.iptype = parcel.readInt();
        this.port = parcel.readInt();
        this.digest = parcel.readString();
        this.canuse = parcel.readInt();
        this.delay = parcel.readInt();
        this.pingColor = parcel.readString();
        this.typeName = parcel.readString();
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getMain() {
        return main;
    }

    public void setMain(String main) {
        this.main = main;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getIptype() {
        return iptype;
    }

    public void setIptype(int iptype) {
        this.iptype = iptype;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public int getCanuse() {
        return canuse;
    }

    public void setCanuse(int canuse) {
        this.canuse = canuse;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getPingColor() {
        return pingColor;
    }

    public void setPingColor(String pingColor) {
        this.pingColor = pingColor;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    @Override
    public String toString() {
        return createToString();
    }


    /**
     * Builds JSON from six fields only: port, name, ip, canuse, typename and id; protocol, digest,
     * delay, pingColor, main and weight are left out.
     */
    private String createToString() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("port", port);
            jsonObject.put("name", name);
            jsonObject.put("ip", ip);
            jsonObject.put("canuse", canuse);
            // The key is lowercase "typename", unlike the field typeName, so readers of this JSON
            // must use that spelling.
            jsonObject.put("typename", typeName);
            jsonObject.put("id", id);
            return jsonObject.toString();
        } catch (JSONException e) {
            // A JSONException becomes an empty string, so toString never throws it.
            return "";
        }
    }

    /**
     * Required by Parcelable; createFromParcel delegates to the Parcel constructor and newArray
     * returns an array of nulls of the given size.
     */
    public static final Creator<XianLu> CREATOR = new Creator<XianLu>() {
        @Override
        public XianLu createFromParcel(Parcel source) {
            return new XianLu(source);
        }

        @Override
        public XianLu[] newArray(int size) {
            return new XianLu[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor's reads, slot for slot.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.ip);
        dest.writeString(this.protocol);
        dest.writeInt(this.iptype);
        dest.writeInt(this.port);
        dest.writeString(this.digest);
        dest.writeInt(this.canuse);
        dest.writeInt(this.delay);
        dest.writeString(this.pingColor);
        dest.writeString(this.typeName);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

/*
 * ORMLite entity for a proxy server profile: address and ports, credentials, cipher method,
 * routing and per-app options, and traffic counters. The field initialisers are the defaults a new
 * row is stored with. For example, localPort 1080, remotePort 443, method rc4-md5 and route ALL.
 */
package com.cyrovel.kuaifan.gl.vpn.database;

import com.cyrovel.kuaifan.gl.vpn.constants.Route;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public class Profile {

    @DatabaseField(generatedId = true)
    public int id = 0;

    @DatabaseField
    public String name = "快帆";

    @DatabaseField
    public String host = "";

    @DatabaseField
    public String multip = "";

    @DatabaseField
    public int localPort = 1080;

    @DatabaseField
    public int remotePort = 443;

    @DatabaseField
    public String password = "";

    @DatabaseField
    public String uid = "";

    @DatabaseField
    public String method = "rc4-md5";

    @DatabaseField
    public String route = Route.ALL;

    @DatabaseField
    public boolean proxyApps = false;

    @DatabaseField
    public boolean byPass = true;

    @DatabaseField
    public boolean udpDns = false;

    @DatabaseField
    public boolean auth = false;

    @DatabaseField
    public boolean ipv6 = false;

    /**
     * LONG_STRING maps to a text column without the width limit of a plain string field.
     */
    @DatabaseField(dataType = DataType.LONG_STRING)
    public String individual = "";

    /**
     * Counters are long so that large totals do not overflow an int.
     */
    @DatabaseField
    public long tx = 0;

    @DatabaseField
    public long rx = 0;

    @DatabaseField
    public String userOrder = "";

}

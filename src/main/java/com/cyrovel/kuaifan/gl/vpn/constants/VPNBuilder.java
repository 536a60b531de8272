/*
 * Holds two shared static VpnService.Builder instances built from a given VpnService. One routes
 * all IPv4 traffic, and the other routes only the ranges listed in the cn_route_1 string array
 * resource.
 */
package com.cyrovel.kuaifan.gl.vpn.constants;

import android.net.VpnService;

import com.cyrovel.kuaifan.gl.GTCInit;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.utils.ILog;

public class VPNBuilder {

    public static VpnService.Builder cnBuilder;
    public static VpnService.Builder globalBuilder;

    public static void createBuilder(VpnService service) {
        ILog.e("createBuilder", "开始创建VPNBuilder");
        // Builders are created only once per process, but each call adds its routes to the
        // existing builders again.
        if (cnBuilder == null) {
            cnBuilder = service.new Builder();
        }
        if (globalBuilder == null) {
            globalBuilder = service.new Builder();
        }
        // Prefix length 0 matches every IPv4 address.
        globalBuilder.addRoute("0.0.0.0", 0);
        // Each entry is "address/prefixLength"
        String cnRoute[] = GTCInit.getContext().getResources().getStringArray(R.array.cn_route_1);
        for (String route : cnRoute) {
            String pair[] = route.split("/");
            cnBuilder.addRoute(pair[0], Integer.parseInt(pair[1]));
        }
    }

}

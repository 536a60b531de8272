/*
 * Route mode names. ALL is the route every new Profile starts with.
 */
package com.cyrovel.kuaifan.gl.vpn.constants;

public class Route {
    public static final String ALL = "all";
}

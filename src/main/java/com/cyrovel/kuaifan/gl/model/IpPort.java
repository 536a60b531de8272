/*
 * Value type for a server address that works as a HashMap or HashSet key, because equals and
 * hashCode both use only ip and port.
 */
package com.cyrovel.kuaifan.gl.model;

/**
 * A server address; equal when ip and port are equal.
 */
public class IpPort {

    private String ip;
    private int port;

    public IpPort(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IpPort)) {
            return false;
        }
        IpPort other = (IpPort) o;
        return port == other.port && (ip == null ? other.ip == null : ip.equals(other.ip));
    }

    @Override
    public int hashCode() {
        // A null ip hashes as 0, matching equals, where two null ips are equal.
        return 31 * (ip == null ? 0 : ip.hashCode()) + port;
    }
}

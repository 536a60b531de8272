/* Fills a host gap of Robolectric: VpnService.Builder's String overloads (a shadow). */
package device;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Host gap (Robolectric, not the app): the String overloads of {@link VpnService.Builder} call
 * {@code InetAddress.parseNumericAddress}, which only Android's own libcore has, so on the JVM
 * they throw NoSuchMethodError. This shadow parses the numeric address and passes it to the
 * {@link InetAddress} overloads, as the phone does.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(parseNumericAddress(address));
    }

    /** An IPv4 or IPv6 literal; like Android, a host name is refused, never looked up. */
    static InetAddress parseNumericAddress(String address) {
        if (address.isEmpty() || !address.matches("[0-9a-fA-F.:\\[\\]%]+")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }
}

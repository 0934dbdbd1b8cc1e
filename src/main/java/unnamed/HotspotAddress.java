/* An IPv4 address of a tethered interface, with its prefix length. */
package unnamed;

public final class HotspotAddress {
    public final String ip;
    public final int prefixLength;

    public HotspotAddress(String ip, int prefixLength) {
        this.ip = ip;
        this.prefixLength = prefixLength;
    }

    @Override
    public boolean equals(Object other) {
        // Equal only when both the IP text and the prefix length match, so the same IP with /24
        // and with /16 counts as two addresses.
        return other instanceof HotspotAddress && ip.equals(((HotspotAddress) other).ip) && prefixLength == ((HotspotAddress) other).prefixLength;
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, so equal addresses share a hash.
        return ip.hashCode() * 31 + prefixLength;
    }
}

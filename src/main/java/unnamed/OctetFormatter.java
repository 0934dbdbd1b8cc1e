/* Turns an index i into the decimal text of byte i of an IPv4 network number. */
package unnamed;

import java.util.function.Function;

public final class OctetFormatter implements Function<Object, CharSequence> {
    public final long network;

    public OctetFormatter(long network) {
        this.network = network;
    }

    @Override
    public CharSequence apply(Object index) {
        return String.valueOf((network >> (8 * ((Number) index).intValue())) & 0xff);
    }
}

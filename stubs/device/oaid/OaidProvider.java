/*
 * Stand-in for the device's OAID provider (an ad-identifier service of the phone's system; no
 * reader library for it is served by the registries here). This device has no such provider, so
 * every query answers "not supported" with no identifier.
 */
package device.oaid;

import android.content.Context;

public final class OaidProvider {

    /** What the provider answers: whether the device supports OAID, and the identifier if any. */
    public static final class Answer {
        public final boolean supported;
        public final String oaid;

        public Answer(boolean supported, String oaid) {
            this.supported = supported;
            this.oaid = oaid;
        }
    }

    private OaidProvider() {
    }

    public static Answer query(Context context) {
        return new Answer(false, null);
    }
}

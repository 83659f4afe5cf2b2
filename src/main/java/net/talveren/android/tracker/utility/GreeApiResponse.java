package net.talveren.android.tracker.utility;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A tracking server's answer, whose body must carry the signature the server sent with it.
 */
public class GreeApiResponse {

    public static final String SIGNATURE_HEADER = "X-GREE-Tracker-Signature";

    private final Map<String, List<String>> mHeaderFields;
    private String mBody;

    public GreeApiResponse(Map<String, List<String>> headerFields) {
        mHeaderFields = headerFields;
    }

    /**
     * @return false when the body can't be read
     */
    public boolean setBody(InputStream input) {
        // null from slurpString marks a body that couldn't be read.
        mBody = Util.slurpString(input);
        return mBody != null;
    }

    /**
     * @return whether the signature header equals the hash of the body
     */
    public boolean checkBodyHash() {
        for (Map.Entry<String, List<String>> entry : mHeaderFields.entrySet()) {
            // header names are case-insensitive; the status line comes under a null name
            if (SIGNATURE_HEADER.equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty()) {
                // Only the first value of the first matching header is compared. No such header
                // gives false, so an unsigned answer fails.
                return entry.getValue().get(0).equals(Util.generateBodyHash(mBody));
            }
        }
        return false;
    }
}

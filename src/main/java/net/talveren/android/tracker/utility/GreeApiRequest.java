package net.talveren.android.tracker.utility;

import java.util.HashMap;
import java.util.Map;

/**
 * An ad request: the meta part that describes the device and the app, made once so that the
 * body that is signed is the body that is sent.
 */
public class GreeApiRequest {

    /**
     * Reported through GreeAdListener.onLoadAdFail.
     */
    public enum ErrorCode {
        UNKNOWN,
        CANCELLED,
        NETWORK_UNAVAILABLE,
        NETWORK_ERROR,
        SERVER_ERROR,
        INVALID_REQUEST,
        VERSION_TOO_LOW,
        NO_AD
    }

    private final String mBody;

    public GreeApiRequest() {
        // Made once, so settings that feed the meta part and change afterwards reach only requests
        // made later.
        mBody = Util.generateMetaPart().toString();
    }

    /**
     * @param name
     *            the endpoint, such as "adrequest"
     * @return the headers to send to it
     */
    public Map<String, String> getHeader(String name) {
        Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/json; charset=UTF-8");
        return header;
    }

    public String getBody() {
        return mBody;
    }
}

/*
 * Checked exception that carries a GreeApiRequest.ErrorCode; the ad client throws it, and
 * AdRequestTask turns it into a listener failure code.
 */
package net.talveren.android.tracker.view;

import net.talveren.android.tracker.utility.GreeApiRequest;

public class GreeAdException extends Exception {

    GreeApiRequest.ErrorCode mCode;

    public GreeAdException( Exception cause, GreeApiRequest.ErrorCode code ) {
        super( cause );
        mCode = code;
    }

    public GreeAdException( String message, GreeApiRequest.ErrorCode code ) {
        super( message );
        mCode = code;
    }

    public GreeApiRequest.ErrorCode getErrorCode() {
        return mCode;
    }
}

/*
 * Runs one ad request off the UI thread and reports the outcome to a Listener on the UI thread.
 * doInBackground checks connectivity, sends the first request through its own GreeAdClient and
 * keeps any failure in mException. onPostExecute then stores the response and calls onSuccess, or
 * calls onFail with the kept error code; onCancelled reports CANCELLED instead. A null response is
 * the failure signal, so the response and the exception field together carry the result between
 * the two threads.
 */
package net.talveren.android.tracker.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import net.talveren.android.tracker.utility.GreeApiRequest;
import net.talveren.android.tracker.utility.TrackerLog;
import net.talveren.android.tracker.utility.Util;

public class AdRequestTask extends AsyncTask< GreeApiRequest, Void, GreeAdResponse > {

    public interface Listener {
        void onSuccess( final GreeApiRequest request, final GreeAdResponse response );
        void onFail( final GreeApiRequest request, final GreeApiRequest.ErrorCode errorCode );
    }

    protected Context           mContext;
    protected GreeApiRequest    mApiRequest;
    protected GreeAdClient      mAdClient;
    /**
     * Set only in doInBackground and read in onPostExecute to pick the failure code.
     */
    protected GreeAdException   mException;
    protected GreeAdResponse    mAdResponse;
    protected Listener          mListener;

    public AdRequestTask( final Context context, final Listener listener ) {
        TrackerLog.enter();
        mContext = context;
        mAdClient = new GreeAdClient();
        mException = null;
        mAdResponse = null;
        mListener = listener;
        TrackerLog.exit();
    }

    @Override
    protected GreeAdResponse doInBackground( GreeApiRequest... params ) {
        TrackerLog.enter();

        GreeAdResponse  response = null;

        // Only the first argument is used, so execute must be given at least one request.
        mApiRequest = params[ 0 ];
        try {
            // Fails before any connection is opened; the exception goes through the same catch as
            // errors raised by the client.
            if ( !Util.checkNetworkStatus( mContext ) ) {
                throw new GreeAdException( "", GreeApiRequest.ErrorCode.NETWORK_UNAVAILABLE );
            }

            response = mAdClient.execute( mApiRequest );
            TrackerLog.exit( response.getString() );
        }
        catch ( GreeAdException ex ) {
            mException = ex;
            TrackerLog.exit( ex.toString() + ":" + ex.getMessage() + ":" + ex.getErrorCode().toString() );
        }
        catch ( Exception ex ) {
            Log.w( "LoadAdTask", String.valueOf( ex.getMessage() ) );
            ex.printStackTrace();

            mException = new GreeAdException( ex, GreeApiRequest.ErrorCode.UNKNOWN );
            TrackerLog.exit( ex.toString() + ":" + ex.getMessage() );
        }
        return response;
    }

    public GreeAdResponse getResponse() {
        TrackerLog.enter();
        TrackerLog.exit( mAdResponse.toString() );

        return mAdResponse;
    }

    public boolean isLoaded() {
        TrackerLog.enter();
        TrackerLog.exit();

        // mAdResponse is only assigned in onPostExecute, so together the two checks mean the task
        // completed with a response.
        return mAdResponse != null && getStatus() ==  AsyncTask.Status.FINISHED;
    }

    @Override
    protected void onCancelled() {
        TrackerLog.enter();
        if ( mListener != null ) {
            mListener.onFail( mApiRequest, GreeApiRequest.ErrorCode.CANCELLED);
        }
        TrackerLog.exit();
    }

    @Override
    protected void onPostExecute( GreeAdResponse response ) {
        TrackerLog.enter();
        mAdResponse = response;
        if( mAdResponse == null ) {
            if (mListener != null) {
                if( mException != null ) {
                    mListener.onFail( mApiRequest, mException.getErrorCode() );
                }
                else {
                    // Fallback for when no response came back and no exception was recorded.
                    mListener.onFail( mApiRequest, GreeApiRequest.ErrorCode.UNKNOWN );
                }
            }
        }
        else {
            if (mListener != null) {
                mListener.onSuccess( mApiRequest, mAdResponse );
            }
            TrackerLog.exit();
        }
    }
}

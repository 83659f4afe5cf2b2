/*
 * Abstract ad view that shows its creative in an ImageView sized from the ad dimensions and the
 * screen density. requestAdParam starts an AdRequestTask. When the response has a campaign,
 * loadCreative starts a LoadCreativeTask, and each outcome is passed to the inherited listener.
 * mAdLoadStatus follows that chain from NONE through REQUEST and CREATIVE_LOADING to LOADING_DONE.
 * It falls back to NONE on a failure, on a response without a campaign, or on stopLoading. A new
 * request cancels both tasks first.
 */
package net.talveren.android.tracker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.talveren.android.tracker.utility.GreeApiRequest;
import net.talveren.android.tracker.utility.TrackerLog;

public abstract class GreeAdImageView extends GreeAdView {

    protected AdRequestTask     mAdRequestTask;
    protected LoadCreativeTask  mLoadCreativeTask;

    protected ImageView         mImageView;

    /**
     * Values of mAdLoadStatus, in the order a successful load passes through them.
     */
    public static final int STATUS_NONE              = 0;
    public static final int STATUS_REQUEST           = 1;
    public static final int STATUS_CREATIVE_LOADING  = 2;
    public static final int STATUS_LOADING_DONE      = 3;

    /**
     * The load status of this view's own request and creative tasks.
     */
    protected int mAdLoadStatus;

    public GreeAdImageView( Context context ) {
        super(context);

        TrackerLog.enter();

        mAdRequestTask = null;
        mLoadCreativeTask = null;

        initImageView(context);

        TrackerLog.exit();
    }

    public GreeAdImageView( Context context, AttributeSet attrs ) {
        super( context, attrs );

        TrackerLog.enter();

        mAdRequestTask = null;
        mLoadCreativeTask = null;

        initImageView(context);

        TrackerLog.exit();
    }

    public GreeAdImageView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );

        TrackerLog.enter();

        mAdRequestTask = null;
        mLoadCreativeTask = null;
        initImageView(context);

        TrackerLog.exit();
    }

    public ImageView getImageView() {
        TrackerLog.enter();

        TrackerLog.exit();

        return mImageView;
    }

    protected void initImageView(Context context){
        TrackerLog.enter();

        mImageView = new ImageView(context);
        float density = context.getResources().getDisplayMetrics().density;

        // The ad size is multiplied by density; for example, 320 wide at density 2.0 gives 640
        // pixels, and the int cast drops any fraction.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int) (getAdWidth() * density),
                (int) (getAdHeight() * density));
        TrackerLog.d( "RelativeLayoutParams : " + (getAdWidth() * density) + "x" + (getAdHeight() * density));
        mImageView.setLayoutParams(rlp);
        addView(mImageView);

        // Set here so that all three constructors start from NONE.
        mAdLoadStatus = STATUS_NONE;

        TrackerLog.exit();
    }

    @Override
    public boolean isLoading() {
        TrackerLog.enter();

        // True only while a request or a creative load is under way, that is, with status REQUEST
        // or CREATIVE_LOADING.
        if(STATUS_LOADING_DONE != mAdLoadStatus && mAdLoadStatus != STATUS_NONE){
           return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean isReady() {
        TrackerLog.enter();

        // No creative load has been started yet.
        if( mLoadCreativeTask == null ) {
            TrackerLog.exit();
            return false;
        }

        // Readiness is judged from the creative task's own status, not from mAdLoadStatus.
        if( STATUS_CREATIVE_LOADING == mLoadCreativeTask.loadingStatus() ) {
            TrackerLog.exit();
            return true;
        }

        else {
            TrackerLog.exit();
            return false;
        }
    }

    @Override
    protected void loadCreative( GreeAdResponse response ) {
        TrackerLog.enter();

        // An earlier creative load is cancelled before a new one starts.
        if ( mLoadCreativeTask != null ) {
            mLoadCreativeTask.cancel( true );
        }

        mAdLoadStatus = STATUS_CREATIVE_LOADING;

        // The response's campaign id is recorded as the selected one before the creative task
        // receives the response.
        response.setSelectedCampaignId( response.getCampaignId() );
        mLoadCreativeTask = new LoadCreativeTask( this, new LoadCreativeTask.Listener() {
            @Override
            public void onFail( final GreeAdResponse response, final GreeAdImageView ad, final GreeApiRequest.ErrorCode errorCode ) {
                TrackerLog.enter();

                if ( mListener != null ) {
                    mListener.onLoadAdFail( ad, errorCode );
                }

                // A failure returns the status to NONE, so isLoading reports false and a new
                // request can start.
                mAdLoadStatus = STATUS_NONE;

                TrackerLog.exit();
            }
            @Override
            public void onSuccess( final GreeAdResponse response, final GreeAdImageView ad ) {
                TrackerLog.enter();

                if ( mListener != null ) {
                    mListener.onLoadAdSuccess( ad );
                }

                mAdLoadStatus = STATUS_LOADING_DONE;

                TrackerLog.exit();
            }
        } );

        mLoadCreativeTask.execute( response );

        TrackerLog.exit();
    }

    @Override
    public void requestAdParam( GreeApiRequest apiRequest ){
        TrackerLog.enter();

        // Cancels both tasks from a previous load; an AdRequestTask that is still pending or
        // running then reports CANCELLED through its listener via onCancelled.
        stopLoading();

        mAdLoadStatus = STATUS_REQUEST;

        mAdRequestTask = new AdRequestTask( getContext(), new AdRequestTask.Listener() {
            @Override
            public void onSuccess( final GreeApiRequest request, final GreeAdResponse response ) {
                TrackerLog.enter();

                // A successful response without a campaign is reported as NO_AD instead of
                // starting a creative load.
                if ( !response.hasCampaign() ) {
                    if( mListener != null ) {
                        mListener.onLoadAdFail( GreeAdImageView.this, GreeApiRequest.ErrorCode.NO_AD );
                    }

                    mAdLoadStatus = STATUS_NONE;
                }
                else {
                    // The status moves to CREATIVE_LOADING inside loadCreative.
                    loadCreative( response );
                }

                TrackerLog.exit();
            }
            @Override
            public void onFail( final GreeApiRequest request, final GreeApiRequest.ErrorCode errorCode ) {
                TrackerLog.enter();

                if ( mListener != null ) {
                    mListener.onLoadAdFail( GreeAdImageView.this, errorCode );
                }

                mAdLoadStatus = STATUS_NONE;

                TrackerLog.exit();
            }
        } );

        mAdRequestTask.execute( apiRequest );

        TrackerLog.exit();
    }

    @Override
    public void stopLoading() {
        TrackerLog.enter();

        // cancel(true) also interrupts the task's background thread if it is running.
        if ( mAdRequestTask != null ) {
            mAdRequestTask.cancel( true );
        }

        if ( mLoadCreativeTask != null ) {
            mLoadCreativeTask.cancel( true );
        }

        mAdLoadStatus = STATUS_NONE;

        TrackerLog.exit();
    }
}

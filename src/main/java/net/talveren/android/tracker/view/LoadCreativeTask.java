/*
 * Loads an interstitial ad's creative image off the UI thread, together with a close-button bitmap
 * and a nine-patch frame, and falls back to bundled drawables when the button or frame fetch
 * throws IOException. doInBackground uses the first response and its selected campaign, then
 * returns the creative bitmap or null. onPostExecute passes sizes and images to the interstitial
 * held by GreeServiceTracker, installs two touch listeners, then calls the listener's onSuccess.
 * The listener gets onFail when the creative is null, the interstitial or image view is missing,
 * or the task is cancelled. mLoadStatus goes from NONE to LOADING to LOADED, and setNotLoaded or
 * cancellation puts it back to NONE.
 */
package net.talveren.android.tracker.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

import net.talveren.android.tracker.GreeServiceTracker;
import net.talveren.android.tracker.utility.GreeApiRequest;
import net.talveren.android.tracker.utility.Tools;
import net.talveren.android.tracker.utility.TrackerLog;

public class LoadCreativeTask extends AsyncTask<GreeAdResponse, Void, Bitmap> {

    /**
     * Written by doInBackground on the worker thread and by onPostExecute or onCancelled on the UI
     * thread, then read through loadingStatus.
     */
    private int mLoadStatus;
    private Bitmap mCreativeBitmap;
    private Bitmap mButtonBitmap;
    private GreeAdImageView mAdImageView;
    /**
     * Stays null until a frame is fetched or decoded; if it is still null, onPostExecute leaves
     * the frame size and the view background unchanged.
     */
    NinePatchDrawable mFrameNinePatch;
    private Listener mListener;
    private GreeAdResponse mAdResponse;

    /**
     * Static, so every task instance shares one click flag; onPostExecute resets it to false so
     * each newly shown creative can be clicked again.
     */
    private static boolean mClicked = false;
    public static final int STATUS_NONE = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_LOADED = 2;
    
    /**
     * Both callbacks come from onPostExecute or onCancelled, which AsyncTask runs on the UI
     * thread.
     */
    public interface Listener {
        public abstract void onSuccess (GreeAdResponse response, GreeAdImageView imageView);
        public abstract void onFail (GreeAdResponse response, GreeAdImageView imageView, GreeApiRequest.ErrorCode error);
    }

    /**
     * Only stores references; loading starts when the caller executes the task with a
     * GreeAdResponse.
     */
    public LoadCreativeTask (GreeAdImageView imageView, Listener listener) {
        TrackerLog.enter();
        mAdImageView = imageView;
        mListener = listener;
        mButtonBitmap = null;
        mFrameNinePatch = null;
        mLoadStatus = STATUS_NONE;
        TrackerLog.exit();
    }

    /**
     * Expects at least one response and reads only the first one.
     */
    protected Bitmap doInBackground (GreeAdResponse... response) {
        TrackerLog.enter();
        mLoadStatus = STATUS_LOADING;
        Bitmap creative = null;
        try {
            mAdResponse = response[0];
            int campaignId = mAdResponse.getSelectedCampaignId();
            // A campaign id of -1 ends the load with null, which onPostExecute reports as UNKNOWN.
            if (campaignId == -1) {
                TrackerLog.exit("Wrong Campaign ID.");
                return null;
            }
            
            // The tracker's activity supplies resources and the package name for the fallback
            // drawables, and is passed to the fetch helpers.
            Context context = GreeServiceTracker.getInstance().getActivity();
            // fetch button image from server; if it fails, set default one
            try {
                mButtonBitmap = Tools.fetchButton(
                        mAdResponse.getInterstitialButtonUrl(campaignId),
                        context);
                // if we successfully get a button cached, set offset of it
                InterstitialView interstitial = GreeServiceTracker.getInstance().getInterstitial();
                // The button offset is applied only after a successful fetch; the fallback button
                // keeps whatever offset the interstitial already had.
                if (interstitial != null) {
                    interstitial.setButtonOffset(mAdResponse.getFrameOffset(campaignId));
                }
            } catch (IOException e) {
                TrackerLog.d("couldn't get button image from server : " + e.getMessage());
                // warning: we can NOT recycle the drawable object obtained by
                // the code below
                int drawableId = context.getResources().getIdentifier("net_talveren_android_tracker_btn", "drawable", context.getPackageName());
                mButtonBitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
            }
            
            //fetch 9-patch from server; if it fails (or the device
            // can not handle it), set default one
            try {
                mFrameNinePatch = Tools.fetchNinePatch(
                        mAdResponse.getInterstitialFrameUrl(campaignId),
                        context);
            } catch (IOException e) {
                TrackerLog.d("couldn't get 9patch which device is able to handle : " + e.getMessage());
                // warning: we can NOT recycle the drawable object obtained by
                // the code below
                int drawableId = context.getResources().getIdentifier("net_talveren_android_tracker_frame", "drawable", context.getPackageName());
                Bitmap frameImage = BitmapFactory.decodeResource(context.getResources(), drawableId);
                // The frame drawable can only be built from a bitmap that carries nine-patch chunk
                // data.
                byte[] chunk = frameImage.getNinePatchChunk();
                if (NinePatch.isNinePatchChunk(chunk)) {
                    // The deserialized chunk provides the padding rectangle handed to the
                    // NinePatchDrawable.
                    NinePatchChunk data = NinePatchChunk.deserialize(chunk);
                    mFrameNinePatch = new NinePatchDrawable(context.getResources(),
                            frameImage, chunk, data.mPaddings, null);
                    
                } else {
                    // With no usable frame, the load stops before the creative is fetched and
                    // returns null, so the listener gets UNKNOWN.
                    return creative;
                }
            }
            
            // The creative is fetched last, so when it fails the button and frame fields are
            // already set but the result is still null.
            creative = Tools.fetchBitmap(
                    mAdResponse.getInterstitialImageUrl(campaignId));
        } catch (IOException e) {
            TrackerLog.e("IOException : " + e.getMessage());
            TrackerLog.exit();
        }
        return creative;
    }

    public int loadingStatus () {
        TrackerLog.enter();
        TrackerLog.exit();
        return mLoadStatus;
    }

    /**
     * Marks the task as not loaded without cancelling it.
     */
    public void setNotLoaded() {
        mLoadStatus = STATUS_NONE;
    }


    /**
     * Reads mAdResponse, which doInBackground assigns, so it needs the task to have run first.
     */
    public void logImpression () {
        GreeServiceTracker.getInstance().logImpression(
                mAdResponse.getSelectedCampaignId(),
                mAdResponse.getAdareaId(),
                mAdResponse.getSelectedCreativeId());
        
    }

    /**
     * Reports CANCELLED; mAdResponse is still null if cancellation came before doInBackground
     * assigned it.
     */
    protected void onCancelled () {
        TrackerLog.enter();
        mLoadStatus = STATUS_NONE;
        if (null != mListener) {
            mListener.onFail(mAdResponse, mAdImageView, GreeApiRequest.ErrorCode.CANCELLED);
        }
        TrackerLog.exit();
    }

    /**
     * The annotation covers the setBackground call, and the SDK check further down picks which
     * call runs.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onPostExecute (Bitmap creative) {
        TrackerLog.enter();
        mCreativeBitmap = creative;
        // check if failed to get creative image or not
        if (null == mCreativeBitmap) {
            // notify listener
            if (null != mListener) {
                mListener.onFail(mAdResponse, mAdImageView, GreeApiRequest.ErrorCode.UNKNOWN);
            }
            TrackerLog.exit();
            return;
        }
        
        // This failure and the one for the image view report UNKNOWN and leave mLoadStatus at
        // LOADING, because only the success path sets LOADED.
        InterstitialView interstitial = GreeServiceTracker.getInstance().getInterstitial();
        // TODO should create a critical error
        if (interstitial == null) {
            // notify listener
            if (null != mListener) {
                mListener.onFail(mAdResponse, mAdImageView, GreeApiRequest.ErrorCode.UNKNOWN);
            }
            TrackerLog.exit();
            return;
        }
        // set bitmap size
        interstitial.setAdHeight(mCreativeBitmap.getHeight());
        interstitial.setAdWidth(mCreativeBitmap.getWidth());
        
        TrackerLog.d("height: " + mCreativeBitmap.getHeight() + " width: " + mCreativeBitmap.getWidth());
        ImageView imageView = mAdImageView.getImageView();
        // TODO should create a critical error
        if (imageView == null) {
            // notify listener
            if (null != mListener) {
                mListener.onFail(mAdResponse, mAdImageView, GreeApiRequest.ErrorCode.UNKNOWN);
            }
            TrackerLog.exit();
            return;
        }
        imageView.setImageBitmap(mCreativeBitmap);
        
        // set button image
        if (null != mButtonBitmap) {
            // Button size comes from the bitmap, whether it was fetched or decoded from the
            // bundled resource.
            interstitial.setButtonImage(mButtonBitmap);
            interstitial.setButtonHeight(mButtonBitmap.getHeight());
            interstitial.setButtonWidth(mButtonBitmap.getWidth());
        }
        if(null != mFrameNinePatch) {
            // Frame size is the nine-patch's intrinsic size, which is its source bitmap's size.
            interstitial.setFrameWidth(mFrameNinePatch.getIntrinsicWidth());
            interstitial.setFrameHeight(mFrameNinePatch.getIntrinsicHeight());
            // setBackground exists from API 16; older devices use setBackgroundDrawable.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                imageView.setBackground(mFrameNinePatch);
            } else {
                imageView.setBackgroundDrawable(mFrameNinePatch);
            }
        }
        
        // Returns true for every event, so the creative consumes all touches it receives.
        imageView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch (View v, MotionEvent event) {
                TrackerLog.enter();
                TrackerLog.d("touch: getRawX():" + (int)event.getRawX() 
                        + " getRawY():" + event.getRawY()
                        + " getLeft:" + v.getLeft()
                        + " getTop:" + v.getTop());
                TrackerLog.d("view: getWidth():" + v.getWidth() + " getHeight():" + v.getHeight());
                
                // After a click is recorded, later touches are ignored until mClicked is cleared.
                if (mClicked) {
                    TrackerLog.exit();
                    return true;
                }
                // Only a finger lift counts as a click, and its coordinates are relative to the
                // image view.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int viewWidth = v.getWidth();
                    int viewHeight = v.getHeight();
                    float touchX = event.getX();
                    float touchY = event.getY();
                    // Bounds are inclusive; a lift outside the view clears mClicked instead of
                    // clicking.
                    if (0.0f <= touchY && touchY <= viewHeight
                            && 0.0f <= touchX && touchX <= viewWidth) {
                        mClicked = true;
                        // wait until report click, then handle click event
                        GreeServiceTracker.getInstance().logClick(
                                mAdResponse.getSelectedCampaignId(),
                                mAdResponse.getAdareaId(),
                                mAdResponse.getSelectedCreativeId(),
                                (int) (touchX * 65535.0f / viewWidth ),
                                (int) (touchY * 65535.0f / viewHeight));
                        // Waits on the listener object itself for up to one second on the UI
                        // thread, giving the click report time before handleClick runs and the
                        // interstitial closes; an interrupt only ends the wait early.
                        try {
                            synchronized(this) {
                                this.wait(1000);
                            }
                        } catch (InterruptedException e) {
                        }
                        // The ad response handles the click using the touched view's context.
                        mAdResponse.handleClick(v.getContext());
                        // close interstitial
                        GreeServiceTracker.getInstance().getInterstitial().close();
                        mClicked = true;
                    } else {
                        mClicked = false;
                    }
                }
                TrackerLog.exit();
                return true; // return from touch
            }
            
        });

        // when user touch the view behind button, close dialog
        imageView.getRootView().setOnTouchListener(new View.OnTouchListener() {
            
            public boolean onTouch (View v, MotionEvent event) {
                TrackerLog.d("touch: getRawX():" + (int)event.getRawX() 
                        + " getRawY():" + event.getRawY()
                        + " getLeft:" + v.getLeft()
                        + " getTop:" + v.getTop());
                // close the interstitial
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    // Compares the lift position against the image view's layout edges (top,
                    // bottom, left, right).
                    int top = mAdImageView.getImageView().getTop();
                    int bottom = mAdImageView.getImageView().getBottom();
                    int left = mAdImageView.getImageView().getLeft();
                    int right = mAdImageView.getImageView().getRight();
                    float touchX = event.getX();
                    float touchY = event.getY();
                    // A lift inside those edges sets mClicked and keeps the interstitial open; a
                    // lift anywhere else clears mClicked and closes it.
                    if (top <= touchY && touchY <= bottom
                            && left <= touchX && touchX <= right) {
                        mClicked = true;
                    } else {
                        mClicked = false;
                        // close interstitial
                        GreeServiceTracker.getInstance().getInterstitial().close();
                    }
                }
                return true;
            }
        });
        // initialize mClicked
        mClicked = false;
        // change status as loaded
        mLoadStatus = STATUS_LOADED;
        // notify success to the listener
        if (null != mListener) {
            // onSuccess is called after both touch listeners are installed and the status is
            // LOADED.
            mListener.onSuccess(mAdResponse, mAdImageView);
        }
        
        TrackerLog.exit();
    }
}

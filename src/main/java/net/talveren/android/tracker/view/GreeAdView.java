package net.talveren.android.tracker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import net.talveren.android.tracker.utility.GreeApiRequest;
import net.talveren.android.tracker.utility.Tools;
import net.talveren.android.tracker.utility.TrackerLog;
import net.talveren.android.tracker.utility.Util;

/**
 * GreeAdView makes various interface methods connect to Gree Tracker Service.
 *
 */
public abstract class GreeAdView extends RelativeLayout {

    /* =========================================
     * Protected variables
     * ========================================= */

    /** Variables related to Ad unit */
    protected GreeAdListener mListener;

    /* =========================================
     * Public methods
     * ========================================= */

    public GreeAdView(Context context) {
        // The constructors only forward to RelativeLayout. All ad state lives in subclasses.
        super(context);
        TrackerLog.enter();
        TrackerLog.exit();
    }

    /**
     * Constructor for GreeAdView.
     *
     * @param context The Context the view is running in, through which
     * it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating
     * the view.
     */
    public GreeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TrackerLog.enter();
        TrackerLog.exit();
    }

    /**
     * Perform inflation from XML and apply a class-specific base style.
     *
     * @param context The Context the view is running in, through which
     * it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating
     * the view.
     * @param defStyle An attribute in the current theme that contains a
     * reference to a style resource that supplies default values for
     * the view. Can be 0 to not look for defaults.
     */
    public GreeAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TrackerLog.enter();
        TrackerLog.exit();
    }

    /**
     * Returns whether the loading is still in progress or not.
     *
     * @return true/false based on whether the ad is still loading.
     */
    public abstract boolean isLoading();

    /**
     * Returns whether the response is ready to show or not.
     *
     * @return true/false based on whether the response is valid or not.
     */
    public abstract boolean isReady();

    /**
     * A method used to request AdParam.
     * @param request : A GreeApiRequest instance
     */
    public abstract void requestAdParam(GreeApiRequest request);

    /**
     * Loads and shows the creative specified by the
     * GreeAdResponse object sent to it.
     *
     * @param response : the current JSON response under process.
     */
    protected abstract void loadCreative(GreeAdResponse response);

    /**
     * Sets the listener for the impression
     *
     * @param listener : the GreeAdListener to be notified of ad events
     */
    public void setAdListener(GreeAdListener listener) {
        TrackerLog.enter();
        // The listener may be replaced at any time. It is null until this is called.
        mListener = listener;
        TrackerLog.exit();
    }

    public GreeAdListener getAdListener() {
        return mListener;
    }

    /**
     * Stops the loading of the ad.
     */
    public abstract void stopLoading();

    /* =========================================
     * Protected methods
     * ========================================= */

    /**
     * Returns original height of advertisement.
     *
     * @return height
     */
    protected abstract int getAdHeight();

    /**
     * Return ratio of actual size to original size.
     * The maximum size is equal to device's one and
     * aspect ratio is kept even when the real size is over
     * screen.
     *
     * @return scale ratio
     */
    protected Double getAdScale() {
        TrackerLog.enter();
        // size[0] is taken as display width and size[1] as height, matching the argument order of
        // getFitScale.
        final int[] size = Util.getDisplaySize();
        TrackerLog.exit();
        // getAdWidth and getAdHeight must already be set by subclasses, because the scale is
        // computed from them on every call.
        return Tools.getFitScale(getAdWidth(), getAdHeight(), size[0], size[1]);
    }

    /**
     * Returns original width of advertisement.
     *
     * @return width
     */
    protected abstract int getAdWidth();

    /**
     * Return scaled height.
     *
     * @return scaled size
     */
    protected final int getScaledAdHeight() {
        TrackerLog.enter();
        TrackerLog.exit();
        // Casting to int truncates. Example: a scale of 1.5 with height 75 gives 112, not 113.
        // getAdScale returns a boxed Double, so it must not be null here.
        return (int)(getAdScale() * getAdHeight());
    }

    /**
     * Return scaled width.
     *
     * @return scaled size
     */
    protected final int getScaledAdWidth() {
        TrackerLog.enter();
        TrackerLog.exit();
        // The scale is recomputed on each call, so width and height follow the current display
        // size, for example after rotation.
        return (int)(getAdScale() * getAdWidth());
    }

    /**
     * Sets original height of advertisement creative.
     *
     * @param height
     */
    protected abstract void setAdHeight(int height);

    /**
     * Sets original width of advertisement creative.
     *
     * @param width
     */
    protected abstract void setAdWidth(int width);

    /**
     * Sets frame element height on advertisement.
     *
     * @param height
     */
    protected abstract void setFrameHeight(int height);

    /**
     * Sets frame element width on advertisement.
     *
     * @param width
     */
    protected abstract void setFrameWidth(int width);
}

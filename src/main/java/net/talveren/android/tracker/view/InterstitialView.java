/*
 * Presents a full-screen interstitial ad in a window of its own. Construction obtains a
 * WindowManager, builds a close button, and wraps this view in a RelativeLayout. show() adds that
 * wrapper as a window, starts a scale-in animation and notifies the present listener. When the
 * scale-in ends, the backdrop is dimmed and an impression is logged. close() either plays a
 * scale-out whose end runs doClose() or calls doClose() at once; doClose() notifies the dismiss
 * listener and removes the window. onLayout centres the ad image, shrinks it when it is too large
 * for the root view, and pins the close button to the image's top edge; sizes, offsets, state and
 * the showing flag are static, so every instance shares them.
 */
package net.talveren.android.tracker.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.talveren.android.tracker.GreeServiceTracker;
import net.talveren.android.tracker.utility.Tools;
import net.talveren.android.tracker.utility.TrackerLog;
import net.talveren.android.tracker.utility.Util;

public class InterstitialView extends GreeAdImageView {

    /**
     * Added to both ad dimensions in getAdScale before the fit scale against the display is
     * computed, so a 300x300 ad is fitted as 350x350.
     */
    public static final int INTERSTITIAL_MARGIN = 50;
    /**
     * Fraction of the root view's width or height that ad plus frame may fill before onLayout
     * shrinks the ad.
     */
    public static final float RESIZE_REQUIRED_RATE = 0.75f;
    /**
     * Alpha on the 0-255 scale for the black backdrop once the scale-in ends; 76 gives about 30%
     * opacity.
     */
    public static final int BACKGROUND_ALPHA = 76;
    /**
     * Scale-in and scale-out lengths in milliseconds, passed to the two ScaleAnimations.
     */
    public static final int FADEIN_DURATION = 300;
    public static final int FADEOUT_DURATION = 200;

    /**
     * Values held in mState: init sets IDLE, show sets OPENING, and close sets NORMAL_CLOSED or
     * FORCE_CLOSED depending on whether animation is enabled.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_OPENING = 1;
    public static final int STATUS_UNDEFINED = 2;
    public static final int STATUS_NORMAL_CLOSED = 3;
    public static final int STATUS_FORCE_CLOSED = -1;

    public static final int NO_SCALE = 1;
    public static final int TWICE_SCALE = 2;
    /**
     * Static, so one flag covers all instances; show sets it, while doClose and every constructor
     * clear it.
     */
    private static boolean mIsShowing;

    public static final boolean USE_WINDOWMANAGER = true;

    public interface OnDismissScreenListener {
        void onDismissScreen(InterstitialView interstitialView);
    }

    public interface OnPresentScreenListener {
        void onPresentScreen(InterstitialView interstitialView);
    }

    /**
     * Ad width at index 0 and height at index 1, default 300x300; static, so a setter call on any
     * instance changes layout for all.
     */
    private static int[] mInterstitialSize = {
        300, 300
    };
    /**
     * Close button width and height; left at 0 until the setters run, which gives a zero-size
     * button in onLayout.
     */
    private static int[] mButtonSize = {
        0, 0
    };
    /**
     * Horizontal and vertical shift added to the close button's bounds in onLayout.
     */
    private static int[] mButtonOffset = {
        0, 0
    };
    /**
     * Extra width and height counted with the ad size when sizing and centring the image box.
     */
    private static int[] mFrameSize = {
        0, 0
    };
    private ImageView mCloseButton;
    /**
     * Container holding this view; it is the object the WindowManager adds, updates and removes,
     * not this view itself.
     */
    private RelativeLayout mBaseView;

    private OnDismissScreenListener mOnDismissScreenListener;

    private OnPresentScreenListener mOnPresentScreenListener;

    private boolean mAnimationEnabled;
    public static boolean mNormalClose = true;
    public static int mState;

    /**
     * Display time in milliseconds, default 40 seconds; in this class it is only stored and
     * returned.
     */
    private int mDurationMsec = 40 * 1000;

    private ScaleAnimation mFadeinAnimation;
    private ScaleAnimation mFadeoutAnimation;
    private WindowManager mWindowManager;

    public InterstitialView(Context context) {

        super(context);
        TrackerLog.enter();

        init(context);

        TrackerLog.exit();

    }

    public InterstitialView(Context context, AttributeSet attrs) {

        super(context, attrs);
        TrackerLog.enter();

        init(context);

        TrackerLog.exit();

    }

    public InterstitialView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        TrackerLog.enter();

        init(context);

        TrackerLog.exit();

    }

    /**
     * Builds a solid black rectangle sized to the display with the given alpha; alpha 0 gives the
     * transparent backdrop used while hidden and closing.
     */
    private Drawable createBackgroundDrawable(int alpha) {

        TrackerLog.enter();
        int[] window_size = Util.getDisplaySize();

        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        shapeDrawable.setBounds(0, 0, window_size[0], window_size[1]);
        Paint paint = shapeDrawable.getPaint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(alpha);
        TrackerLog.exit();

        return shapeDrawable;

    }

    /**
     * Notifies the dismiss listener before clearing the showing flag, then removes the wrapper
     * window synchronously. The IllegalArgumentException the WindowManager throws for a view it
     * does not hold is only logged, so a repeated close does not crash.
     */
    private void doClose() {

        TrackerLog.enter();
        ViewGroup parent = (ViewGroup) this.getParent();
        mOnDismissScreenListener.onDismissScreen(this);
        mIsShowing = false;
        try {
            mWindowManager.removeViewImmediate(mBaseView);
        } catch (IllegalArgumentException e) {
            TrackerLog.d(e.getMessage());
        }
        TrackerLog.exit();

    }

    /**
     * Order matters here: animations are built first, the WindowManager comes from the application
     * context of the tracker's current activity, and the backdrop starts transparent. No-op
     * listeners make later callbacks safe until real ones are set. Finally the close button is
     * added and this view is placed inside mBaseView, which show() needs to exist.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void init(Context context) {

        TrackerLog.enter();
        // mState is static, so constructing any instance resets the shared state to idle.
        mState = STATUS_IDLE;
        initializeAnimation();

        mWindowManager = (WindowManager) GreeServiceTracker.getInstance().getActivity().getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(createBackgroundDrawable(0));
        } else {
            setBackgroundDrawable(createBackgroundDrawable(0));
        }
        mIsShowing = false;
        // Default listeners only log; setOnDismissScreenListener and setOnPresentScreenListener
        // replace them.
        mOnDismissScreenListener = new OnDismissScreenListener() {

            public void onDismissScreen(InterstitialView interstitialView) {
                TrackerLog.enter();
                TrackerLog.exit();
            }
        };

        mOnPresentScreenListener = new OnPresentScreenListener() {

            public void onPresentScreen(InterstitialView interstitialView) {

                TrackerLog.enter();
                TrackerLog.exit();
            }
        };

        // Reads mImageView's layout params, so the superclass constructor must already have
        // created mImageView.
        initializeCloseButton(context);

        addView(mCloseButton);
        mBaseView = new RelativeLayout(context);
        // From here on, this view's window parent is mBaseView; show and doClose act on the
        // wrapper.
        mBaseView.addView(this);

        TrackerLog.exit();

    }

    /**
     * One listener serves both animations and tells them apart by object identity, so the fields
     * must still hold the same instances when the animations end.
     */
    private void initializeAnimation() {

        Animation.AnimationListener animationListener = new Animation.AnimationListener() {

            // When the scale-in ends, the backdrop becomes dim. An impression is then logged
            // through the load task of the tracker's registered interstitial, and only if both
            // exist. When the scale-out ends, doClose runs.
            @SuppressWarnings("deprecation")
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onAnimationEnd(Animation animation) {

                TrackerLog.enter();
                if (animation == mFadeinAnimation) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        setBackground(createBackgroundDrawable(BACKGROUND_ALPHA));
                    } else {
                        setBackgroundDrawable(createBackgroundDrawable(BACKGROUND_ALPHA));
                    }
                    // Posting through a Handler on the current looper defers the work until
                    // onAnimationEnd has returned.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            TrackerLog.enter();

                            InterstitialView interstitialView = GreeServiceTracker.getInstance().getInterstitial();
                            if (interstitialView != null && interstitialView.mLoadCreativeTask != null) {
                                interstitialView.mLoadCreativeTask.logImpression();
                            }
                            TrackerLog.exit();

                        }
                    });
                } else if (animation == mFadeoutAnimation) {
                    // Window removal is posted rather than run inline, so it happens after the
                    // animation callback of the view being removed has finished.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            TrackerLog.enter();
                            doClose();
                            TrackerLog.exit();

                        }
                    });
                }
                TrackerLog.exit();

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationStart(Animation animation) {

            }

        };
        // Animation starts enabled; isAnimationEnabled(boolean) can switch it off, which makes
        // close() skip the scale-out.
        mAnimationEnabled = true;

        // Pivots are absolute pixels from integer halves of the screen size; on a 1080x1920 screen
        // both animations scale around (540, 960).
        DisplayMetrics screen_metrics =
                GreeServiceTracker.getInstance().getContext().getResources().getDisplayMetrics();
        // Scale around the center of the screen
        mFadeinAnimation = new ScaleAnimation(0, 1, 0, 1, screen_metrics.widthPixels / 2,
                screen_metrics.heightPixels / 2);
        mFadeoutAnimation = new ScaleAnimation(1, 0, 1, 0, screen_metrics.widthPixels / 2,
                screen_metrics.heightPixels / 2);
        mFadeinAnimation.setDuration(FADEIN_DURATION);
        mFadeoutAnimation.setDuration(FADEOUT_DURATION);

        mFadeinAnimation.setAnimationListener(animationListener);

        mFadeoutAnimation.setAnimationListener(animationListener);

    }

    /**
     * The button copies the ad image's layout params and calls close() when tapped.
     */
    private void initializeCloseButton(Context context) {

        mCloseButton = new ImageView(context);
        mCloseButton.setLayoutParams(mImageView.getLayoutParams());
        mCloseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                TrackerLog.enter();
                close();
                TrackerLog.exit();

            }
        });

    }

    /**
     * Method which close the interstitial view. Calling this method stops the loading in progress. If the interstitial
     * view is now being shown, it will close with an animation, or at once if the animation is disabled. If
     * interstitial is forced to close or it is not shown, {@link #isShowing()} returns `false`.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void close() {

        TrackerLog.enter();
        // A close before the ad is ready stops the loading in progress, whether or not anything is
        // shown.
        if (!isReady()) {
            stopLoading();
        }
        if (isShowing()) {
            // The animation and doClose run on the instance registered with the tracker, while the
            // backdrop reset applies to this instance.
            InterstitialView interstitial = GreeServiceTracker.getInstance().getInterstitial();
            if (interstitial.isAnimationEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The backdrop is cleared before the scale-out, and state is set at once
                    // although the window stays for another 200 ms.
                    setBackground(createBackgroundDrawable(0));
                } else {
                    setBackgroundDrawable(createBackgroundDrawable(0));
                }
                interstitial.startAnimation(mFadeoutAnimation);
                mNormalClose = true;
                mState = STATUS_NORMAL_CLOSED;
                TrackerLog.d("Interstitial Normal Close");
            } else {
                interstitial.doClose();
                mNormalClose = false;
                mState = STATUS_FORCE_CLOSED;
                TrackerLog.d("Interstitial Force Close");
            }
        }
        TrackerLog.exit();

    }

    protected int getAdHeight() {

        TrackerLog.enter();
        TrackerLog.exit(String.valueOf(mInterstitialSize[1]));
        return mInterstitialSize[1];

    }

    /**
     * Adds the margin to each ad dimension and asks Tools.getFitScale for the scale that fits that
     * box into the display size.
     */
    protected Double getAdScale() {

        TrackerLog.enter();
        Double adImageScale;
        int[] display_size = Util.getDisplaySize();
        int scaled_ad_width = getAdWidth();
        int scaled_ad_height = getAdHeight();
        adImageScale = Tools
                .getFitScale(scaled_ad_width + INTERSTITIAL_MARGIN, scaled_ad_height + INTERSTITIAL_MARGIN,
                        display_size[0], display_size[1]);
        TrackerLog.exit(String.valueOf(adImageScale));
        return adImageScale;

    }

    protected int getAdWidth() {

        TrackerLog.enter();
        TrackerLog.exit(String.valueOf(mInterstitialSize[0]));
        return mInterstitialSize[0];

    }

    protected int getButtonHeight() {

        TrackerLog.enter();
        TrackerLog.exit(String.valueOf(mButtonSize[1]));
        return mButtonSize[1];

    }

    /**
     * Returns the shared static array itself, so writes by a caller change the offsets onLayout
     * uses.
     */
    protected int[] getButtonOffset() {

        return mButtonOffset;

    }

    protected int getButtonWidth() {

        TrackerLog.enter();
        TrackerLog.exit(String.valueOf(mButtonSize[0]));
        return mButtonSize[0];

    }

    /**
     * Used to know the time duration by which the interstitial view has to be shown.
     * 
     * @return This returns the time duration of the interstitial view.
     */
    public int getDuration() {

        TrackerLog.enter();
        TrackerLog.exit();
        return mDurationMsec;

    }

    protected int getFrameHeight() {

        TrackerLog.enter();
        TrackerLog.exit(String.valueOf(mFrameSize[1]));
        return mFrameSize[1];

    }

    protected int getFrameWidth() {

        TrackerLog.enter();
        TrackerLog.exit(String.valueOf(mFrameSize[0]));
        return mFrameSize[0];

    }

    /**
     * Reads the static state, so the value reflects the last transition on any instance.
     */
    public int getState() {
        return mState;
    }

    public boolean imageViewAvailable() {
        return mImageView != null;
    }

    /**
     * Used for the animation to be enabled or disabled when interstitial is shown and closed.
     * 
     * @param animationEnabled
     *            The animation mode.
     */
    public void isAnimationEnabled(boolean animationEnabled) {
        TrackerLog.enter();
        mAnimationEnabled = animationEnabled;
        TrackerLog.exit();
    }

    /**
     * Returns the mode of the animation.
     * 
     * @return Returns whether the animation is enabled or disabled when interstitial is shown and closed. By default
     * animation is enabled.
     */
    public boolean isAnimationEnabled() {

        TrackerLog.enter();
        TrackerLog.exit();
        return mAnimationEnabled;

    }

    public boolean isShowing() {
        TrackerLog.enter();
        TrackerLog.exit();
        return mIsShowing;

    }

    /**
     * Lays out the ad image centred in this view and places the close button at the image's top
     * edge, then pushes the wrapper's params back to the window.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        TrackerLog.enter();
        int width = right - left;
        int height = bottom - top;
        TrackerLog.d(new StringBuilder().append("left:")
                .append(left)
                .append(" top:")
                .append(top)
                .append(" right:")
                .append(right)
                .append(" bottom:")
                .append(bottom)
                .toString());
        int scaled_ad_width = getAdWidth();
        int scaled_ad_height = getAdHeight();
        int frame_height = getFrameHeight();
        int frame_width = getFrameWidth();
        TrackerLog.d(new StringBuilder().append("frame_height:")
                .append(frame_height)
                .append(" frame_width:")
                .append(frame_width)
                .toString());
        TrackerLog.d(new StringBuilder().append("scaled_ad_width:")
                .append(scaled_ad_width)
                .append(" scaled_ad_height:")
                .append(scaled_ad_height)
                .toString());
        // The shrink test uses the root view's size, not the bounds passed to onLayout.
        int screen_width = mImageView.getRootView().getWidth();
        int screen_height = mImageView.getRootView().getHeight();
        // If ad plus frame exceeds 75% of the root in either dimension, the tighter axis sets one
        // ratio for both sides. Example: root 720x1280, ad 600x500, no frame; 540 < 600, so it
        // resizes. 720/600 = 1.2 beats 1280/500 = 2.56, giving ratio 540/600 = 0.9 and an ad of
        // 540x450. The ratio ignores the frame size.
        if ((screen_width * RESIZE_REQUIRED_RATE) < scaled_ad_width + frame_width
                || (screen_height * RESIZE_REQUIRED_RATE) < scaled_ad_height + frame_height) {
            double resize_ratio;
            if ((double) screen_width / (scaled_ad_width + frame_width)
                    < (double) screen_height / (scaled_ad_height + frame_height)) {
                resize_ratio = (screen_width * RESIZE_REQUIRED_RATE) / scaled_ad_width;
            } else {
                resize_ratio = (screen_height * RESIZE_REQUIRED_RATE) / scaled_ad_height;
            }
            // Compound assignment multiplies in double and truncates back to int.
            scaled_ad_width *= resize_ratio;
            scaled_ad_height *= resize_ratio;
        }
        // Centres the ad-plus-frame box in this view; with width 720 and a 540-wide box, l2 = 90
        // and r2 = 630.
        int l2 = (width - scaled_ad_width - frame_width) / 2;
        int t2 = (height - scaled_ad_height - frame_height) / 2;

        int r2 = l2 + scaled_ad_width + frame_width;
        int b2 = t2 + scaled_ad_height + frame_height;

        int button_height = getButtonHeight();
        int button_width = getButtonWidth();

        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mImageView.layout(l2, t2, l2 + scaled_ad_width + frame_width, t2 + scaled_ad_height + frame_height);
        if (width > height) {
            // The button's right edge meets r2 and its top meets t2, each shifted by the offsets.
            // With r2 = 630, a 60-wide button and zero offsets, it spans x 570 to 630; both
            // orientations use this placement.
            mCloseButton.layout(l2 + scaled_ad_width + frame_width - button_width + mButtonOffset[0], mButtonOffset[1]
                    + t2, r2 + mButtonOffset[0], t2 + button_height + mButtonOffset[1]);
        } else {
            mCloseButton.layout(l2 + scaled_ad_width + frame_width - button_width + mButtonOffset[0], mButtonOffset[1]
                    + t2, r2 + mButtonOffset[0], t2 + button_height + mButtonOffset[1]);
        }

        TrackerLog.d(new StringBuilder().append("l2:")
                .append(l2)
                .append(" t2:")
                .append(t2)
                .append(" r2:")
                .append(r2)
                .append(" b2:")
                .append(b2)
                .append(" button_width:")
                .append(button_width)
                .append(" button_height:").append(button_height).toString());
        // Reapplies the wrapper's current params to its window after each layout pass.
        mWindowManager.updateViewLayout(mBaseView, mBaseView.getLayoutParams());
        TrackerLog.exit();
    }

    protected void setAdHeight(int adHeight) {

        TrackerLog.enter();
        mInterstitialSize[1] = adHeight;
        TrackerLog.exit();

    }

    protected void setAdWidth(int adWidth) {

        TrackerLog.enter();
        mInterstitialSize[0] = adWidth;
        TrackerLog.exit();

    }

    /**
     * Used to set the height for the Interstitial Close Button.
     * 
     * @param buttonHeight
     *            The height of the Interstitial Close Button.
     */
    protected void setButtonHeight(int buttonHeight) {

        TrackerLog.enter();
        mButtonSize[1] = buttonHeight;
        TrackerLog.exit();

    }

    /**
     * Used to set a custom button image
     * 
     * @param buttonBitmap
     *            The bitmap that will replace the close button
     */
    public void setButtonImage(Bitmap buttonBitmap) {

        mCloseButton.setImageBitmap(buttonBitmap);

    }

    /**
     * Used to set an offset for the Interstitial Close Button.
     * 
     * @param buttonOffset
     *            The offset of the Interstitial Close Button.
     */
    protected void setButtonOffset(int[] buttonOffset) {

        // Copies the first two elements, so the caller's array is not kept but must hold at least
        // two values.
        mButtonOffset[0] = buttonOffset[0];
        mButtonOffset[1] = buttonOffset[1];

    }

    /**
     * Used to set the width for the Interstitial Close Button.
     * 
     * @param buttonWidth
     *            The width of the Interstitial Close Button.
     */
    protected void setButtonWidth(int buttonWidth) {

        TrackerLog.enter();
        mButtonSize[0] = buttonWidth;
        TrackerLog.exit();

    }

    /**
     * Used to set the time duration by which the interstitial view has to be shown in milliseconds.
     * 
     * @param msec
     *            The time duration by which the interstitial view has to be shown.
     */
    public void setDuration(int msec) {
        TrackerLog.enter();
        mDurationMsec = msec;
        TrackerLog.exit();

    }

    protected void setFrameHeight(int frameHeight) {
        TrackerLog.enter();
        mFrameSize[1] = frameHeight;
        TrackerLog.exit();

    }

    protected void setFrameWidth(int frameWidth) {

        TrackerLog.enter();
        mFrameSize[0] = frameWidth;
        TrackerLog.exit();

    }

    /**
     * @param onDismissScreenListener
     *            sets the listener for removing the interstitial view from the screen
     *            {@link OnDismissScreenListener}
     */
    public void setOnDismissScreenListener(OnDismissScreenListener onDismissScreenListener) {

        TrackerLog.enter();
        mOnDismissScreenListener = onDismissScreenListener;
        TrackerLog.exit();

    }

    /**
     * @param onPresentScreenListener
     *            sets the listener for adding the interstitial view on the screen
     *            {@link OnPresentScreenListener}
     */
    public void setOnPresentScreenListener(OnPresentScreenListener onPresentScreenListener) {
        TrackerLog.enter();
        mOnPresentScreenListener = onPresentScreenListener;
        TrackerLog.exit();

    }

    /**
     * False only when the ad is ready and animation is disabled.
     */
    public boolean shouldLoadNewInterstitial() {
        return !isReady() || isAnimationEnabled();
    }

    /**
     * Method which shows the interstitial view (if available). An animation is shown when it comes to the screen. By
     * default, the animation is enabled.
     * 
     * @return When interstitial isn't loaded completely or if already an interstitial is being shown, returns false.
     */
    public boolean show() {
        // Returns true only after the wrapper window was added and the scale-in started.
        TrackerLog.enter();
        boolean is_showing_interstitial;
        if (!isReady()) {
            TrackerLog.d("not ready");
            TrackerLog.exit();
            is_showing_interstitial = false;
        } else if (isShowing()) {
            TrackerLog.d("interstitial alrady shown");
            TrackerLog.exit();
            is_showing_interstitial = false;
        } else {
            // The flag is set before addView. If a step throws, it stays true only if the window
            // was added, so close can still remove it.
            mIsShowing = true;
            try {
                // System-alert type puts the window above the app; FLAG_NOT_FOCUSABLE keeps key
                // focus away from it, and TRANSLUCENT lets the app show through the transparent
                // and dimmed backdrop.
                WindowManager.LayoutParams layoutParam =
                        new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);
                mWindowManager.addView(mBaseView, layoutParam);
                invalidate();
                InterstitialView interstitialView = GreeServiceTracker.getInstance().getInterstitial();
                // The scale-in runs on the tracker's registered interstitial; its end triggers the
                // dimming and the impression log.
                interstitialView.startAnimation(mFadeinAnimation);
                mOnPresentScreenListener.onPresentScreen(this);
                // State becomes OPENING only after the present listener returns without throwing.
                mState = STATUS_OPENING;
                TrackerLog.exit();
                return true;
            } catch (Exception e) {
                TrackerLog.d("interstitial: " + e.getMessage());
                TrackerLog.exit();
                mIsShowing = mBaseView.getParent() != null;
                is_showing_interstitial = false;
            }
        }
        return is_showing_interstitial;

    }
}

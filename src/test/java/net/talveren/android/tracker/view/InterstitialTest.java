/*
 * Runs the interstitial ad against a local TrackerServer, plus an HttpServer of the test's own
 * where a test needs a particular ad answer. setUp starts a fresh tracker aimed at the server,
 * grants the network permissions and drains initialize. show() requests the ad and idles the main
 * looper until the view is showing and attached to the window. It then moves the clock past a
 * dispatch until the server has the impression. Tests then tap, press back, dismiss or force
 * failures, and check the opened campaign, the logged click, detachment, the images used and the
 * listener's error code.
 */
package net.talveren.android.tracker.view;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import net.talveren.android.tracker.GreeServiceTracker;
import net.talveren.android.tracker.TrackerTestSupport;
import net.talveren.android.tracker.utility.GreeApiRequest;
import net.talveren.android.tracker.utility.GreeApiRequest.ErrorCode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.TrackerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The interstitial against the server stand-in. Nine-patch chunks need the native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InterstitialTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private GreeServiceTracker tracker;
    private TrackerServer server;
    /**
     * Created only by useAdServer; tearDown stops it when set.
     */
    private HttpServer adServer;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TrackerTestSupport.newProcess();
        // Port 0 lets the server take a free port, which is read back for the settings.
        server = new TrackerServer(0);
        TrackerTestSupport.useServer(server.getPort());
        // what Android grants at install
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // The interstitial attaches to this activity's window, and the activity records started
        // intents.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        tracker = GreeServiceTracker.getInstance();
        tracker.initialize(app, "key-1");
        TrackerTestSupport.flushCoreThread(); // the start copies the settings that useAdServer changes
    }

    @After
    public void tearDown() {
        // Stops the servers so their ports and threads do not outlive the test.
        server.stop();
        if (adServer != null) {
            adServer.stop(0);
        }
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Steps of 50 ms keep posted UI work and animations moving between checks.
        TrackerTestSupport.idleUntil(Duration.ofMillis(50), condition);
    }

    private boolean attached(InterstitialView view) {
        // The view is added to the window inside a parent, so the window manager lists the parent.
        return ((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews()
                .contains((View) view.getParent());
    }

    private boolean serverGot(String type) {
        // Each received event is a map with "type" and "param".
        return server.getEvents().stream().anyMatch(event -> type.equals(event.get("type")));
    }

    /** the interstitial, shown and past its fade-in */
    private InterstitialView show() throws InterruptedException {
        tracker.showInterstitial(activity);
        // Creation and showing happen asynchronously across the tracker thread and the main
        // looper, so the loop polls for both.
        idleUntil(() -> tracker.getInterstitial() != null && tracker.getInterstitial().isShowing());
        InterstitialView view = tracker.getInterstitial();
        assertTrue(attached(view));
        // Idling 61 seconds per step carries the app's clock past the dispatch, so the impression
        // logged after the fade-in is sent.
        TrackerTestSupport.idleUntil(TrackerTestSupport.PAST_A_DISPATCH, () -> serverGot("impression"));
        return view;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point make one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void assertClosed(InterstitialView view) throws InterruptedException {
        // Closing may animate, so this idles until the view stops showing before checking it left
        // the window.
        idleUntil(() -> !view.isShowing());
        assertFalse(attached(view));
    }

    @Test
    public void showsTheServersAdAndLogsTheImpressionAfterTheFadeIn() throws Exception {
        InterstitialView view = show();

        // These widths are those of the ad, button and frame images the server served.
        assertEquals(240, view.getAdWidth());
        assertEquals(48, view.getButtonWidth()); // the server's button and frame, not the bundled ones
        assertEquals(32, view.getFrameWidth());
        java.util.Map<String, Object> impression = server.getEvents().get(server.getEvents().size() - 1);
        assertEquals("impression", impression.get("type"));
        // The impression carries the three ad ids and "where", the package and activity name, in
        // this order.
        assertEquals("{campaign_id=101, ad_area_id=301, creative_id=201, where="
                + app.getPackageName() + "." + activity.getLocalClassName() + "}", impression.get("param").toString());
    }

    @Test
    public void aTapOnTheCreativeLogsAClickOpensTheCampaignAndCloses() throws Exception {
        InterstitialView view = show();
        View image = view.getImageView();

        // A point near the image's top-left corner lands on the creative.
        tap(image, 10, 10);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The campaign opens as a VIEW intent to the server's campaign path for id 101.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/campaign/101", opened.getDataString());
        assertClosed(view);
        // The click goes out with a later dispatch, so the clock is moved on again.
        TrackerTestSupport.idleUntil(TrackerTestSupport.PAST_A_DISPATCH, () -> serverGot("click"));
    }

    @Test
    public void aTapOutsideTheCreativeCloses() throws Exception {
        InterstitialView view = show();
        View image = view.getImageView();

        // One pixel above and left of the image, dispatched to the root view, falls outside the
        // creative.
        tap(image.getRootView(), image.getLeft() - 1, image.getTop() - 1);

        assertClosed(view);
        // No activity starts: only a tap on the creative opens the campaign.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backAndDismissClose() throws Exception {
        InterstitialView view = show();
        // Back returns true while the interstitial shows and false once it is gone.
        assertTrue(tracker.onBackPressed());
        assertClosed(view);
        assertFalse(tracker.onBackPressed());

        // A second show proves the tracker can show again after back.
        view = show();
        // Dismiss closes synchronously: the checks that follow run without idling.
        tracker.dismissInterstitial();
        assertFalse(view.isShowing());
        assertFalse(attached(view));
    }

    @Test
    public void aDismissBeforeTheQueuedAdRequestRunsLeavesTheTrackerThreadWorking() throws Exception {
        tracker.showInterstitial(activity);
        TrackerTestSupport.flushCoreThread(); // the show has moved on to the UI thread
        Semaphore held = new Semaphore(0);
        // The semaphore blocks the tracker thread, so the ad request posted from the main looper
        // queues behind it.
        tracker.runOnServiceTrackerThread(held::acquireUninterruptibly);
        shadowOf(Looper.getMainLooper()).idle(); // the ad request waits behind the held task
        // The dismiss happens while the request is still queued; releasing then lets the request
        // run after the dismiss.
        tracker.dismissInterstitial();
        held.release();

        // This flush completes only if the tracker thread is still taking tasks after that
        // request.
        TrackerTestSupport.flushCoreThread();
        assertEquals(null, tracker.getInterstitial());
    }

    @Test
    public void anotherViewLeavesThisViewsLoadAlone() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET); // the request fails without a connection
        tracker.startSession(activity); // the view is built for the tracker's activity
        // requestAdParam starts this view's load, which then fails for lack of a connection.
        InterstitialView loading = new InterstitialView(activity);
        loading.requestAdParam(new GreeApiRequest());

        // Building a second view must not cancel or reset the first one's load.
        new InterstitialView(activity);
        assertTrue(loading.isLoading());
        // The failed load ends and isLoading turns false.
        idleUntil(() -> !loading.isLoading());
    }

    @Test
    public void theAdAnswerComesBackFromItsFileAndAMetaThatIsNoObjectLeavesNoAdArea() throws Exception {
        // putResponse saves the answer to a file, which a new GreeAdResponse reads back through
        // loadFromFile.
        new GreeAdResponse().putResponse(new JSONObject("{\"meta\":{\"cstore\":{\"shown\":1}},\"campaign\":{\"id\":7}}"));
        GreeAdResponse restored = new GreeAdResponse();
        assertTrue(restored.loadFromFile());
        assertTrue(restored.hasCampaign());

        // A meta that is a number rather than an object yields ad area id -1.
        assertEquals(-1, new GreeAdResponse(new JSONObject("{\"meta\":1}")).getAdareaId());
    }

    /** an ad server of the test's own: every ad request gets this status and body */
    private void useAdServer(final int status, final String body) throws Exception {
        // Port 0 picks a free port; the handler answers every request on the adrequest path with
        // the given status and body.
        adServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        adServer.createContext("/v1.0/adrequest", exchange -> {
            // sendResponseHeaders takes a byte length, so the body is encoded first. With
            // multi-byte characters, a character count would fall short.
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        adServer.start();
        TrackerTestSupport.useServer(adServer.getAddress().getPort());
    }

    @Test
    public void theBundledButtonAndFrameStandInForMissingOnes() throws Exception {
        int closedPort;
        // The freed port makes the button, frame and link URLs fail, while the creative itself
        // loads from the TrackerServer.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String creative = "{\"id\":8,\"src\":\"http://127.0.0.1:" + server.getPort() + "/images/creative.png\","
                + "\"button\":\"http://127.0.0.1:" + closedPort + "/button.png\","
                + "\"frame\":\"http://127.0.0.1:" + closedPort + "/frame.9.png\","
                + "\"href\":\"http://127.0.0.1:" + closedPort + "/\",\"frameoffset\":{\"x\":0,\"y\":0},\"buttonscale\":1}";
        // a title in Japanese: the body has more bytes than characters
        useAdServer(200, "{\"result\":\"OK\",\"adarea\":{\"insti\":{\"id\":1}},\"campaign\":{\"id\":7,\"title\":\"広告\","
                + "\"insti\":{\"portrait\":" + creative + ",\"landscape\":" + creative + "}}}");

        tracker.showInterstitial(activity);
        // The view still shows, using the bundled button and frame images.
        idleUntil(() -> tracker.getInterstitial() != null && tracker.getInterstitial().isShowing());

        InterstitialView view = tracker.getInterstitial();
        assertEquals(96, view.getButtonWidth()); // net_talveren_android_tracker_btn.png
        assertEquals(24, view.getFrameWidth()); // net_talveren_android_tracker_frame.9.png
    }

    /** the code that the interstitial's listener is told */
    private ErrorCode failure() throws InterruptedException {
        // Listener calls may come from another thread, so codes go through a thread-safe queue.
        final BlockingQueue<ErrorCode> codes = new LinkedBlockingQueue<ErrorCode>();
        tracker.startSession(activity); // the view is built for the tracker's activity
        InterstitialView view = new InterstitialView(activity);
        view.setAdListener(new GreeAdListener() {
            @Override
            public void onLoadAdSuccess(GreeAdView adView) {
            }

            @Override
            public void onLoadAdFail(GreeAdView adView, ErrorCode errorCode) {
                codes.add(errorCode);
            }
        });
        // The prepared view is installed first, so showInterstitial uses it and its listener.
        tracker.setInterstitial(view);
        tracker.showInterstitial(activity);
        idleUntil(() -> !codes.isEmpty());
        // A failed load leaves the view unshown.
        assertFalse(view.isShowing());
        return codes.poll();
    }

    @Test
    public void withoutNetworkPermissionTheListenerHearsNetworkUnavailable() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        // Without INTERNET, the request is not made and the listener hears NETWORK_UNAVAILABLE.
        assertEquals(ErrorCode.NETWORK_UNAVAILABLE, failure());
    }

    @Test
    public void aServerErrorReachesTheListener() throws Exception {
        useAdServer(500, "{}");
        // A 500 status reaches the listener as SERVER_ERROR.
        assertEquals(ErrorCode.SERVER_ERROR, failure());
    }

    @Test
    public void anAnswerWithoutCampaignIsNoAd() throws Exception {
        useAdServer(200, "{\"result\":\"OK\",\"adarea\":{\"insti\":{\"id\":1}}}");
        // An OK answer with an ad area but no campaign gives NO_AD.
        assertEquals(ErrorCode.NO_AD, failure());
    }
}

/*
 * Tests how the activity handles the page's screen: the search overlay, link routing to an
 * external WebView, keeping the WebView on screen across reparenting and recreation, Back to exit,
 * keyboard height, swipes, full-screen video, draft events and the generated binding classes.
 * Before each test, the app is started and the recorded URLs are cleared, so each test sees only
 * its own page calls. Effects on the page are checked through the javascript: URLs it loads;
 * native effects are checked through views found by id and Robolectric shadows.
 */
package com.lorvefen.tmeme;

import static com.lorvefen.tmeme.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.game.hytc.anyeventbus.AnyEventBus;
import com.lorvefen.tmeme.utils.LoadingDialog;
import com.lorvefen.tmeme.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

/** Jobs 15, 22, 23: search overlay and links, screen plumbing, layouts and bindings. */
@RunWith(AppTestRunner.class)
public class ScreenBridgeTest {
    private MainActivity main;

    @Before
    public void start() throws Exception {
        main = startApp();
        clearUrls();
    }

    /**
     * Views such as overlays are added later, so this idles up to 5 seconds for the id to appear;
     * if it never appears, the result is null.
     */
    private <T extends View> T find(int id) {
        idleUntil(() -> main.findViewById(id) != null, 5000);
        return main.findViewById(id);
    }

    /**
     * Returns the last URL the shadow recorded, or null if the WebView has loaded nothing.
     */
    private String last(WebView w) {
        return shadowOf(w).getLastLoadedUrl();
    }

    /** A request for url as the WebView hands it to its client (only its URL is read). */
    private static WebResourceRequest request(String url) {
        // The dynamic proxy answers getUrl with the parsed URI and returns null for every other
        // method, so any call to a method with a primitive return type would throw.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    private View content() {
        // Returns the first child of android.R.id.content, which is the view the activity
        // currently shows as its content.
        return ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void searchOverlayOpensSearchesAndCloses() {
        call("showGoogleSearch", "{\"keyword\":\"red cats\",\"engine\":\"bing\"}");
        EditText field = find(R.id.editTextTextPersonName);
        WebView results = find(R.id.googleSearchWebView);
        View spinner = find(R.id.searchLoadingImageView), mask = find(R.id.searchloadingmask);
        assertEquals("red cats", field.getText().toString());
        assertEquals(View.GONE, spinner.getVisibility());
        find(R.id.search_button).performClick();
        // Bing takes the query in the q parameter, with spaces encoded as "+".
        assertEquals("https://www.bing.com/search?q=red+cats", last(results));
        assertTrue(spinner.getVisibility() == View.VISIBLE && mask.getVisibility() == View.VISIBLE);
        WebViewClient client = shadowOf(results).getWebViewClient();
        // Calling onPageFinished by hand ends the load, which must hide both the spinner and the
        // mask.
        client.onPageFinished(results, last(results));
        assertTrue(spinner.getVisibility() == View.GONE && mask.getVisibility() == View.GONE);
        // A result's link stays in the overlay.
        assertFalse(client.shouldOverrideUrlLoading(results, request("https://www.bing.com/a")));
        find(R.id.closeSearchViewButton).performClick();
        assertNull(main.findViewById(R.id.googleSearchWebView));

        // No keyword: the engine's placeholder; an empty search loads nothing, the keyboard's Search key searches.
        call("showGoogleSearch", "{\"keyword\":\"\",\"engine\":\"yahoo\"}");
        field = find(R.id.editTextTextPersonName);
        results = find(R.id.googleSearchWebView);
        // With no keyword, the hint names the engine instead.
        assertEquals("Search with Yahoo", field.getHint().toString());
        find(R.id.search_button).performClick();
        // An empty field loads nothing, so the last URL stays null.
        assertNull(last(results));
        field.setText("été");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Non-ASCII text is percent-encoded as UTF-8, so "été" becomes %C3%A9t%C3%A9, and Yahoo
        // takes the query in p.
        assertEquals("https://search.yahoo.com/search?p=%C3%A9t%C3%A9", last(results));
    }

    @Test
    public void linkOutsideBundleOpensExternalPageAndCloseReturns() {
        WebView page = webView();
        WebViewClient client = shadowOf(page).getWebViewClient();
        String bundle = "file://" + Utils.getWritablePath() + "/updates/Pandora/";
        // A URL inside the bundle is handled by loading it into the same WebView, which returns
        // true.
        assertTrue(client.shouldOverrideUrlLoading(page, bundle + "index.html#/b"));
        assertEquals(bundle + "index.html#/b", last(page));
        // This URL's text starts with the bundle prefix, but "../" climbs out of the bundle, and
        // the test expects it to open in the external WebView.
        client.shouldOverrideUrlLoading(page, bundle + "../x.html");
        WebView ext = find(R.id.externalpagewebview);
        assertEquals(bundle + "../x.html", last(ext));
        // Both file-URL access settings must be off in the external WebView.
        assertFalse(ext.getSettings().getAllowFileAccessFromFileURLs() || ext.getSettings().getAllowUniversalAccessFromFileURLs());
        find(R.id.externalclosebtn).performClick();
        // Closing loads about:blank into the external WebView and puts the page back as the
        // content.
        assertEquals("about:blank", last(ext));
        assertSame(page, content());

        client.shouldOverrideUrlLoading(page, "https://example.com/a");
        ext = find(R.id.externalpagewebview);
        assertEquals("https://example.com/a", last(ext));
        find(R.id.externalclosebtn).performClick();
        assertSame(page, content());

        call("openUrlInSafari", "https://example.com/b");
        Intent view = shadowOf(main).getNextStartedActivity();
        // openUrlInSafari must start an ACTION_VIEW intent with the given URL as its data.
        assertEquals(Intent.ACTION_VIEW + " https://example.com/b", view.getAction() + " " + view.getDataString());
    }

    @Test
    public void pageReturnsToTheScreenAfterAnotherParentOrRecreation() {
        WebView page = webView();
        ((ViewGroup) page.getParent()).removeView(page);
        // Moves the page into an unattached FrameLayout; a pause and resume must bring it back as
        // the content view.
        new FrameLayout(main).addView(page);
        AppHarness.main.pause().resume();
        assertSame(page, content());
        // Recreated (a rotation) while loading: the new screen holds the page and its own loading; the bus lets the old go.
        LoadingDialog.addLoading(main);
        MainActivity next = AppHarness.main.recreate().get();
        assertSame(page, ((ViewGroup) next.findViewById(android.R.id.content)).getChildAt(0));
        // The loading dialog added on the new activity must wrap that activity as its base
        // context.
        assertSame(next, ((ContextWrapper) LoadingDialog.addLoading(next).getContext()).getBaseContext());
        LoadingDialog.removeLoading();
        // The old activity must no longer be registered with EventBus after recreation.
        assertFalse(EventBus.getDefault().isRegistered(main));
    }

    @Test
    public void firstBackShowsExitToastForTwoSeconds() {
        // The first Back is consumed: it returns true, shows the exit toast and sets isExit
        // without finishing.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(main.getString(R.string.exit_program), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isExit);
        assertFalse(main.isFinishing());
        // Idling for 2.1 seconds passes the two-second window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // The window has closed: a next Back would be a first one again.
        assertFalse(main.isExit);
    }

    /**
     * Acts as an opening keyboard by shrinking the display height to visibleHeight, then
     * dispatches a global layout so the listener measures again, and idles 100 ms.
     */
    private void keyboard(int visibleHeight) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(visibleHeight);
        main.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        idleUntil(() -> false, 100);
    }

    @Test
    public void keyboardHeightReachesPageAndResizesWhenAsked() {
        call("vueMounted", "");
        int full = main.getWindow().getDecorView().getHeight();
        ViewGroup.LayoutParams params = webView().getLayoutParams();
        // The keyboard height is the full height minus the visible height, so full - 300 gives
        // '300'.
        keyboard(full - 300);
        assertEquals("javascript:window.ocBridge_updateKeyboardHeight('300')", awaitUrl("updateKeyboardHeight", 2000));
        assertEquals(1, urls("setKeyboardExist('1')").size());
        // Without the resize option, the WebView's height stays MATCH_PARENT.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
        keyboard(full);
        assertEquals(1, urls("updateKeyboardHeight('0')").size());

        // With the option on, the height follows the visible height (full - 300); once it is off,
        // a different height (full - 301) triggers a new measurement and MATCH_PARENT comes back.
        call("setWebviewHeightChangeByKeyboard", "true");
        keyboard(full - 300);
        assertEquals(full - 300, params.height);
        call("setWebviewHeightChangeByKeyboard", "false");
        keyboard(full - 301);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
        keyboard(full);
    }

    @Test
    public void horizontalSwipesReachPage() {
        // Only the first two gestures are horizontal swipes (400 px left, then right). The third
        // moves 150 px left but 400 px down, so it must produce no response.
        swipe(500, 100, 300);
        swipe(100, 500, 300);
        swipe(300, 150, 700);
        awaitUrl("swipeGestureResponse", 2000);
        assertEquals("[javascript:window.ocBridge_swipeGestureResponse('left'), javascript:window.ocBridge_swipeGestureResponse('right')]",
                urls("swipeGestureResponse").toString());
    }

    /**
     * Sends four events 10 ms apart: DOWN, two MOVEs, then UP, placed evenly from (x0, 300) to
     * (x1, y1). For 500 to 100, x goes 500, about 366.7, about 233.3, then 100.
     */
    private void swipe(float x0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            webView().dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, x0 + (x1 - x0) * i / 3, 300 + (y1 - 300) * i / 3, 0));
        }
    }

    @Test
    public void fullScreenVideoTakesScreenAndGivesItBack() {
        WebView page = webView();
        View video = new View(main);
        // Showing a custom view with a no-op callback must replace the page as content and set
        // FLAG_FULLSCREEN.
        shadowOf(page).getWebChromeClient().onShowCustomView(video, () -> { });
        assertSame(video, content());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Back in the foreground, the page is asked to leave full screen.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        awaitUrl("ocBridge_exitFullScreen()", 2000);
        shadowOf(page).getWebChromeClient().onHideCustomView();
        assertSame(page, content());
        // Hiding the custom view must clear FLAG_FULLSCREEN and restore the page.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void draftEventsReachPage() throws Exception {
        // The event is posted from a separate thread, which is joined before waiting; the page
        // must still receive its call.
        Thread poster = new Thread(() -> EventBus.getDefault().post(new AnyEventBus("RD_draft_change")));
        poster.start();
        poster.join();
        awaitUrl("javascript:window.ocBridge_setRdDraftChange()", 2000);
        clearUrls();
        // A successful draft upload reported by the page triggers the same setRdDraftChange call.
        call("rdDraftUploadSuccess", "12");
        awaitUrl("javascript:window.ocBridge_setRdDraftChange()", 2000);
    }

    @Test
    public void everyBindingInflatesItsLayoutAndLoadingDialogAnimates() throws Exception {
        // Lists the binding sources relative to the working directory and expects exactly 7 of
        // them, each named after its class.
        File dir = new File("src/main/java/com/lorvefen/tmeme/databinding");
        String[] names = dir.list();
        assertEquals(7, names.length);
        for (String name : names) {
            Class<?> c = Class.forName("com.lorvefen.tmeme.databinding." + name.replace(".java", ""));
            Object binding = c.getMethod("inflate", android.view.LayoutInflater.class).invoke(null, main.getLayoutInflater());
            View root = (View) c.getMethod("getRoot").invoke(binding);
            // Every public field is read as a View and checked against its id and against the
            // root's view with that id.
            for (Field f : c.getFields()) {
                View v = (View) f.get(binding);
                // The field is the view whose id it is named after (snake_case ids in camelCase).
                String id = main.getResources().getResourceEntryName(v.getId());
                // The regex turns a snake_case id into camelCase, so "search_button" must match a
                // field named "searchButton".
                assertEquals(name, f.getName(), java.util.regex.Pattern.compile("_(.)").matcher(id).replaceAll(m -> m.group(1).toUpperCase()));
                assertSame(name, v, root.findViewById(v.getId()));
            }
        }

        LoadingDialog.addLoading(main);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The iv_ing background must animate with more than one frame while showing; after
        // removeLoading, the dialog is hidden and the animation stopped.
        AnimationDrawable anim = (AnimationDrawable) ShadowDialog.getLatestDialog().findViewById(R.id.iv_ing).getBackground();
        assertTrue(anim.getNumberOfFrames() > 1 && anim.isRunning());
        LoadingDialog.removeLoading();
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || anim.isRunning());
    }
}

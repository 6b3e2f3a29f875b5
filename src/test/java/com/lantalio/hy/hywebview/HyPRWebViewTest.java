/*
 * Robolectric tests that drive HyPRWebView through its inner WebView's shadow. Helpers fire the
 * WebViewClient and WebChromeClient callbacks directly, step the paused main looper, and record
 * calls into the shared calls list through dynamic proxies. Each test starts with a fresh activity
 * holding a fresh HyPRWebView. tearDown resets the static release flag, the debug setting and the
 * global plugin registry, because those outlive a test and would otherwise carry into the next
 * one.
 */
package com.lantalio.hy.hywebview;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.framework.utils.BitmapHelper;
import com.lantalio.hy.Project;
import com.lantalio.hy.R;
import com.lantalio.hy.context.WebViewStateListener;
import com.lantalio.hy.debug.DebugSettingHelper;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.log.CrashAppend;
import com.lantalio.hy.plugin.PluginManager;
import com.lantalio.hy.plugin.debug.DebugPlugin;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class HyPRWebViewTest {

    /**
     * Two distinct web URLs; DefaultFilter lets their scheme load in place.
     */
    private static final String A = "https://a.test/", B = "https://b.test/";
    /**
     * Ordered log shared by the recorder proxies and some lambdas; tests compare it against
     * expected call sequences.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Arguments of the last call a recorder saw.
     */
    private Object[] lastArgs;
    private Activity activity;
    private HyPRWebView web;
    private WebView webView;

    @Before
    public void setUp() {
        // The activity is taken through setup so the view can attach and lay out.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        show();
    }

    @After
    public void tearDown() throws Exception {
        // These flags are static, and a plugin registered here would stay in PluginManager's
        // static map, so a test that changed either must not leak into the next.
        GlobalEnv.getInstance().setRelease(true);
        DebugSettingHelper.setDebugOpen(false);
        ((Map<?, ?>) field(PluginManager.class, "plugins").get(null)).remove(DebugPlugin.class.getName());
    }

    private void show() {
        // A new view on each call; tests that change the build flags call show() again so the view
        // is built under them.
        web = new HyPRWebView(activity);
        activity.setContentView(web);
        // Kept so tests can fire the inner clients and read the shadow directly.
        webView = (WebView) web.getHyIWebView().getWebView();
    }

    private ShadowWebView shadow() {
        return shadowOf(webView);
    }

    private WebViewClient client() {
        return shadow().getWebViewClient();
    }

    private boolean prompt(String message, String mark) {
        // mark is the prompt's default value, and "hy_bridge" routes the message to the bridge;
        // the result's receiver does nothing.
        return shadow().getWebChromeClient().onJsPrompt(webView, A, message, mark, new JsPromptResult(result -> { }));
    }

    private void page(String url, boolean fails) {
        // Mirrors the WebView's order: start, an optional error, then finish, which is where the
        // cover and error views react.
        client().onPageStarted(webView, url, null);
        if (fails) {
            client().onReceivedError(webView, -2, "offline", url);
        }
        client().onPageFinished(webView, url);
    }

    private static void idle(long millis) {
        // Runs main-looper tasks that fall due within millis, which is how the 200 ms cover delay
        // is stepped.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int visibility(int id) {
        return web.findViewById(id).getVisibility();
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).forEach(item -> messages.add(item.msg));
        return messages;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // Opens private statics such as PluginManager.plugins and CrashAppend.instance.
        field.setAccessible(true);
        return field;
    }

    /** A proxy that records each call as tag + method name, then passes it on to target. */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type, String tag, Object target) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Answers equals by identity so that List.remove finds the proxy. Without this, equals
            // would be recorded and, with no target, would return null where a boolean is needed.
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            }
            calls.add(tag + method.getName());
            lastArgs = args;
            // With no target every call returns null, which suits only void methods such as the
            // listener callbacks.
            return target == null ? null : method.invoke(target, args);
        });
    }

    @Test
    public void loadsReachTheWebViewUntilDestroyed() {
        web.loadUrl(A);
        assertEquals(A, shadow().getLastLoadedUrl());
        web.loadDataWithBaseURL(B, "<p>hi</p>", "text/html", "utf-8", null);
        assertEquals("<p>hi</p>", shadow().getLastLoadDataWithBaseURL().data);
        // Wrapped after the first two loads, so calls and lastArgs cover only the post and the
        // calls after it.
        web.hyIWebView = recorder(HyIWebViewV3.class, "", web.hyIWebView);
        byte[] body = {1, 2};
        web.postUrl(B, body);
        // postUrl reaches the wrapped view with the same URL and the same array.
        assertArrayEquals(new Object[]{B, body}, lastArgs);

        // After destroy, loads and posts stop at HyPRWebView: calls gains only onDestory, the last
        // loaded URL stays A, and getTitle answers an empty string.
        web.onDestory();
        web.loadUrl(B);
        web.postUrl(B, body);
        assertEquals(Arrays.asList("postUrl", "onDestory"), calls);
        assertEquals(A, shadow().getLastLoadedUrl());
        assertTrue(shadow().wasDestroyCalled());
        assertEquals("", web.getTitle());
    }

    @Test
    public void dispatcherRethrowsWhatTheWebViewThrows() {
        // The proxy forwards to a plain Object, so Method.invoke throws IllegalArgumentException;
        // loadUrl must surface that same type.
        web.hyIWebView = recorder(HyIWebViewV3.class, "", new Object());
        assertThrows(IllegalArgumentException.class, () -> web.loadUrl("javascript:x()"));
    }

    @Test
    public void navigates() {
        // Two history entries, so the view can go back to A and forward again to B.
        shadow().pushEntryToHistory(A);
        shadow().pushEntryToHistory(B);
        assertTrue(web.canGoBack());
        web.goBack();
        assertEquals(A, web.getUrl());
        assertTrue(web.canGoForward());
        web.goForward();
        web.reload();
        web.clearViewState();
        assertEquals(B, web.getOriginalUrl());
        assertEquals(B, web.getTitle());
        assertEquals(1, shadow().getReloadInvocations());
        assertTrue(shadow().wasClearViewCalled());
    }

    @Test
    public void appliesSettings() {
        WebSettings settings = webView.getSettings();
        // The container's "Hy" token is appended with a space when the view is built.
        assertTrue(settings.getUserAgentString().endsWith(" Hy"));
        assertTrue(settings.getJavaScriptEnabled());
        web.setUserAgent("App");
        // appendUserAgent adds after a space, so "App" becomes "App Extra".
        web.appendUserAgent("Extra");
        web.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        web.setHyBackgroundColor(Color.RED);
        web.getHyIWebViewV1().setBuiltInZoomControls(true);
        assertEquals("App Extra", settings.getUserAgentString());
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, settings.getMixedContentMode());
        assertEquals(Color.RED, shadow().getBackgroundColor());
        assertTrue(settings.getBuiltInZoomControls());
    }

    @Test
    public void pageEventsReachListenersInOrder() {
        // The tags "1:" and "2:" show which listener heard each event.
        WebViewStateListener first = recorder(WebViewStateListener.class, "1:", null);
        web.addWebViewStateListener(first);
        web.addWebViewStateListener(recorder(WebViewStateListener.class, "2:", null));
        page(A, true);
        shadow().getWebChromeClient().onReceivedTitle(webView, "T");
        // After removal only the second listener hears the prompt; a prompt with no mark still
        // reaches the listeners.
        web.removeWebViewStateListener(first);
        prompt("hi", null);
        assertEquals(Arrays.asList("1:onPageStarted", "2:onPageStarted", "1:onReceivedError", "2:onReceivedError",
                "1:onPageStopped", "2:onPageStopped", "1:onReceivedTitle", "2:onReceivedTitle", "2:onJsPrompt"), calls);
    }

    @Test
    public void pageStopHidesTheCoverAfter200ms() {
        web.setLoadingListener(recorder(ILoadingListener.class, "", null));
        // The cover stays for 199 ms after the page stops, is gone at 200 ms, and onEnd is called
        // once.
        page(A, false);
        idle(199);
        assertEquals(View.VISIBLE, visibility(R.id.pub_hy_llLoading));
        idle(1);
        assertEquals(View.GONE, visibility(R.id.pub_hy_llLoading));
        assertEquals(Arrays.asList("onEnd"), calls);
    }

    @Test
    public void errorShowsFailedViewAndRetryReloadsOnlyOnline() {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // A loads first, so B's failure is not a failure of the first page, and history is kept.
        page(A, false);
        page(B, true);
        idle(200);
        // Offline: retry keeps the failed view shown and does not reload.
        shadowOf(manager).setActiveNetworkInfo(null);
        web.findViewById(R.id.pub_hy_btn_retry).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.pub_hy_ll_network_failed));
        // Back online: retry hides the failed view, shows the cover and reloads once.
        shadowOf(manager).setActiveNetworkInfo(online);
        web.findViewById(R.id.pub_hy_btn_retry).performClick();
        assertEquals(View.GONE, visibility(R.id.pub_hy_ll_network_failed));
        assertEquals(View.VISIBLE, visibility(R.id.pub_hy_llLoading));
        assertEquals(1, shadow().getReloadInvocations());
        assertFalse(shadow().wasClearHistoryCalled());
    }

    @Test
    public void failedBasePageIsLoadedAgainAndItsHistoryCleared() {
        // When the first page fails, its history is cleared, and a later retry does not call
        // reload.
        page(A, true);
        assertTrue(shadow().wasClearHistoryCalled());
        web.loadUrl("javascript:x()");
        web.findViewById(R.id.pub_hy_btn_retry).performClick();
        assertEquals("javascript:x()", web.getUrl());
        assertEquals(0, shadow().getReloadInvocations());
    }

    @Test
    public void hideCustomViewEndsOnEveryPageStop() {
        web.setLoadingListener(recorder(ILoadingListener.class, "", null));
        // After hideCustomView, both a failing and a succeeding page stop end with the cover and
        // the failed view hidden, and onEnd is called each time.
        web.hideCustomView();
        page(A, true);
        page(A, false);
        idle(200);
        assertEquals(View.GONE, visibility(R.id.pub_hy_llLoading));
        assertEquals(View.GONE, visibility(R.id.pub_hy_ll_network_failed));
        assertEquals(Arrays.asList("onEnd", "onEnd"), calls);
    }

    @Test
    public void requestHideLoadingKeepsTheCoverUntilAnError() {
        // With the request flag set, the cover outlives a successful stop, and only an error
        // removes it.
        web.setIsRequestHideLoading(true);
        page(A, false);
        idle(200);
        assertEquals(View.VISIBLE, visibility(R.id.pub_hy_llLoading));
        page(A, true);
        idle(200);
        assertEquals(View.GONE, visibility(R.id.pub_hy_llLoading));
    }

    @Test
    public void keepsDataStateIntentsInterfacesAndClients() {
        HyIWebViewV3 hy = web.getHyIWebViewV3();
        hy.setData("k", "v");
        assertEquals("v", hy.getData("k"));
        hy.remove("k");
        assertTrue(hy.getData().isEmpty());
        // An intent with no data is refused; one with a URI loads that URI.
        assertFalse(web.onNewIntent(new Intent()));
        assertTrue(web.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(A))));
        assertEquals(A, shadow().getLastLoadedUrl());

        shadow().pushEntryToHistory(A);
        Bundle state = new Bundle();
        hy.saveState(state);
        Object api = new Object();
        WebViewClient mine = new WebViewClient();
        // The saved state goes into a fresh view, and restoring it brings back URL A.
        show();
        web.getHyIWebView().restoreState(state);
        web.getHyIWebView().addJavascriptInterface(api, "native", web);
        web.getHyIWebView().setHyWebViewClient(mine);
        assertEquals(A, web.getUrl());
        assertSame(api, shadow().getJavascriptInterface("native"));
        // setHyWebViewClient replaces HyWebView's client outright.
        assertSame(mine, client());
    }

    @Test
    public void pullDownReloadsOnlyWhenEnabled() {
        HyWebView hy = (HyWebView) web.getHyIWebView();
        // Before setPullRefreshEnable a pull causes no reload; after it, one pull reloads once and
        // a finished page ends the refresh.
        pull(hy);
        web.setPullRefreshEnable(true);
        pull(hy);
        assertEquals(1, shadow().getReloadInvocations());
        page(A, false);
        assertFalse(hy.isRefreshing());
    }

    private static void pull(HyWebView hy) {
        // Lets layout run so the view has a size before the drag.
        idle(100);
        boolean dragging = false;
        // A press at the top, moves down to 600 px and a release. Each event goes to
        // onInterceptTouchEvent before onTouchEvent, as a parent would pass it.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 20},
                {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            MotionEvent event = MotionEvent.obtain(0, 0, step[0], 50, step[1], 0);
            dragging = dragging || hy.onInterceptTouchEvent(event);
            hy.onTouchEvent(event);
        }
    }

    @Test
    public void filtersDecideWhichLinksLoad() {
        // tel: is not a web scheme, so DefaultFilter takes it and starts ACTION_VIEW with the same
        // URI.
        assertTrue(client().shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:10086", started.getDataString());
        assertFalse(client().shouldOverrideUrlLoading(webView, A));

        // Records each URL it is asked about (add returns true) and takes only URLs that contain
        // "ads".
        IFilter ads = (view, url) -> calls.add(url) && url.contains("ads");
        web.addFilter(ads);
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://ads.test/"));
        web.removeFilter(ads);
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://ads.test/"));
        // Only one URL was recorded: the filter was asked neither for A before being added nor
        // after removal. No activity was started for the https links.
        assertEquals(Arrays.asList("https://ads.test/"), calls);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void projectAndCrashLogKnowTheViewUntilDestroyed() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Drops the CrashAppend singleton so the next instance() captures the test handler below
        // as its previous handler.
        field(CrashAppend.class, "instance").set(null, null);
        List<Throwable> handed = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
        Project project = new Project();
        web.setProject(project);
        List<?> views = (List<?>) field(Project.class, "hyPRWebViews").get(project);
        assertEquals(Arrays.asList(web), views);
        web.loadUrl(A);
        // A javascript: load does not replace the recorded page URL, so the first crash logs A.
        web.loadUrl("javascript:x()");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new Error());
        web.onDestory();
        // After destroy the URL is cleared, so the second crash logs null; both crashes still
        // reach the previous handler.
        CrashAppend.instance().uncaughtException(Thread.currentThread(), new Error());
        // Restores the process-wide handler for later tests.
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(2, handed.size());
        assertEquals(Arrays.asList("crash on page " + A, "crash on page null"), logs("CrashAppend"));
        assertTrue(views.isEmpty());
    }

    @Test
    public void pageCallsReachPluginsAndAnswersComeBack() {
        web.setProject(new Project());
        web.setInitData("hello");
        // The bridge script is injected when the page finishes.
        page(A, false);
        assertTrue(shadow().getLastEvaluatedJavascript().contains("window.HyBridge ="));
        // The reply carries callbackId 7 ahead of data, with the init data that the getInitData
        // plugin answered.
        assertTrue(prompt("{\"name\":\"getInitData\",\"data\":{},\"callbackId\":7}", "hy_bridge"));
        assertEquals("javascript:HyBridge._receive({\"callbackId\":7,\"data\":{\"initData\":\"hello\"}})",
                shadow().getLastLoadedUrl());
        // In the default release build no plugin takes log, so the bridge logs that and sends
        // nothing for callbackId 8.
        assertTrue(prompt("{\"name\":\"log\",\"data\":{\"msg\":\"m\"},\"callbackId\":8}", "hy_bridge"));
        assertEquals(Arrays.asList("no plugin takes log"), logs("Bridge"));
        assertFalse(shadow().getLastLoadedUrl().contains("8"));
        // Without the "hy_bridge" mark the prompt is left to the default handler, which returns
        // false.
        assertFalse(prompt("{\"name\":\"getInitData\"}", "page"));
    }

    @Test
    public void nativeSendsAndRequestsToThePage() {
        web.setProject(new Project());
        JSONObject data = new JSONObject();
        data.put("a", 1);
        web.sendTo(web, "evt", data);
        assertEquals("javascript:HyBridge._receive({\"name\":\"evt\",\"data\":{\"a\":1}})", shadow().getLastLoadedUrl());
        web.sendTo(web, "evt", data, "onEvt");
        assertEquals("javascript:onEvt({\"name\":\"evt\",\"data\":{\"a\":1}})", shadow().getLastLoadedUrl());
        // A fresh Project has a fresh Bridge, so this first request gets id "1".
        web.requestTo("ask", web, answer -> calls.add(answer.toJSONString()), data);
        assertEquals("javascript:HyBridge._receive({\"name\":\"ask\",\"data\":{\"a\":1},\"requestId\":\"1\"})",
                shadow().getLastLoadedUrl());
        // Id 2 was never issued and is ignored. Id 1 is answered once; its repeat finds nothing,
        // because the first answer removed it.
        prompt("{\"responseId\":\"2\",\"data\":{\"b\":0}}", "hy_bridge");
        prompt("{\"responseId\":\"1\",\"data\":{\"b\":2}}", "hy_bridge");
        prompt("{\"responseId\":\"1\",\"data\":{\"b\":3}}", "hy_bridge");
        assertEquals(Arrays.asList("{\"b\":2}"), calls);
    }

    @Test
    public void debugToolsNeedADebugBuildWithTheSettingOpen() {
        // Release with the setting open, then debug with it closed: neither turns the debug tools
        // on, so the view keeps 3 children and neither debug tag logs anything.
        for (boolean release : new boolean[]{true, false}) {
            GlobalEnv.getInstance().setRelease(release);
            DebugSettingHelper.setDebugOpen(release);
            show();
            web.setProject(new Project());
            assertEquals(3, web.getChildCount());
            client().shouldOverrideUrlLoading(webView, A);
            prompt("{\"name\":\"log\",\"data\":{\"msg\":\"m\"}}", "hy_bridge");
        }
        assertTrue(logs("DebugDefaultFilter").isEmpty());
        assertTrue(logs("DebugPlugin").isEmpty());
    }

    @Test
    public void debugBuildLogsAndShowsADraggableDebugLabel() {
        // Both conditions hold, so the logging filter and the log plugin are active.
        GlobalEnv.getInstance().setRelease(false);
        DebugSettingHelper.setDebugOpen(true);
        show();
        web.setProject(new Project());
        assertTrue(client().shouldOverrideUrlLoading(webView, "mailto:a@b.test"));
        assertEquals(Arrays.asList("mailto:a@b.test"), logs("DebugDefaultFilter"));
        prompt("{\"name\":\"log\",\"data\":{\"msg\":\"m\"}}", "hy_bridge");
        assertEquals(Arrays.asList("m"), logs("DebugPlugin"));

        // The Debug label is added as the fourth child.
        TextView label = (TextView) web.getChildAt(3);
        assertEquals("Debug", label.getText().toString());
        assertEquals(activity.getColor(R.color.pub_hy_tool_green), ((ColorDrawable) label.getBackground()).getColor());
        idle(100);
        // The label is 60 dp wide; its left edge starts two sizes in from the right and its top
        // three sizes up from the bottom.
        int size = BitmapHelper.dip2px(60F);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
        assertEquals(size, label.getWidth());
        assertEquals(web.getWidth() - 2 * size, params.leftMargin);
        assertEquals(web.getHeight() - 3 * size, params.topMargin);

        int[] at = new int[2];
        // Shifting the view by one label size makes its screen position differ from its own
        // coordinates during the drag.
        web.setTranslationX(size);
        web.getLocationOnScreen(at);
        // x and y are the view's centre on screen; dx moves right by half the width less one label
        // size.
        int x = at[0] + web.getWidth() / 2, y = at[1] + web.getHeight() / 2, dx = web.getWidth() / 2 - size;
        touch(label, MotionEvent.ACTION_DOWN, x, y);
        touch(label, MotionEvent.ACTION_MOVE, x + dx, y + 40);
        touch(label, MotionEvent.ACTION_UP, x + dx, y + 40);
        // The label follows the finger: its left margin is the touch point relative to the view,
        // width/2 + dx, less half the label.
        assertEquals(web.getWidth() / 2 + dx - size / 2, params.leftMargin);
        idle(100);
        // A drag does not open the debug page.
        assertNull(activity.getFragmentManager().findFragmentById(android.R.id.content));

        web.loadUrl(A);
        // A tap without movement opens a fragment over the content whose text starts with the URL
        // and title lines, both A here.
        touch(label, MotionEvent.ACTION_DOWN, x, y);
        touch(label, MotionEvent.ACTION_UP, x, y);
        idle(100);
        View page = activity.getFragmentManager().findFragmentById(android.R.id.content).getView();
        assertTrue(((TextView) page).getText().toString().startsWith(A + "\n" + A + "\n"));
    }

    private static void touch(View view, int action, int x, int y) {
        // Down time and event time are 0; only the action and the position are used here.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }
}

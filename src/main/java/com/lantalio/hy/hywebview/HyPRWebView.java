/*
 * A FrameLayout that hosts a pull-to-refresh web view together with a loading overlay, a
 * network-failure overlay with a retry button and, in debug setups, a draggable Debug button. The
 * constructors run init, which wires the overlays and a default state listener, appends the
 * project user agent, reads the bridge script from assets, enables JavaScript and installs an
 * Intercepter with a default filter. setProject later registers the view with a Project and hands
 * the bridge and script to the web view; until then the bridge is null and requestTo/sendTo do
 * nothing. Loads, navigation and settings are forwarded to hyIWebView, and the calls that check
 * isDestroy become no-ops after onDestory. The inner DefaultWebViewStateListener drives the
 * overlays from page start, stop and error events and records load times.
 */
package com.lantalio.hy.hywebview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lantalio.asm.dispatcher.QASMDispatcher;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.framework.utils.BitmapHelper;
import com.lantalio.framework.view.listener.QOnClickListener;
import com.lantalio.hy.DefaultFilter;
import com.lantalio.hy.Project;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.R;
import com.lantalio.hy.bridge.IBridge;
import com.lantalio.hy.context.HyIBaseContext;
import com.lantalio.hy.context.WebViewStateListener;
import com.lantalio.hy.debug.DebugDefaultFilter;
import com.lantalio.hy.debug.DebugSettingHelper;
import com.lantalio.hy.debug.fragment.DebugFragment;
import com.lantalio.hy.debug.fragment.util.DebugFragmentUtil;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.filter.Intercepter;
import com.lantalio.hy.log.CrashAppend;
import com.lantalio.hy.plugin.INativeResponse;
import com.lantalio.hy.plugin.PluginManager;
import com.lantalio.hy.plugin.debug.DebugPlugin;
import com.lantalio.hy.plugin.scheme.QunarJsPlugin;
import com.lantalio.hy.util.HyWebSynCookieUtil;
import com.lantalio.hy.util.LogTool;
import com.lantalio.hy.util.NetworkUtil;
import com.lantalio.hy.util.StatisticsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * hybrid webview 的入口类
 * 
 */
public class HyPRWebView extends FrameLayout implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener {

	// webview view
	private HyWebView hyPRView;
	/**
	 * Loading overlay: it consumes every touch, is shown again by a retry and is hidden by
	 * hideLoading or hideCustomView.
	 */
	private RelativeLayout netLoadingView;
	/**
	 * Failure overlay: shown by onReceivedError while enableCustomViewFlag is true, hidden on
	 * retry or by hideCustomView.
	 */
	private View netFailedView;
	private Button retryBtn;
	/**
	 * The same object as hyPRView seen through the widest interface; every delegating method and
	 * the V1 to V3 getters use it.
	 */
	protected HyIWebViewV3 hyIWebView = null;
	/**
	 * Asset path of the bridge script, read once in init; File.separator is "/" on Android, which
	 * is what AssetManager paths use.
	 */
	protected final String BRIDGE_JS_PATH = "hybrid" + File.separator
			+ "android-bridge@3e3991f53091b7fbe6f368d8f5d8fba0.js";

	private Project project;// 当前webView属于哪个项目工程
	private String initData;// 初始数据

	private HyIBaseContext hyIBaseContext;// 与NA交互的对象，包含了interface目的是区分不同的webview中调用递interface时的web参数
	/**
	 * Holds the bridge script text, passed as a String to setBridge in setProject.
	 */
	private StringBuilder bridgeJs = null;
	/**
	 * Cleared only by hideCustomView; when false, errors no longer show the failure overlay and
	 * every page stop calls loadingListener.onEnd.
	 */
	private boolean enableCustomViewFlag = true;// 用于设置是否使用customview的标识
	private IBridge bridge = null;
	private ILoadingListener loadingListener = null;

	private TextView mTvFloat;
	/**
	 * Drag state for the Debug button: ACTION_DOWN records the raw screen point, and isClick turns
	 * false once a move passes the touch slop, so ACTION_UP then does not open the debug page.
	 */
	private float firstX = 0;
	private float firstY = 0;
	private boolean isClick = true;

	private Activity mActivity = null;

	private String url = null;
	private boolean isDestroy = false;

	/**
	 * When true, a page stop without an error leaves the loading overlay up; only an error makes
	 * onPageStopped hide it.
	 */
	private boolean isRequestHideLoading = false;//是否由请求hideLoading的孔目来控制hideLoading

	// the page's base url
	private String originUrl;

	// the failing url of the current load
	private String currFailingUrl;

	/**
	 * One Intercepter per view; filters are added to and removed from it, and it is set on the web
	 * view again after each change.
	 */
	private Intercepter intercepter;

	/**
	 * Every constructor ends in init, which casts the context to Activity, so a non-Activity
	 * context throws ClassCastException there.
	 */
	public HyPRWebView(Context context) {
		super(context);
		init(context);
	}

	public HyPRWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HyPRWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * The four-argument FrameLayout constructor exists only from API 21; the annotation only tells
	 * lint about that.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public HyPRWebView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	/**
	 * 获取Project对象
	 * @return
	 */
	public Project getProject() {
		return project;
	}

	/**
	 * 初始化工作
	 * @param ctx
	 */
	public void init(Context ctx) {
		// mActivity is later used for the touch slop lookup and to start the debug fragment.
		mActivity = (Activity) ctx;
		// Inflates into this FrameLayout itself, so the views found below are children of this
		// view.
		inflate(ctx, R.layout.pub_hy_webview_layout, this);
		hyPRView = findViewById(R.id.pub_hy_prview);
		// Refresh events reach onRefresh, but the gesture starts disabled until
		// setPullRefreshEnable(true).
		hyPRView.setOnRefreshListener(this);
		setPullRefreshEnable(false);
		hyIWebView = hyPRView;
		netLoadingView = findViewById(R.id.pub_hy_llLoading);
		netLoadingView.setAlpha(0.999999f);
		// Returning true consumes every touch, so taps on the loading overlay never reach the page
		// below.
		netLoadingView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		netFailedView = findViewById(R.id.pub_hy_ll_network_failed);

		// Touches that no child, such as the retry button, handles stop here instead of reaching
		// the web view.
		netFailedView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		retryBtn = findViewById(R.id.pub_hy_btn_retry);
		// The retry button's listener is a QOnClickListener built around this view, whose onClick
		// handles the retry.
		retryBtn.setOnClickListener(new QOnClickListener(this));
		// Registered before any load, so the overlays and timing statistics follow the very first
		// page.
		addWebViewStateListener(new DefaultWebViewStateListener());

		// 非release环境打开调试
		if (!ProjectManager.getInstance().isRelease()) {
			setDebugable(true);
		}
		hyIWebView.appendUserAgent(ProjectManager.getInstance().getUserAgent());
		bridgeJs = new StringBuilder();
		// On a read error getFromAssets logs and returns what it had, so the script can be empty.
		bridgeJs.append(getFromAssets(ctx, BRIDGE_JS_PATH));// 将相应的jsbridge注入html，注意：目录和文件名尽量不能更改
		hyIWebView.setJavaScriptEnabled(true);
		intercepter = new Intercepter();
		// addFilter both registers the filter and hands the Intercepter to the web view;
		// DefaultFilter is wrapped by DebugDefaultFilter only outside release builds with the
		// debug setting open.
		if (GlobalEnv.getInstance().isRelease() || !DebugSettingHelper.isDebugOpen())
		{
			addFilter(new DefaultFilter());
		}
		else
		{
			addFilter(new DebugDefaultFilter(new DefaultFilter()));
		}

		//加载通用插件
		PluginManager.addGlobalPlugin(QunarJsPlugin.class.getName());

		// The debug plugin and floating button are added only in non-release builds with the debug
		// setting open; any Throwable from them is swallowed so init still completes.
		if (!GlobalEnv.getInstance().isRelease() && DebugSettingHelper.isDebugOpen()){
			try{
				//加载debug火箭插件
				PluginManager.addGlobalPlugin(DebugPlugin.class.getName());
				addFloatingWindow();
			}catch (Throwable e){
			}
		}
	}

	/**
	 * Adds a 60dp square, half-transparent Debug label at a 60dp offset, moves it toward the
	 * bottom-right after the first layout, lets the user drag it and opens DebugFragment on a tap.
	 */
	private void addFloatingWindow() {
		mTvFloat = new TextView(getContext());
		mTvFloat.setText("Debug");
		mTvFloat.setGravity(Gravity.CENTER);
		mTvFloat.setTextColor(Color.WHITE);
		mTvFloat.setAlpha(0.5f);
		mTvFloat.setBackgroundColor(getResources().getColor(R.color.pub_hy_tool_green));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				BitmapHelper.dip2px(60F), BitmapHelper.dip2px(60F));
		params.leftMargin = BitmapHelper.dip2px(60F);
		params.topMargin = BitmapHelper.dip2px(60F);
		addView(mTvFloat, params);
		mTvFloat.setClickable(true);

		// removeOnGlobalLayoutListener needs API 16, so on older devices the button keeps its
		// initial 60dp margins.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
						@Override
						public void onGlobalLayout() {
							FrameLayout.LayoutParams mparams = (LayoutParams) mTvFloat
									.getLayoutParams();
							// Runs once: in a 1080x1920 container with a 180px button, left = 1080
							// - 360 = 720 and top = 1920 - 540 = 1380; the listener then removes
							// itself, so later layouts keep a dragged position.
							mparams.leftMargin = getWidth()
									- mTvFloat.getWidth() * 2;
							mparams.topMargin = getHeight()
									- mTvFloat.getWidth() * 3;
							updateViewLayout(mTvFloat, mparams);
							getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}

					});
		}

		mTvFloat.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					firstX = event.getRawX();
					firstY = event.getRawY();
					isClick = true;
					break;
				case MotionEvent.ACTION_MOVE:

					// Offsets from the ACTION_DOWN point, compared squared with the slop: with
					// slop 16, a move of (10,10) gives 200 < 256 and still counts as a tap, while
					// (12,12) gives 288 and starts a drag.
					float endX = event.getRawX() - firstX;
					float endY = event.getRawY() - firstY;

					ViewConfiguration vc = ViewConfiguration
							.get(mActivity);
					int min = vc.getScaledTouchSlop();

					// 超过滑动阈值才拖动悬浮窗
					if (endX * endX + endY * endY > min * min) {
						int[] frameLocation = new int[2];
						getLocationOnScreen(frameLocation);
						// The button moves only while the finger stays more than half a button
						// inside this view's screen bounds, so the button cannot leave the
						// container.
						if (event.getRawX() > frameLocation[0] + mTvFloat.getMeasuredWidth()
								/ 2 && event.getRawY() > frameLocation[1] + mTvFloat.getMeasuredHeight()
								/ 2 && event.getRawX() < frameLocation[0] + getWidth() - mTvFloat.getMeasuredWidth()
								/ 2 && event.getRawY() < frameLocation[1] + getHeight()
								- mTvFloat.getMeasuredHeight() / 2) {
							FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTvFloat
									.getLayoutParams();
							// The margins put the button's centre under the finger; subtracting
							// the container's screen origin turns raw screen coordinates into
							// container coordinates.
							params.leftMargin = (int) (event.getRawX()
									- mTvFloat.getMeasuredWidth() / 2 - frameLocation[0]);
							params.topMargin = (int) (event.getRawY()
									- mTvFloat.getMeasuredHeight() / 2 - frameLocation[1]);
							updateViewLayout(mTvFloat, params);
							isClick = false;
						}
					}

					break;
				case MotionEvent.ACTION_UP:
					// A tap hands this view to DebugFragment through a static field before
					// starting the fragment.
					if (isClick) {
						DebugFragment.mCurrentWebView = HyPRWebView.this;
						DebugFragmentUtil.startFragemnt(mActivity,
								DebugFragment.class, new Bundle());
					}
					break;
				}

				// Returning false lets the event go on to the TextView's own touch handling.
				return false;
			}

		});
	}

	/**
	 * 设置当前webView所属哪个Project
	 * @param project
	 */
	public void setProject(Project project) {
		// Registers this view with the project (undone in onDestory) and gives the web view the
		// project's bridge and the bridge script; a null project throws at addHyPRWebView.
		this.project = project;
		this.project.addHyPRWebView(this);
		bridge = project.getBridge();
		hyIWebView.setBridge(bridge, bridgeJs.toString(), this);
	}

	public void setIBaseContext(HyIBaseContext hyIBaseContext) {
		this.hyIBaseContext = hyIBaseContext;
	}

	/**
	 * 获取页面标题
	 * @return
	 */
	public String getTitle() {
		// After onDestory this returns an empty string without touching the destroyed web view.
		String title = "";
		if (!isDestroy) {
			title = hyIWebView.getTitle();
		}
		return title;
	}

	public HyIBaseContext getIBaseContext() {
		return hyIBaseContext;
	}

	/**
	 * 获取初始化数据
	 * @return
	 */
	public String getInitData() {
		return initData;
	}

	/**
	 * 设置初始化数据
	 * @param initData
	 */
	public void setInitData(String initData) {
		this.initData = initData;
	}

	/**
	 * 设置Loading界面的监听器
	 * @param loadingListener
	 */
	public void setLoadingListener(ILoadingListener loadingListener) {
		this.loadingListener = loadingListener;
	}

	/**
	 * 设置UA
	 * @param userAgent
	 */
	public void setUserAgent(String userAgent) {
		hyIWebView.setUserAgent(userAgent);
	}

	/**
	 * 是否自己实现自有的loading，方便javascript页面加载完成或者请求结束掉时hideLoading
	 * @return
	 */
	public boolean isRequestHideLoading() {
		return isRequestHideLoading;
	}

	/**
	 * 是否自己实现自有的loading，方便javascript页面加载完成或者请求结束掉时hideLoading
	 * @param isRequestHideLoading
	 */
	public void setIsRequestHideLoading(boolean isRequestHideLoading) {
		this.isRequestHideLoading = isRequestHideLoading;
	}

	/**
	 * 设置混合模式
	 * @param mode
	 */
	public void setMixedContentMode(int mode){
		hyIWebView.setMixedContentMode(mode);
	}

	/**
	 * 网络加载、异常控件不显示
	 */
	public void hideCustomView() {
		enableCustomViewFlag = false;
		netLoadingView.setVisibility(View.GONE);
		netFailedView.setVisibility(View.GONE);
	}

	public void setHyBackgroundColor(int color){
		hyIWebView.setBackgoundColor(color);
		setBackgroundColor(color);
	}

	/**
	 * Reads the asset line by line and ends every line with "\n"; try-with-resources closes both
	 * readers. On any failure it logs and returns the text read so far, so callers get a possibly
	 * empty string, not an exception.
	 */
	protected String getFromAssets(Context context, String fileName) {

		StringBuilder result = new StringBuilder();

		try (InputStreamReader inputReader = new InputStreamReader(context
					.getResources().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader)) {
			String line = "";
			while ((line = bufReader.readLine()) != null) {
				result.append(line);
				result.append("\n");
			}
		} catch (Exception e) {
			LogTool.e("TEST", e.getMessage());
			return result.toString();
		}
		return result.toString();
	}

	/**
	 * Ignored after onDestory. A URL not starting with "javascript" is recorded for crash reports
	 * and for removal in onDestory, and cookies are synced first. Script URLs skip this, so the
	 * tracked page URL stays the current page. The load goes to
	 * QASMDispatcher.dispatchVirtualMethod with a descriptor naming HyIWebViewV3.loadUrl(String).
	 */
	public void loadUrl(String url) {
		if (isDestroy || hyIWebView == null) {
			return;
		}

		if (!url.startsWith("javascript")) {
			this.url = url;
			try {
				CrashAppend.instance().setUrl(url);
			}catch (Throwable e){
				LogTool.e("TEST", e.getMessage());
			}
			HyWebSynCookieUtil.synCookie();
		}

        QASMDispatcher.dispatchVirtualMethod(hyIWebView,url,
                "com.lantalio.hy.hywebview.HyIWebViewV3|loadUrl|[java.lang.String]|void|0");
	}

	/**
	 * All four getters return the same object; the narrower types only limit what callers see.
	 */
	public HyIWebView getHyIWebView() {
		return hyIWebView;
	}

	public HyIWebViewV1 getHyIWebViewV1() {
		return hyIWebView;
	}

	public HyIWebViewV2 getHyIWebViewV2() {
		return hyIWebView;
	}

	public HyIWebViewV3 getHyIWebViewV3() {
		return hyIWebView;
	}

	/**
	 * 获取webview
	 * @return
	 */
	@Deprecated
	public HyIWebView getHyWebView() {
		return hyIWebView;
	}

	/**
	 * 发送post请求
	 * @param url
	 * @param postData
	 */
	public void postUrl(String url, byte[] postData) {
		if (isDestroy || hyIWebView == null) {
			return;
		}

		// Same URL bookkeeping and cookie sync as loadUrl; the post is dispatched with a
		// descriptor naming HyIWebViewV3.postUrl(String, byte[]).
		if (!url.startsWith("javascript")) {
			this.url = url;
			try {
				CrashAppend.instance().setUrl(url);
			}catch (Throwable e){
				LogTool.e("TEST", e.getMessage());
			}
			HyWebSynCookieUtil.synCookie();
		}

        QASMDispatcher.dispatchVirtualMethod(hyIWebView,url,postData,
                "com.lantalio.hy.hywebview.HyIWebViewV3|postUrl|[java.lang.String, byte[]]|void|0");

	}

	/**
	 * Filters accumulate on the one Intercepter, which is set on the web view again after each
	 * change.
	 */
	public void addFilter(IFilter filter)
	{
		intercepter.addFilter(filter);
		hyIWebView.setIntercepter(intercepter);
	}

	public void removeFilter(IFilter filter)
	{
		intercepter.removeFilter(filter);
		hyIWebView.setIntercepter(intercepter);
	}

	/**
	 * Unlike loadUrl, this neither records the URL nor syncs cookies; it checks only isDestroy
	 * before dispatching.
	 */
	public void loadDataWithBaseURL(String baseUrl, String data,
			String mimeType, String encoding, String failUrl) {
		if (isDestroy) {
			return;
		}

        QASMDispatcher.dispatchVirtualMethod(hyIWebView,baseUrl,data,mimeType,encoding,failUrl,
                "com.lantalio.hy.hywebview.HyIWebViewV3|loadDataWithBaseURL|[java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String]|void|0");

	}


	public void setDebugable(boolean isdebug) {
		hyIWebView.setDebugable(isdebug);
	}
	
	public void reload() {
		if (!isDestroy) {
			hyIWebView.reload();
		}
	}

	public boolean canGoBack() {
		boolean result = false;
		if (!isDestroy) {
			result = hyIWebView.canGoBack();
		}
		return result;
	}

	public void goBack() {
		if (!isDestroy) {
			hyIWebView.goBack();
		}
	}

	public boolean canGoForward() {
		boolean result = false;
		if (!isDestroy) {
			result = hyIWebView.canGoForward();
		}
		return result;
	}

	public void goForward() {
		if (!isDestroy) {
			hyIWebView.goForward();
		}
	}

	/**
	 * Overrides View.setLayerType without calling super, so the layer type goes to the inner web
	 * view and this container keeps its own.
	 */
	@Override
	public void setLayerType(int layerType, Paint paint) {
		 hyIWebView.setLayerType(layerType, paint);
	}

	public void setCacheMode(int cacheMode) {
		hyIWebView.setCacheMode(cacheMode);
	}

	/**
	 * Runs once. isDestroy is set first, so the guarded calls are no-ops from then on. It then
	 * drops the crash-report URL, leaves the project, detaches all children and destroys the web
	 * view.
	 */
	public void onDestory() {
		if (!isDestroy)
		{
			isDestroy = true;
			try
			{
				CrashAppend.instance().removeUrl(url);
			}
			catch (Throwable e)
			{
				LogTool.e("TEST", e.getMessage());
			}

			// 将该webview从所属的项目中移除
			if (project != null) {
				project.removeHyPRWebView(this);
			}

			removeAllViews();
			hyIWebView.onDestory();
		}
	}

	public boolean onNewIntent(Intent intent) {
		return hyIWebView.onNewIntent(intent);
	}

	public void clearViewState() {
		 hyIWebView.clearViewStatus();
	}

	public void addWebViewStateListener(WebViewStateListener webViewStateListener) {
		hyIWebView.addWebViewStateListener(webViewStateListener);
	}
	
	public void removeWebViewStateListener(WebViewStateListener webViewStateListener) {
		hyIWebView.removeWebViewStateListener(webViewStateListener);
	}
	
	public void appendUserAgent(String fakeUserAgent) {
		hyIWebView.appendUserAgent(fakeUserAgent);
	}

	public String getUrl() {
		return hyIWebView.getUrl();
	}

	public String getOriginalUrl() {
		return hyIWebView.getOriginalUrl();
	}

	/**
	 * Bridge calls are dropped silently while no project has supplied a bridge.
	 */
	public void requestTo(String name, HyPRWebView webView, INativeResponse response, JSONObject data) {
		if (this.bridge != null) {
			this.bridge.requestTo(name, webView, response, data);
		}
	}

	/**
	 * Same null-bridge rule as requestTo; the target webView may be a view other than this one.
	 */
	public void sendTo(HyPRWebView webView, String name, JSONObject data) {
		if (this.bridge != null) {
			this.bridge.sendTo(webView, name, data);
		}
	}

	public void sendTo(HyPRWebView webView, String name, JSONObject data, String javascriptCode) {
		if (this.bridge != null) {
			this.bridge.sendTo(webView, name, data, javascriptCode);
		}
	}

	/**
	 * 网络异常页面的重试按钮点击处理
	 * @param view
	 */
	@Override
	public void onClick(View view) {
        // The click is first passed to QASMDispatcher with a descriptor naming
        // OnClickListener.onClick, then the retry handling below runs.
        QASMDispatcher.dispatchVirtualMethod(this,view,
                "android.view.View$OnClickListener|onClick|[android.view.View]|void|1");
		if (view == retryBtn) {
			// Without a connection, a retry does nothing and the failure overlay stays.
			if (NetworkUtil.isConnected(view.getContext())) {
				netLoadingView.setVisibility(View.VISIBLE);
				netFailedView.setVisibility(View.GONE);
				// If no page has stopped yet (originUrl empty) or the first page itself failed
				// (equal ignoring case), the current URL is loaded again; otherwise reload() runs.
				// This calls the web view directly, so HyPRWebView.loadUrl's cookie sync and URL
				// tracking are skipped.
				if (TextUtils.isEmpty(originUrl)
						|| originUrl.equalsIgnoreCase(currFailingUrl)) {
					hyIWebView.loadUrl(hyIWebView.getUrl());
				} else {
					hyIWebView.reload();
				}
			}
		}
	}

	public void setPullRefreshEnable(boolean flag) {
		// PULL_FROM_START enables the pull gesture from the start edge; DISABLED turns it off.
		hyPRView.setMode(flag ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.DISABLED);
	}

	@Override
	public void onRefresh(PullToRefreshBase pullToRefreshBase) {
		hyIWebView.reload();
	}

	/**
	 * Hides the loading overlay and notifies loadingListener 200 ms later, on a Handler tied to
	 * the calling thread's Looper; onPageStopped is the only caller.
	 */
	private void hideLoading() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				netLoadingView.setVisibility(View.GONE);
				if (loadingListener != null) {
					loadingListener.onEnd();	
				}
			}
		}, 200);
	}

	/**
	 * WebViewStateListener 默认实现
	 * 
	 *
	 */
	private class DefaultWebViewStateListener implements WebViewStateListener{
		/**
		 * Set at each page start; onPageStopped subtracts it to get the load time.
		 */
		private long startTime = 0;
		/**
		 * Reset at page start and set by onReceivedError; read only while isRequestHideLoading is
		 * true.
		 */
		private boolean isOnReceivedError = false;
		
		@Override
		public void onPageStarted(View webView, String url) {
			// Clears the last failure, so a retried page that stops cleanly no longer matches the
			// old failing URL.
			currFailingUrl = "";
			startTime = System.currentTimeMillis();
			isOnReceivedError = false;
		}
		
		@Override
		public void onPageStopped(View webView, String url) {
			// Elapsed ms since the latest start, e.g. a start at 1000 and a stop at 1800 give 800.
			long time = System.currentTimeMillis() - startTime;
			StatisticsUtil.openTimeStatistics(url, time);
			
			// The first stopped page's URL becomes originUrl and is never changed here again.
			if (TextUtils.isEmpty(originUrl)) {
				originUrl = url;
			}
			// When the origin page itself is the one that failed, the back/forward list is
			// cleared, so navigation cannot go back to earlier entries.
			if (!TextUtils.isEmpty(url)
					&& url.equalsIgnoreCase(originUrl)
					&& url.equalsIgnoreCase(currFailingUrl)) {
					hyIWebView.clearHistory();

			}
			
			// Acts only while the overlay is visible: with isRequestHideLoading only an error
			// hides it here, otherwise every stop does.
			if (netLoadingView.getVisibility() == View.VISIBLE) {
				if(isRequestHideLoading){
					if(isOnReceivedError){
						hideLoading();
					}
				}else{
					hideLoading();
				}
			}
			
			// 自定义的customview(整个页面的loading在造成之后必须要onEnd一下)
			if (!enableCustomViewFlag) {
				// With custom views off, loadingListener.onEnd runs on every stop, because the
				// built-in overlay logic no longer covers it.
				if (loadingListener != null) {
					loadingListener.onEnd();
				}
			}
		}
		
		@Override
		public void onJsPrompt(View webView, String url) {

		}

		@Override
		public void onReceivedTitle(View webView, String title) {
			
		}

		@Override
		public void onReceivedError(View webView, int errorCode, String description, String failingUrl) {
			// onPageStopped compares this URL with originUrl, and the retry in onClick uses it to
			// choose how to reload.
			currFailingUrl = failingUrl;
			isOnReceivedError = true;
			// 自定义customview的时候不走这里的逻辑
			if (enableCustomViewFlag) {
				netFailedView.setVisibility(View.VISIBLE);
			}
		}
	}
}

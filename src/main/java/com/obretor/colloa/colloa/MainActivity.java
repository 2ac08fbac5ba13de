/*
 * Hosts a WebView for a web office server whose address the user types into a settings dialog,
 * stored in shared preferences under URL_KEY and probed on a background thread before loading.
 * Page scripts reach the app through the appCommand JavaScript bridge, and the WebView and chrome
 * clients handle dialogs, file picking, downloads and external links. Shared fields such as
 * iLevelInForm, bIsSpecialBarBack, iErrflg and sTestConnect carry state between navigation
 * callbacks, button clicks and gestures to decide which toolbar and title buttons show. A Timer
 * polls the server's notification count using the login cookie, and results go to mHandler so UI
 * work runs on the main thread. onCreate must set the language suffix before viewLoadUrl runs,
 * because the start URL is built from it.
 */
package com.obretor.colloa.colloa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Serves as the gesture listener for the activity's detector and as the one click listener for
 * every bar button, with onClick dispatching by view id.
 */
@SuppressLint({ "SetJavaScriptEnabled", "NewApi","JavascriptInterface","HandlerLeak", "DefaultLocale" })
public class MainActivity extends Activity implements GestureDetector.OnGestureListener,View.OnClickListener{

	//Begin-------取得文件上传返回
	public ValueCallback<Uri> mUploadMessage;
	// Request code passed with each file chooser launch and matched in onActivityResult to deliver
	// the picked Uri.
	public final static int FILECHOOSER_RESULTCODE=1;
	public final static int MENU_WINDOW_POP_STATUS1 = 1;
	public final static int MENU_WINDOW_POP_STATUS2 = 2;
	public final static int MENU_WINDOW_POP_STATUS3 = 3;
	public final static int MENU_WINDOW_POP_STATUS4 = 4;
	public final static int MENU_WINDOW_POP_STATUS5 = 999;
	// Request code whose result onActivityResult accepts without acting on it.
	public final static int MENU_WINDOW_POP = 2;
	//End-------取得文件上传返回

	private static final int iMsg_New = 11;
	// Sent by onPause on the first move to the background; mHandler's case for it takes no action.
	private static final int iMsg_SetAppShortCut = 12;

	private Handler handler;
	// Badge over the home image, shown when the notification poll finds new items and hidden when
	// the home button is pressed.
	private RedPointView imgPoint_Home = null;
	//页面加载错误标识
	private boolean iErrflg = false;
	//记录应用是否转到后台
	private boolean bIsBackgroundFlg = false;
	// Set through the bridge's reloadAfterBack and consumed once by onPageFinished, which clears
	// it and reloads the page.
	private boolean bIsReloadAfterBack = false;
	// 定时查询通知数
	private Timer mTimer;
	// 通知（消息）
	NotificationCompat.Builder mBuilder;
	// Created in initService; showIntentActivityNotify posts through it.
	public NotificationManager mNotificationManager;
	// Every notification is posted with this same id, so a new one replaces the previous one
	// instead of stacking.
	int notifyId = 100;
	// with this field will be able to produce custom HTTPClient
	public HttpClient httpClientNotify;

	//WebView
	private WebView wvView;
	//Progress
	private ProgressBar pbLoading;
	//最后一次Loading失败的URL地址
	private String sCurUrlStr;
	//OA系统地址
	private String sServer;
	//OA系统测试地址
	private String sTestConnect;
	//键值定义
	private static String URL_KEY = "Url_KEY";
	//本地地址
	private SharedPreferences spStringOP;
	// Edits staged here take effect only after commit, which the settings dialog calls after
	// setURLInfo.
	private SharedPreferences.Editor edtOp;
	//Gesture
	GestureDetector detector;
	GestureDetector mGestureDetector;
    //按钮定义
	private LinearLayout imgBtn_back;
	private LinearLayout imgBtn_nav;
	private LinearLayout imgBtn_home;
	private LinearLayout imgBtn_set;
	private ImageButton  image_home;
	private LinearLayout imgBtn_refresh;
	private LinearLayout imgBtn_add;
	private LinearLayout imgBtn_titleback;
	private LinearLayout imgBtn_menu;
	private LinearLayout imgBtn_more;
	//Navigation Bar
	private LinearLayout linear_toolbar;
	private LinearLayout view_status;
	// Shows the current page's document.title, filled in onPageFinished.
	TextView txtTitle;
	//进入Form的URL标示
	private String sPageOfEnterForm1 = "workflow.aspx";
	// A URL containing either enter marker raises iLevelInForm in shouldOverrideUrlLoading, and
	// one containing sPageOfExitForm lowers it while it is above zero.
	private String sPageOfEnterForm2 = "workflowTask.aspx";
	//离开Form的URL地址
	private String sPageOfExitForm   = "Stop";
	//所有FORM页面标示
	private String sPageInForm1 = "Form.aspx";
	// URLs containing either in-form marker make isFrozenStatus true, which blocks swipe back, the
	// hardware back key and most bar buttons.
	private String sPageInForm2 = "/form";
	//所有文件页面标示
	private String sFileFlg = "file.aspx";
	//进入的Form层次
	private int    iLevelInForm = 0;
    //是否特殊处理标示
	private boolean bIsSpecialBarBack = false;

	//刚开始欢迎界面
	private ImageView imageWelcome;
	//Toast
	private Toast toastMsg;

    //Baidu Map
	public LocationClient mLocationClient = null;
    // Last result of the bridge's getGPSLocation, in the form "lat,lng".
    private String sLocation = "";
	// Prefill for the settings dialog when no address is stored, chosen from the device locale in
	// onCreate.
	private String sDefaultURL = "";
	// 独立下载
	private DownloadManager downloadManager;
	// sound模块
	private Intent soundIntent;
	// Service模块
	public int iNotifyResult = -1;

	// Query suffix appended to the start page URL and to download URLs, chosen from the locale in
	// onCreate.
	private String language="";

	Locale locale;

	LocationManager locationManager;

	// Returns "latitude,longitude" built from the last known fix: GPS first, and the network
	// provider when GPS is off or has no fix. With no fix at all the result is "0.0,0.0". The
	// listener it registers ignores every callback, so the value always comes from
	// getLastKnownLocation.
	private String getLngAndLat(Context context) {
		double latitude = 0.0;
		double longitude = 0.0;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// If GPS is on but has no cached fix, the network method returns its own result instead.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { // 判断GPS是否打开
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			} else {// GPS无位置时改用网络定位
				return getLngAndLatWithNetwork();
			}
		} else {
			// Registers for network updates every 1000 ms with no distance threshold; onDestroy
			// removes this listener.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					1000, 0, locationListener);
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
		}
		// Double.toString formatting, e.g. 31.5 and 120.25 give "31.5,120.25".
		StringBuilder sb = new StringBuilder();
		sb.append(latitude);
		sb.append(",");
		sb.append(longitude);
		return sb.toString();
	}

	// 位置监听
	LocationListener locationListener = new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}

		// Incoming fixes are dropped; readers only see them later through getLastKnownLocation.
		public void onLocationChanged(Location location) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup shares one try, so the first exception shows its message as a toast and skips
		// every later step, including the toolbar and welcome image lookups.
		try {

            //语言设置
			locale = this.getResources().getConfiguration().locale;
			// The locale string decides the variant: "zh_CN" selects simplified Chinese, any other
			// value containing "zh" (such as "zh_TW") selects traditional, and everything else
			// selects English.
			if(locale.toString().indexOf("zh") >= 0){
                //中文
				if(locale.toString().indexOf("zh_CN") >= 0){
                    //简体
					language = "&viewType=viewPhone";
					sDefaultURL = "cn.colloa.com/trial";
				} else {
                    //繁体
					language = "&viewType=viewPhoneTc";
					sDefaultURL = "HK.colloa.com/trial";
				}
			} else {
                //英文
				language = "&viewType=viewPhoneEn";
				sDefaultURL = "www.colloa.com/trial";
			}

			// 隐藏标题
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// 5.0 以上版本，设置通知栏的颜色
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// ARGB colour for the status bar, applied with the system bar background flag added
			// above.
			getWindow().setStatusBarColor(0xff0e516e);
			
			// Must follow requestWindowFeature, since Android rejects window features requested
			// after content is set.
			setContentView(R.layout.activity_main);
			
			detector = new GestureDetector(this, this);
			
			// Private preference file holding the server address under URL_KEY exactly as the user
			// typed it.
			spStringOP = getSharedPreferences("SP", Context.MODE_PRIVATE);
			edtOp= spStringOP.edit();
		    
		    wvView = findViewById(R.id.webView);
		    wvView.setWebChromeClient(new MyWebChromeClient());
		    wvView.setWebViewClient(new MyWebViewClient());
			// Start at 100 percent scale; loadErrPage later raises it to 220 for the error text.
			wvView.setInitialScale(100);
			wvView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			// Attachments the page links to are routed to the download listener instead of being
			// shown in the WebView.
			wvView.setDownloadListener( new MyWebViewDownloadListener(this)); //附件打开

		    WebSettings wvSet = wvView.getSettings();
		    wvSet.setDefaultTextEncodingName("UTF-8");
		    // Required for the bridge, the evaluateJavascript calls and the javascript: URLs this
		    // class loads.
		    wvSet.setJavaScriptEnabled(true);
		    wvSet.setSupportZoom(true);
		    wvSet.setUseWideViewPort(true);
			wvSet.setLoadWithOverviewMode(true);
			wvSet.setJavaScriptCanOpenWindowsAutomatically(true);
			wvSet.supportMultipleWindows();
			// For File Choose begin
			wvSet.setAllowFileAccess(true);
			wvSet.setAllowFileAccessFromFileURLs(true);
			wvSet.setAppCacheEnabled(false);
			wvSet.setCacheMode(WebSettings.LOAD_DEFAULT);
			// For File Choose end
			//Add for JS begin
			// Register our JavaScript hook.
			wvView.addJavascriptInterface(new JavaScriptInterface(this), "appCommand");
			// Add for JS end

			//Fling Event Add
			final float  screenwidth = Float.parseFloat(this.getLocalScreenInfo().split(",")[1]);
			// Edge swipe back, active only when history exists; screenwidth is the second field of
			// getLocalScreenInfo, the width in pixels (e.g. "4.6,1080,1920" gives 1080). Trace:
			// down at x=40 (under 100), move to x=350 gives offsetX 310 and drags the page to 350;
			// on release, outside a form, the page is pushed off to the screen width and goBack
			// runs. Anything less snaps it back to 0.
			wvView.setOnTouchListener(new View.OnTouchListener() {
				float startX = 0;
				float offsetX = 0;
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (wvView.canGoBack()) {
						// Raw screen coordinates, so moving the WebView itself does not change the
						// measured positions.
						final int x = (int) event.getRawX();//each time get event, point move around it.
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:    //Action 0 touch down event
								startX = (int) event.getRawX();
								break;
							case MotionEvent.ACTION_UP:     //Action1 touch up event
								// All three conditions must hold: the drag started within 100 px
								// of the left edge, it travelled more than 200 px, and the page is
								// not a form.
								if (!isFrozenStatus() && (startX < 100) && (offsetX > 200) && (wvView.canGoBack())) {
									wvView.setTranslationX(screenwidth);
									wvView.goBack();
								} else {
									wvView.setTranslationX(0);
								}
								// Cleared so a later tap with no move cannot reuse the previous
								// drag distance.
								offsetX = 0;
								break;
							case MotionEvent.ACTION_MOVE:    //Action 2 move event.
								offsetX = x - (int) startX;     //1.get the offset
								if (!isFrozenStatus()) {
									if (startX < 100) {
										// Pins the page to its top while it is dragged sideways
										// from the edge.
										wvView.setScrollY(0);
										wvView.setTranslationX(x);
									}
								}
								break;
						}
						// Each event also feeds the detector, so onFling can toggle the toolbar.
						// All listener callbacks here return false, so the detector normally
						// returns false and the WebView still gets the touch.
						return detector.onTouchEvent(event);
					} else {
						return detector.onTouchEvent(event);
					}
				}
			});

		    wvSet.setBuiltInZoomControls(true);
		    wvSet.setDisplayZoomControls(false);
			
			pbLoading = findViewById(R.id.progressBar);
			
			// Raw stored address; viewLoadUrl replaces it with the formatted start URL before the
			// handler loads it.
			sServer = spStringOP.getString(URL_KEY, "");

			//将Button注入
			initBottomBtn();
		    //连接测试
			viewLoadUrl();

			// One HTTP client shared by the notification requests; onDestroy shuts down its
			// connection manager.
			httpClientNotify = new DefaultHttpClient();
			// This thread only creates the Timer and schedules the poll; the polling itself runs
			// on the Timer's thread.
			new Thread(notifyNumRunnable).start();
			//通知管理
			initService();
			//通知构建
			initNotify();

			// The status strip is forced to 150 px, matching the 150 px top padding given to the
			// content in portrait here and in onConfigurationChanged.
			linear_toolbar = findViewById(R.id.bar_buttom);
	        view_status = findViewById(R.id.view_status);
	        ViewGroup.LayoutParams ll = view_status.getLayoutParams();
	        ll.height = 150;
	        view_status.setLayoutParams(ll);

	        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏

				view_status.setVisibility(View.VISIBLE);
				FrameLayout fl = findViewById(android.R.id.tabcontent);
				fl.setPadding(0, 150, 0, 0);
				WindowManager.LayoutParams attr = getWindow().getAttributes();
				// Clears the fullscreen flag so the system status bar shows above the strip in
				// portrait.
				attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().setAttributes(attr);
			} else {
				// Landscape hides the strip, removes the padding and goes fullscreen.
				view_status.setVisibility(View.GONE);
				FrameLayout fl = findViewById(android.R.id.tabcontent);
				fl.setPadding(0, 0, 0, 0);
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			//坐标
			mLocationClient = new LocationClient(this.getApplicationContext());
	        
	        //欢迎界面
	        imageWelcome = findViewById(R.id.welcomeImg);
	        
		} catch (Exception ex) {
			// Setup failures surface only as a long toast carrying the exception message.
			this.showMsgDlg(ex.getMessage());
		}
	}

	// Network-only form of getLngAndLat, with the same "lat,lng" format and the same "0.0,0.0"
	// result when no fix is cached.
	public String getLngAndLatWithNetwork() {
		double latitude = 0.0;
		double longitude = 0.0;

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
				1000, 0, locationListener);

		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}

		StringBuilder sb = new StringBuilder();
		sb.append(latitude);
		sb.append(",");
		sb.append(longitude);
		return sb.toString();
	}
	// Looks up every bar button and gives each this activity as click listener, so onClick handles
	// all of them by view id.
	private void initBottomBtn(){
		imgBtn_back = findViewById(R.id.btn_back);
		imgBtn_nav  = findViewById(R.id.btn_nav);
		imgBtn_home = findViewById(R.id.btn_home);
		imgBtn_set  = findViewById(R.id.btn_set);
		imgBtn_refresh = findViewById(R.id.btn_refresh);
		
		imgBtn_titleback = findViewById(R.id.btn_titleback);//for title back
		imgBtn_add = findViewById(R.id.btn_add);//add
		imgBtn_menu = findViewById(R.id.btn_menu); //add MENU
		imgBtn_more = findViewById(R.id.btn_more); //add MORE
		txtTitle = findViewById(R.id.title);

		image_home = findViewById(R.id.image_home);
		imgBtn_back.setOnClickListener(this);
		imgBtn_nav.setOnClickListener(this);
		imgBtn_home.setOnClickListener(this);
		imgBtn_set.setOnClickListener(this);
		imgBtn_refresh.setOnClickListener(this);
		imgBtn_titleback.setOnClickListener(this);//add titleback
		imgBtn_add.setOnClickListener(this);//new
		imgBtn_menu.setOnClickListener(this);//add
		imgBtn_more.setOnClickListener(this);
	
		// Badge anchored to the home image; the poll and the home button later show and hide it.
		imgPoint_Home = new RedPointView(MainActivity.this, image_home);
		imgPoint_Home.setContent();
		imgPoint_Home.setSizeContent(10);
		imgPoint_Home.setColorBg(Color.RED);
		imgPoint_Home.setPosition(5, 48);
	}

	private void initService() {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// Wraps an empty Intent with request code 1; initNotify uses it as the first content intent
	// until showIntentActivityNotify sets one that opens this activity.
	public PendingIntent getDefaultIntent(int flags) {
		return PendingIntent.getActivity(this, 1,
				new Intent(), flags);
	}

	private void initNotify() {
		mBuilder = new NotificationCompat.Builder(this);
		// DEFAULT_ALL lets the system apply its default sound, vibration and lights to each post.
		mBuilder.setContentTitle(getString(R.string.notify_title))
				.setContentText(getString(R.string.notify_context))
				.setContentIntent(getDefaultIntent(PendingIntent.FLAG_IMMUTABLE))
				.setTicker(getString(R.string.notify_ticker))
				.setWhen(System.currentTimeMillis())
				.setPriority(Notification.PRIORITY_DEFAULT)
				.setAutoCancel(true) //点击之后自动清除
				.setOngoing(false)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.ic_launcher);
	}

	public void showIntentActivityNotify() {
		mBuilder.setAutoCancel(true)  //点击之后自动清除
				.setContentTitle(getString(R.string.notify_title))
				.setContentText(getString(R.string.notify_context))
				.setTicker(getString(R.string.notify_ticker));
		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(this, MainActivity.class);
		// SINGLE_TOP reuses the instance already on top when the notification is tapped, keeping
		// the WebView's state.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// FLAG_UPDATE_CURRENT refreshes any earlier pending intent for request code 0 instead of
		// making another.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);
		mNotificationManager.notify(notifyId, mBuilder.build());
	}

	// True only when the current URL contains a form marker; for example, a URL ending in
	// "/view/Form.aspx?id=5" gives true. A null WebView or null URL gives false.
	private Boolean isFrozenStatus() {
		String sUrl = null;
		if (wvView != null) {
			sUrl = wvView.getUrl();
		}
		if ((sUrl != null) && ((sUrl.indexOf(sPageInForm1) >= 0) || (sUrl.indexOf(sPageInForm2) >= 0))) {
			return true;
		} else {
			return false;
		}
	}

	// Handles every bar button. Inside a form, only the two back buttons work; the rest show the
	// frozen toast.
	@Override
	public void onClick(View view) {
		String sUrl = spStringOP.getString(URL_KEY, "");
		if (isFrozenStatus() && (view.getId() != R.id.btn_titleback && view.getId() != R.id.btn_back)) {
			showMsgDlg(getString(R.string.frozen_msg1));
		} else {
			switch(view.getId()){
				case R.id.btn_set:
					// While bIsSpecialBarBack is set, the settings, navigation, home, refresh,
					// menu, add and more buttons do nothing.
					if (!bIsSpecialBarBack) {
						actionSettingDialog();
					}
					break;
				case R.id.btn_nav:
					if (!bIsSpecialBarBack) {
						if (sUrl.length() > 0) {
							sUrl = (sUrl.contains("http") ? "" : "http://") + sUrl + "/view/catalogue1.aspx?name=system.workflow.addNew";
						}
						wvView.loadUrl(sUrl);
					}
					break;
				case R.id.btn_home:
					if (!bIsSpecialBarBack) {
						//动态获取历史项
						int iStep = 0;
						// Counts how far back history reaches; with three earlier pages iStep ends
						// at -3 and the WebView jumps straight to the first page. On the first
						// page itself iStep stays 0 and the page reloads.
						while (wvView.canGoBackOrForward(iStep - 1)) {
							iStep--;
						}

						if (iStep < 0) {
							wvView.goBackOrForward(iStep);
						} else {
							wvView.reload();
						}
						imgPoint_Home.hide();
					}
					break;
				case R.id.btn_refresh:
					if (!bIsSpecialBarBack) {
						// After an error the WebView holds injected error text, so the failed URL
						// saved by onReceivedError is loaded again instead of reloading.
						if (iErrflg) {
							wvView.loadUrl(sCurUrlStr);
							iErrflg = false;
						} else {
							wvView.reload();
						}
					}
					break;
				case R.id.btn_back:
					if(isFrozenStatus()){
						// Inside a form the page decides. evaluateJavascript yields the JSON text
						// of the expression, so navigation happens only when formOnAppBack returns
						// true. If the function is missing the value is "null" and nothing
						// happens.
						wvView.evaluateJavascript("javascript:if(typeof(window.formOnAppBack)=='function') formOnAppBack();", new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String value) {
								if("true".equals(value)){
									wvView.goBack();
									if(bIsSpecialBarBack == true){
										bIsSpecialBarBack = false;
									}
									// Leaving a form level lowers the count, and the toolbar comes
									// back only once the count reaches zero.
									if (iLevelInForm > 0) {
										iLevelInForm--;
									}
									if(iLevelInForm > 0){
										linear_toolbar.setVisibility(View.INVISIBLE);
									}else{
										linear_toolbar.setVisibility(View.VISIBLE);
									}
								}
							}
						});
					}else{
						// Outside a form, a plain step back when history exists.
						if (wvView.canGoBack()) {
							wvView.goBack();
							if (bIsSpecialBarBack == true) {
								bIsSpecialBarBack = false;
							}
						}
					}
					break;
				case R.id.btn_titleback:
					if(isFrozenStatus()){
						// Same behaviour as the bottom back button.
						wvView.evaluateJavascript("javascript:if(typeof(window.formOnAppBack)=='function') formOnAppBack();", new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String value) {
								if ("true".equals(value)) {
									wvView.goBack();
									if (bIsSpecialBarBack == true) {
										bIsSpecialBarBack = false;
									}
									if (iLevelInForm > 0) {
										iLevelInForm--;
									}
									if (iLevelInForm > 0) {
										linear_toolbar.setVisibility(View.INVISIBLE);
									} else {
										linear_toolbar.setVisibility(View.VISIBLE);
									}
								}
							}
						});
					}else{
						if (wvView.canGoBack()) {
							wvView.goBack();
							if(bIsSpecialBarBack == true){
								bIsSpecialBarBack = false;
							}
						}
					}
					break;
				case R.id.btn_menu:
					if (!bIsSpecialBarBack) {
						if (sUrl.length() > 0) {
							sUrl = (sUrl.contains("http") ? "" : "http://") + sUrl + "/view/catalogue1.aspx?name=system.catalogue.customized";
						}
						wvView.loadUrl(sUrl);
					}
					break;
				case R.id.btn_add:
					if (!bIsSpecialBarBack) {
						if (sUrl.length() > 0) {
							sUrl = (sUrl.contains("http") ? "" : "http://") + sUrl + "/view/catalogue1.aspx?name=system.workflow.addNew";
						}
						wvView.loadUrl(sUrl);
					}
					break;
				case R.id.btn_more:
					if (!bIsSpecialBarBack) {
						// Runs the page's workflowListShow in the current page, if the page
						// defines it.
						wvView.loadUrl("javascript:if(typeof(window.workflowListShow)=='function') workflowListShow();");
					}
					break;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	// Touches that reach the activity itself also feed the gesture detector.
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		return detector.onTouchEvent(me);
	}
	
	//Begin--------OnGestureListener
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	// A vertical fling outside forms toggles the bottom toolbar. Moving up more than 10 px at over
	// 10 px/s hides it; moving down shows it. For example, e1 at y=800 and e2 at y=600 is an
	// upward fling and hides it.
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		float minMove = 10;         //最小距离
        float minVelocity = 10;      //最小速度
        float beginY = e1.getY();
        float endY = e2.getY();
        
        // (Y轴坐标, 下同)
        if (beginY - endY > minMove && Math.abs(velocityY) > minVelocity &&
        		(iLevelInForm <= 0)) {   //上滑
        	this.linear_toolbar.setVisibility(View.INVISIBLE);
        } else if (endY - beginY > minMove  && Math.abs(velocityY) > minVelocity &&
        		(iLevelInForm <= 0)) {   //下滑
        	this.linear_toolbar.setVisibility(View.VISIBLE);
        }
		// Returns false so the fling is not reported as consumed.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	//End--------OnGestureListener 


	public class InJavaScriptFunc{
		/**
		 * Context given at construction; colloaInform below does not read it.
		 */
		Context mContext;

		InJavaScriptFunc(Context c){
			mContext = c;
		}

		/**
		 * Shows a fixed toast text whatever message is passed.
		 */
		public  void colloaInform(final String message){
			showMsgDlg("测试打印！");
		}

	}
	// Same fixed-text toast as the inner class method; the message argument is not read.
	public void colloaInform(final String message){
		showMsgDlg("aaaaa");
	}

    // For File Choose Begin //
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Stays null when the picker is cancelled or returns no intent, which tells the page that
		// no file was chosen.
		Uri result = null;

		if (requestCode == MENU_WINDOW_POP) {//回调数据
		} else if (requestCode == FILECHOOSER_RESULTCODE) { // 上传文件
			// Without a pending callback there is no one to deliver the result to.
			if (null == mUploadMessage)
				return;
			if (intent != null && resultCode == RESULT_OK) {
				result = intent.getData();
			}
			mUploadMessage.onReceiveValue(result);
			// Cleared after delivery so a later result cannot reach a callback that has already
			// been answered.
			mUploadMessage = null;
		}

	}
	//自定义WebChromeClient（JS对话框与文件选择）
	@SuppressLint("SetJavaScriptEnabled")
private class MyWebChromeClient extends WebChromeClient {
		@Override  
	    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		}

		@Override  
	    public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			// Native alert that the back key cannot close, since the key listener consumes every
			// key, and that is not cancelable.
			AlertDialog.Builder builder=new AlertDialog.Builder(view.getContext());
			builder.setTitle(view.getContext().getString(R.string.str_msg1))
				.setMessage(message).setPositiveButton(view.getContext().getString(R.string.str_ok),null);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return true;
					}
				});
			builder.setCancelable(false);
			AlertDialog dialog=builder.create();
			dialog.show();
			// The result is confirmed as soon as the dialog appears, so page script continues
			// without waiting for OK.
			result.confirm();
			super.onJsAlert(view, url, message, result);
			return true;
		}

		/**
		 * OK confirms and Cancel cancels, so the page script gets exactly one answer per dialog.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			AlertDialog.Builder builder=new AlertDialog.Builder(view.getContext());
			builder.setTitle(view.getContext().getString(R.string.str_msg1))
				.setMessage(message)
				.setPositiveButton(view.getContext().getString(R.string.str_ok), new DialogInterface.OnClickListener() {   
					@Override
					public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
					})
				.setNeutralButton(view.getContext().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.cancel();
							}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
				});
			// Every key is consumed, so back does not close the dialog and the page only resumes
			// through a button.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return true;
						}
					});
			AlertDialog dialog=builder.create();
			dialog.show();
			return true;
		
		}

		/**
		 * Native prompt prefilled with the page's default; OK returns the typed text and Cancel
		 * returns a cancel.
		 */
		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
			AlertDialog.Builder builder=new AlertDialog.Builder(view.getContext());
			builder.setTitle(view.getContext().getString(R.string.str_msg1))
				.setMessage(message);
			// Single-line field so Enter cannot add a line break to the returned value.
			final EditText et= new EditText(view.getContext());
			et.setSingleLine();
			et.setText(defaultValue);
			builder.setView(et)
				.setPositiveButton(view.getContext().getString(R.string.str_ok), new DialogInterface.OnClickListener() {   
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm(et.getText().toString());
					}
				})
				.setNeutralButton(view.getContext().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						return true;
					}
				});
			AlertDialog dialog=builder.create();
			dialog.show();
			return true;

		}
		
	    /**
	     * The openFileChooser overloads share one body. Each stores the callback in mUploadMessage
	     * and opens a chooser for any openable type, so a new call replaces any callback still
	     * pending.
	     */
	    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {  
	        mUploadMessage = uploadMsg;  
	        Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
	        i.addCategory(Intent.CATEGORY_OPENABLE);  
	        i.setType("*/*");  
	        MainActivity.this.startActivityForResult(Intent.createChooser(i, getString(R.string.chooser_msg1)), FILECHOOSER_RESULTCODE );  
	    }  

	    public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {  
	        mUploadMessage = uploadMsg;  
	        Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
	        i.addCategory(Intent.CATEGORY_OPENABLE);  
	        i.setType("*/*");  
	        MainActivity.this.startActivityForResult(Intent.createChooser(i, getString(R.string.chooser_msg1)), FILECHOOSER_RESULTCODE );  
	    }  

	    /**
	     * Adapts the array callback to the single-Uri path: one picked file becomes a one-element
	     * array, and a cancel stays null.
	     */
	    @Override
	    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
	        openFileChooser(new ValueCallback<Uri>() {
	            @Override
	            public void onReceiveValue(Uri value) {
	                filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
	            }
	        });
	        // Returning true tells the WebView the app owns this request; onActivityResult later
	        // answers the callback.
	        return true;
	    }

	    public void openFileChooser(ValueCallback<Uri> uploadMsg) {  
	        mUploadMessage = uploadMsg;  
	        Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
	        i.addCategory(Intent.CATEGORY_OPENABLE);  
	        i.setType("*/*");  
	        MainActivity.this.startActivityForResult( Intent.createChooser( i, getString(R.string.chooser_msg1)), FILECHOOSER_RESULTCODE );  
	    }  
	
	}
    // For File Choose End //

	// Class For Javascript Begin
	public class JavaScriptInterface {
		Context context;
		JavaScriptInterface(Context ctx){
			this.context = ctx;
		}
		@JavascriptInterface
		public void reloadAfterBack(){
			// Bridge calls arrive on a WebView background thread, so the flag is set on the UI
			// thread, where onPageFinished reads it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bIsReloadAfterBack = true;
				}
			});
		}
		@JavascriptInterface
		public String getGPSLocation(){
			// Runs on the bridge thread and hands the page the "lat,lng" text synchronously, e.g.
			// "0.0,0.0" when no fix is cached.
			sLocation = getLngAndLat(this.context);
			return sLocation;
		}
	}
	// Class For Javascript End

	// BEGIN --- MyWebViewClient
	private class MyWebViewClient extends WebViewClient {

		/**
		 * Sets toolbar visibility before each load: hidden inside a form level and shown
		 * otherwise; bIsSpecialBarBack forces it visible.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			//非表单文件按钮仍可见
			System.out.println("url+"+url);
			if(iLevelInForm > 0){
				linear_toolbar.setVisibility(View.INVISIBLE);
			}else{
				linear_toolbar.setVisibility(View.VISIBLE);
			}
			if(bIsSpecialBarBack == true){
				linear_toolbar.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Updates the title and the title-bar buttons once a page finishes, and handles the
		 * one-shot reload flag.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The welcome image covers the WebView until the first page finishes.
			if(imageWelcome.getVisibility()==View.VISIBLE){
				imageWelcome.setVisibility(View.GONE);
			}

			view.evaluateJavascript("javascript:document.title", new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {
					// The script result is JSON-quoted, so a title of Login arrives as "\"Login\""
					// and shows with its quotes turned into spaces.
					txtTitle.setText(s.replaceAll("\"", " "));
					// On a login title the menu, add, title-back and more buttons are all hidden;
					// this callback runs after the synchronous visibility settings below.
					if(txtTitle.getText().toString().contains("Login")){
						imgBtn_menu.setVisibility(View.INVISIBLE);
						imgBtn_add.setVisibility(View.INVISIBLE);
						imgBtn_titleback.setVisibility(View.INVISIBLE);
						imgBtn_more.setVisibility(View.INVISIBLE);
					}
				}
			});
			//是否可以后退(菜单栏和返回栏显示或隐藏)
			if (wvView.canGoBack()) {
				// With history the title bar shows back in place of menu and add; more appears
				// only if the page has an element with id oWorkflowList.
				imgBtn_menu.setVisibility(View.GONE);
				imgBtn_add.setVisibility(View.GONE);
				imgBtn_titleback.setVisibility(View.VISIBLE);
				imgBtn_more.setVisibility(View.INVISIBLE);
				view.evaluateJavascript("javascript:(document.getElementById('oWorkflowList')!=null)", new ValueCallback<String>() {  //显示或隐藏更多按钮
					@Override
					public void onReceiveValue(String value) {
						if("true".equals(value)){
							imgBtn_more.setVisibility(View.VISIBLE);
						}else{
							imgBtn_more.setVisibility(View.INVISIBLE);
						}
					}
				});
			} else {
				imgBtn_menu.setVisibility(View.VISIBLE);
				imgBtn_add.setVisibility(View.VISIBLE);
				imgBtn_titleback.setVisibility(View.GONE);
				imgBtn_more.setVisibility(View.GONE);
			}
			//如果页面X轴坐标大于0则向左移动至0
			if (wvView.getX() > 0) {
				// getX includes translation, so a page left shifted by an unfinished swipe is
				// moved back to 0.
				wvView.setTranslationX(0);
			}
			// Consumed once, so the reload it triggers does not reload again when it finishes.
			if (bIsReloadAfterBack) {
				bIsReloadAfterBack = false;
				wvView.reload();
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			//Error
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Saves the URL the WebView was on when the error came, for the refresh button to
			// retry.
			sCurUrlStr = view.getUrl();
			iErrflg = true;
			// Replaces the page body with error text and returns to form level 0.
			loadErrPage(view);
		}
		
		/**
		 * Tracks form levels and bar visibility for each navigation, sends tel: links to the
		 * dialer, and opens http links on other hosts outside the app. Returns true when the app
		 * has handled the URL itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean bRet = false;
			String sHost = url;

			// 去掉协议头
			if (url.contains("http://")) {
				sHost = url.replace("http://", "");
			} else if (url.contains("https://")) {
				sHost = url.replace("https://", "");
			}

			// 进入表单，层次加一
			if ((url.indexOf(sPageOfEnterForm1) >= 0) || (url.indexOf(sPageOfEnterForm2) >= 0)) {
				// Each navigation whose URL contains an enter marker adds one level, e.g. two
				// nested workflow pages give level 2.
				iLevelInForm++;
			}

			if ((url.indexOf(sPageOfExitForm)  >= 0) && (iLevelInForm > 0)) {
				iLevelInForm--;
			}

			//非表单文件按钮仍可见
			if(iLevelInForm > 0){
				linear_toolbar.setVisibility(View.INVISIBLE);
			}else{
				linear_toolbar.setVisibility(View.VISIBLE);
			}
			// Cut only at a slash after the first character; "tel:123" has no slash and stays
			// whole.
			if (sHost.indexOf("/") > 0) {
				sHost = sHost.substring(0, sHost.indexOf("/"));
			}
			// Open Phone Dial
			if (sHost.startsWith("tel:")) {
				// The dialer only shows the number; the call is not placed.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startActivity(intent);
				bRet = true;
			}
			// Open other sites in the browser, appCommand stays with the server's pages
			else if (url.startsWith("http") && !sHost.equalsIgnoreCase(Uri.parse(sTestConnect).getAuthority())) {
				// External sites open in another app; URLs without an http prefix fall through and
				// load in the WebView.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				bRet = true;
			}
			
			return bRet;
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,String url) {
			// Called on a background thread for every resource request; it only watches URLs and
			// returns null so the WebView loads each one normally.
			try {
				//login页面iLevel为0
				if (url.indexOf("command.aspx?system.login") >= 0) {
					// A login command resets the form level, so the toolbar rules start fresh
					// after login.
					iLevelInForm = 0;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

		//访问历史更新时调用
		@Override
		public void doUpdateVisitedHistory(WebView view,String url, boolean isReload){
			super.doUpdateVisitedHistory(view, url, isReload);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The flag limits the message to one per move to the background; onResume clears it.
		if (!this.bIsBackgroundFlg){
			mHandler.sendEmptyMessage(iMsg_SetAppShortCut);
			bIsBackgroundFlg=!bIsBackgroundFlg;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bIsBackgroundFlg) {
        		bIsBackgroundFlg=!bIsBackgroundFlg;
        }
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the notification poll.
		mTimer.cancel();
		// Closes the shared client's connections.
		httpClientNotify.getConnectionManager().shutdown();
		if (locationManager != null){
			locationManager.removeUpdates(locationListener);
		}
	}

	// Created on the main thread, so messages from the probe and poll threads are handled on the
	// UI thread.
	Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			// process incoming messages here
			switch (msg.what) {
			// Code 1 means the probe succeeded and the formatted start URL is loaded.
			case 1:
				wvView.loadUrl(sServer);
				break;
			// Code 2 means the probe failed and the error page is shown.
			case 2:
				loadErrPage(wvView);
				break;
			case iMsg_New:
				imgPoint_Home.show();
				break;
			case iMsg_SetAppShortCut:
				break;
			default:
				break;
			}
		}
	};

	Runnable testConnectRunnable = new Runnable() {
        @Override
        public void run() {
			// Runs off the main thread because the probe blocks on network I/O for up to 10 s per
			// timeout.
			if (validStatusCode(sTestConnect)){
				mHandler.sendEmptyMessage(1);
			} else {
				mHandler.sendEmptyMessage(2);
			}
        }
    };

	// 启动定时查询通知数
	Runnable notifyNumRunnable = new Runnable() {
		@Override
		public void run() {
			// Created on this thread and cancelled in onDestroy.
			mTimer = new Timer();
			setTimerTask();
		}
	};
	
	private String setUrlFormat(String sUrl){
		if (!(sUrl.contains("http"))){
			sUrl = "http://" + sUrl;
		}

		if (!(sUrl.contains("?"))){
			sUrl = sUrl + "/default.aspx?appName=android.phone.8"+ language;
		}

		return sUrl;
	}

	private void viewLoadUrl(){
		String sUrl = spStringOP.getString(URL_KEY, "");
		// With no stored address the settings dialog opens and nothing loads until the user saves
		// one.
		if(sUrl.length() == 0){
			//AlertDialog
			actionSettingDialog();
		}
		else {
			//设置URL的格式 homeDir or http
			try{
				// The same formatted URL serves both as the page to load and as the address the
				// probe and poll check.
				sServer = setUrlFormat(sUrl);
				//设置测试URL的格式 http
				sTestConnect = sServer;
				//Loading
				new Thread(testConnectRunnable).start();
			} catch (Exception ex) {
				//HomeDir Error
			}
		}
	}

	// 判断当前网页地址是否有效
	private boolean validStatusCode(String url){
		// Treats any response except 404, 405 and 504 as reachable, so 200, 302 or 500 all give
		// true. Any exception, such as a timeout, a bad or null URL, or no network, leaves the
		// result false.
		boolean blnBackFlg = false;
		int intResponseCode;
		
		HttpURLConnection con = null;
		try {   
			URL validatedURL = new URL(url);
			con = (HttpURLConnection) validatedURL.openConnection();
			//默认连接和读取超时时间10s
			con.setConnectTimeout(10000);
			// Connect and read are each limited to 10000 ms.
			con.setReadTimeout(10000);
			con.setUseCaches(false);
			//连接
			con.connect();
			//获取HTTP相应码
			intResponseCode = con.getResponseCode();
			//根据响应码判断服务
			if (!((intResponseCode == HttpURLConnection.HTTP_NOT_FOUND) || 
					(intResponseCode == HttpURLConnection.HTTP_BAD_METHOD) ||
					(intResponseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT))){
				//有效页面
				blnBackFlg = true;
			}
		} catch (Exception e) {
		} finally {
			// Disconnect runs on every path, including failures after the connection opened.
			if (con != null) {
				con.disconnect();
			}
		}
		return blnBackFlg;
	}
	
	// Returns the Wi-Fi MAC text the system reports, or an empty string if the lookup throws.
	public String getLocalMacAddress() {
		String sAddr = "";
		try {
			WifiManager wifi = (WifiManager) this
					.getSystemService(Context.WIFI_SERVICE); 
			WifiInfo info = wifi.getConnectionInfo(); 
			sAddr = info.getMacAddress();
		} catch (Exception ex) {
		}
		
		return sAddr;
	}

	public String getLocalIpAddress() {
		String sIp ="0.0.0.0";
		try {
		    WifiManager wifiManager = (WifiManager) this.getSystemService(WIFI_SERVICE);
		    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		    int ipAddress = wifiInfo.getIpAddress();
		    if (ipAddress == 0) 
		        return sIp;
		    // The int holds the address lowest byte first, so each shift picks the next part;
		    // masking with 0xff keeps parts in 0..255 even when the int is negative.
		    sIp = ((ipAddress & 0xff)+"."+(ipAddress>>8 & 0xff)+"."+(ipAddress>>16 & 0xff) +"."+ (ipAddress>>24 & 0xff));
		} catch (Exception ex) {
		}
		return sIp;
	}
	//Get Screen info
	private String getLocalScreenInfo(){
	    
	    // Returns "diagonal,width,height". For example, 1080x1920 pixels at density 3.0 gives
	    // sqrt(1080²+1920²) ≈ 2202.9 over 480, which is 4.589 and rounds half up to 4.6, so
	    // "4.6,1080,1920".
	    DisplayMetrics mDisplayMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
	    float  density = mDisplayMetrics.density;
	    int width = mDisplayMetrics.widthPixels;
	    int height = mDisplayMetrics.heightPixels;
	    double xInches = Math.sqrt(Math.pow(width,2) + Math.pow(height,2));
	    BigDecimal bd=new BigDecimal(xInches/(160.0f*density));
	    bd=bd.setScale(1, BigDecimal.ROUND_HALF_UP);
	    
	    return bd.doubleValue() + "," + width + "," + height;
	
	}
	
	// Only stages the value; the caller must commit the editor for it to persist.
	private void setURLInfo(String sKey, String sServerUrl){
		//Save URL Info
		edtOp.putString(sKey, sServerUrl);
	}

	//BEGIN --- 拦截返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key never reaches super: inside a form it shows the frozen toast, otherwise the
		// WebView goes back, which does nothing on the first page. Other keys use the default
		// handling.
		boolean bHandle = false;

		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(isFrozenStatus() ){
				showMsgDlg(getString(R.string.frozen_msg1));
			} else {
				wvView.goBack();
			}
		} else {
			bHandle = super.onKeyDown(keyCode, event);
		}
		
		return bHandle;
	}
	//END --- 拦截返回键
	
	private void showMsgDlg(String sMsg){
		// Long toast at the bottom, made with the application context.
		toastMsg = Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_LONG);
		toastMsg.setGravity(Gravity.BOTTOM, 0, 0);
		toastMsg.show();
	}
	
	private void reload_desktop(){
		String CurUrlStr = wvView.getUrl();
		// Reloads only when the current URL contains this marker.
		if (CurUrlStr.indexOf("sid=100000") >= 0){
			wvView.reload();
		}
	}

	/**
	 * 从服务器取得待办通知数据（notify.todo）
	 * sServerUrl不以http打头时自动补全http://
	 */
	private void setAppShortCut(){
		String sUrl = spStringOP.getString(URL_KEY, "");
		if(sUrl.length() == 0){
			//AlertDialog
			actionSettingDialog();
		} else {
			if( !(sUrl.contains("http")) ){
				sUrl = "http://" + sUrl;
			} 
			try{
				CookieManager cookieManager = CookieManager.getInstance(); 
				String CookieStr = cookieManager.getCookie(sUrl);
				if (CookieStr == null || !CookieStr.contains("profile.sidLogin")){
					return;
				}
				if (CookieStr.indexOf("profile.sidLogin") >= 0) {
					// Session id taken from the cookie. Given "a=1; profile.sidLogin=XYZ; b=2",
					// the text from the marker is cut after the first "=" to "XYZ; b=2", then at
					// ";" to "XYZ".
					String sSid = CookieStr.substring(CookieStr.indexOf("profile.sidLogin"));
					sSid = sSid.substring(sSid.indexOf("=") + 1);
					if(sSid.indexOf(";") > 0){
						sSid = sSid.substring(0,sSid.indexOf(";"));
					}
					sUrl += "/view/command.aspx?notify.todo&uid="+sSid;

					HttpGet httpGet = new HttpGet(sUrl);
					// Sent through the shared client; the reader is closed once the body has been
					// read.
					HttpResponse response = httpClientNotify.execute(httpGet);
					// 读取返回数据
		  			HttpEntity httpEntity = response.getEntity();
		  			InputStream inputStream = httpEntity.getContent();
		  			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		  			String line = null;
		  			String result = "";
		  			while((line = reader.readLine()) != null){
		  				result += line;
		  			}
		  			reader.close();
					//正则匹配获取消息数
		  			Pattern.compile("[0-9]*").matcher(result).matches();
				}
			}catch (Exception ex){
				// Any failure, including a missing cookie store or a network error, is only
				// logged.
				Log.e("reSetNotifyShortCut",ex.getMessage());
			}
		}
	}

	// Timer-thread poll. It reads the login session id from the server's cookie, asks for the
	// notification count, signals new items and then asks the server to reset the count. It
	// returns early when no login cookie exists.
	private void reSetNotifyNum(){
		String sUrl = spStringOP.getString(URL_KEY, "");
		if(sUrl.length() == 0){
			//AlertDialog
			actionSettingDialog();
		} else {
			if( !(sUrl.contains("http")) ){
				sUrl = "http://" + sUrl;
			} 
			try{
				CookieManager cookieManager = CookieManager.getInstance(); 
				String CookieStr = cookieManager.getCookie(sUrl);
				// Without the login cookie there is no session id, so nothing is requested.
				if (CookieStr == null || !CookieStr.contains("profile.sidLogin")){
					return;
				}
				if (CookieStr.indexOf("profile.sidLogin") >= 0) {
					String sSid = CookieStr.substring(CookieStr.indexOf("profile.sidLogin"));
					sSid = sSid.substring(sSid.indexOf("=") + 1);
					if(sSid.indexOf(";") > 0){
						sSid = sSid.substring(0,sSid.indexOf(";"));
					}
					String str = sUrl + "/view/command.aspx?notify.count&uid="+sSid;

					HttpGet httpGet = new HttpGet(str);
					HttpResponse response = httpClientNotify.execute(httpGet);
					// 读取返回数据
		  			HttpEntity httpEntity = response.getEntity();
		  			InputStream inputStream = httpEntity.getContent();
		  			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		  			String line = null;
		  			String result = "";
		  			while((line = reader.readLine()) != null){
		  				result += line;
		  			}
		  			reader.close();
					//正则匹配获取消息数
		  			if (Pattern.compile("[0-9]+").matcher(result).matches()){
		  				//用户活跃于网页
		  				if(!isBackground(this)){
			  				// The body must consist entirely of digits; "3" here sends iMsg_New so
			  				// the badge shows on the UI thread. "0", an empty body or any other
			  				// text does nothing, and a count too large for int throws and is
			  				// logged.
			  				if (Integer.parseInt(result) > 0){
								mHandler.sendEmptyMessage(iMsg_New);
							}
		  				}
		  				else{
		  					//用户不活跃 - 桌面图标红点更新或者弹出通知
			  				if (Integer.parseInt(result) > 0){
								// In the background the user gets a system notification, and the
								// badge is shown as well.
								this.showIntentActivityNotify();
								imgPoint_Home.show();
							}
		  				}
			  			// A reset is sent only after a positive count, so each batch of new items
			  			// is announced once.
			  			if (Integer.parseInt(result) > 0){
			  				//有新消息时通知服务器清零
							str = sUrl + "/view/command.aspx?notify.reset&uid="+sSid;
				  			httpGet = new HttpGet(str);
							// Reading the entity to its end frees the shared client's connection
							// for the next poll.
							httpClientNotify.execute(httpGet).getEntity().consumeContent();
			  			}
			  		
					}
				}
			}catch (Exception ex){
				Log.e("reSetNotifyNum",ex.getMessage());
			}
		}
	}
	
	private void setTimerTask(){  
    	// First run 1000 ms after scheduling, then a fixed delay of 11000 ms between runs; each
    	// run probes the server before polling.
    	mTimer.schedule(new TimerTask() {
    	    @Override
    	    public void run() {
				// Until an address has been saved, sTestConnect is null, the probe returns false
				// and the poll is skipped.
				if (validStatusCode(sTestConnect)){
					reSetNotifyNum();
				}
    	    }
    	}, 1000, 11000);
	}  
	
	private void loadErrPage(WebView view) {
		// Hide Welcome Screen
		if (imageWelcome.getVisibility() == View.VISIBLE) {
			imageWelcome.setVisibility(View.GONE);
		}
		//Begin to Html
		view.loadUrl("");
		// The error text includes the stored address exactly as typed; the title element lets
		// onPageFinished read "Error" as the page title.
		String sStr = "<br>";
		sStr += (view.getContext().getString(R.string.str_errtitle) + spStringOP.getString(URL_KEY, "") + "<br>");
		sStr += (view.getContext().getString(R.string.str_errmsg1) + "<br>");
		sStr += "<title>Error</title>";
		// Written into the blank page through script, with a larger font and, below, a larger
		// initial scale.
		view.loadUrl("javascript:document.body.innerHTML=\"" + sStr + "\"; document.body.style.fontSize=20;");
		view.setInitialScale(220);
		// Resetting the level keeps the toolbar visible so the user can reach settings and
		// refresh.
		iLevelInForm = 0;
		//Show Bottom Tool Bar
		linear_toolbar.setVisibility(View.VISIBLE);
	}

	/**
	 * 服务器地址设置对话框
	 * 保存输入的地址并加载
	 */
	@SuppressLint("InflateParams")
	private void actionSettingDialog() {
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.setting_dialog, null);
		// Local copy of the stored address, shadowing the field; it falls back to the locale
		// default when empty.
		String sServer=spStringOP.getString(URL_KEY, "");

		if (sServer.length() == 0) {
			sServer = sDefaultURL;
		}
		
		((TextView)textEntryView.findViewById(R.id.edit_server)).setText(sServer);
		
		// OK with a blank entry shows an error toast and opens the dialog again. Otherwise the
		// address is saved and committed, becomes the probe and poll target, history is cleared,
		// and the start page opens through location.replace.
		AlertDialog dlg = new AlertDialog.Builder(this).setTitle(getString(R.string.str_set)).setView(textEntryView)
		.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Save URL
			EditText edtSvr = textEntryView.findViewById(R.id.edit_server);
			String svrStr = edtSvr.getText().toString();
			if (svrStr.trim().length() == 0){
				showMsgDlg(getString(R.string.str_errmsg2));
				// AlertDialog
				actionSettingDialog();
			} else {
				// Save Server with UEP auto request
				setURLInfo(URL_KEY, svrStr.trim());
				edtOp.commit();
				// The poll checks the new address from its next run.
				sTestConnect = setUrlFormat(svrStr.trim());
				// Cleared so back cannot return to pages from the previous server.
				wvView.clearHistory();
				String url;
				if(!svrStr.trim().contains("http")){
					url = "javascript:window.location.replace(\"http://"+svrStr.trim()+"/default.aspx?appName=android.phone.8"+ language + "\");";
				}else{
					url = "javascript:window.location.replace(\""+svrStr.trim()+"/default.aspx?appName=android.phone.8"+ language + "\");";
				}

				wvView.loadUrl(url);
			}
		}
		})

		.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
		// Cancel closes the dialog and leaves the stored address unchanged.
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
		}
		})
		.create();
				
		dlg.show();
	}

	//----------------action----------------
	//----------------About----------------
	@SuppressLint("InflateParams")
	private void actionAboutDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		// Inflated without a parent because the dialog supplies the container.
		final View textEntryView = factory.inflate(R.layout.about_dialog,null);
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		
		dlg.setInverseBackgroundForced(true);//重要
		
		dlg.setView(textEntryView)
		.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
		}
		})
		.create();
		dlg.show();
	}
	//----------------End----------------
	
	//Begin-----Download Function
	private class MyWebViewDownloadListener implements DownloadListener {
		
		/**
		 * Activity used to get the download service and the message texts.
		 */
		private Activity activity = null;
		
		public MyWebViewDownloadListener(Activity act) {
			this.activity = act;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Adds the app marker to every download URL: "…/file.aspx?id=7" gains
			// "&AppName=android.phone.8…", and a URL without a query gains "?" instead.
			url = url + (url.contains("?") ? "&" : "?") + "AppName=android.phone.8" + language;
			// Downloads start only when external storage is mounted; otherwise a toast explains
			// why nothing happened.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				downloadManager = (DownloadManager)this.activity.getSystemService(Context.DOWNLOAD_SERVICE);   
				// The name comes from the Content-Disposition text after its first "=" and is
				// URL-decoded, so "attachment; filename=report%20Q1.pdf" gives "report Q1.pdf".
				String sName = fileNameOf(Uri.decode(contentDisposition.substring(contentDisposition.indexOf("=")+1)), url, mimetype);
				
				Uri uri = Uri.parse(url);
				  
				DownloadManager.Request request = new DownloadManager.Request(uri);
				  
				// 设置允许使用的网络类型，这里是移动网络和wifi都可以
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE| DownloadManager.Request.NETWORK_WIFI);
				  
				// 漫游时不下载
				request.setAllowedOverRoaming(false);
				request.setTitle(sName);
				request.setDescription(sName);
				request.setDestinationUri(uri);
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setVisibleInDownloadsUi(true);
				// Saves to the public Downloads directory under sName.
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sName);
				// Queued with the system download manager, which shows progress and a completion
				// notification on its own.
				downloadManager.enqueue(request); 
				showMsgDlg(getString(R.string.down_msg9));
				
			} else {
				showMsgDlg(activity.getString(R.string.down_msg2));
			}
			
		}

		/**
		 * Keeps only the last path segment, so "a/b/c.txt" gives "c.txt". An empty result, "." or
		 * ".." falls back to a name guessed from the URL and MIME type.
		 */
		private String fileNameOf(String sName, String url, String mimetype) {
			String sBase = new File(sName).getName();
			if (sBase.length() == 0 || sBase.equals(".") || sBase.equals("..")) {
				sBase = URLUtil.guessFileName(url, null, mimetype);
			}
			return sBase;
		}
		  
	}
	//End-----Download Function

	private void playSound(){
		// One Intent is kept and reused; each start call sends it to SoundService with the
		// "playing" extra.
		if(soundIntent == null) {
			soundIntent = new Intent(MainActivity.this, SoundService.class);
		}
		soundIntent.putExtra("playing", true);
		startService(soundIntent);

	}

	// Does nothing unless playSound has run at least once.
	private void pauseSound(){
		if(soundIntent != null) {
			soundIntent.putExtra("playing", false);
			startService(soundIntent);
		}

	}

	// Finds this app's process among the running ones; true only when its importance is exactly
	// IMPORTANCE_BACKGROUND. Foreground, visible and other levels give false, and a process not in
	// the list also gives false.
	public static boolean isBackground(Context context) {
		boolean bFlag = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(context.getPackageName())) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
					Log.i("后台", appProcess.processName);
					bFlag = true;
				} else {
					Log.i("前台", appProcess.processName);
					bFlag = false;
				}
				break;
			}
		}
		return bFlag;
	}

	//横竖屏动态隐藏工具栏
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Mirrors onCreate's orientation setup. It runs only for configuration changes the
		// activity handles itself; otherwise the activity is recreated and onCreate applies the
		// same layout.
		super.onConfigurationChanged(newConfig);
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			view_status.setVisibility(View.GONE);
			FrameLayout fl = findViewById(android.R.id.tabcontent);
			fl.setPadding(0, 0, 0, 0);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏

			view_status.setVisibility(View.VISIBLE);
			FrameLayout fl = findViewById(android.R.id.tabcontent);
			fl.setPadding(0, 150, 0, 0);
			WindowManager.LayoutParams attr = getWindow().getAttributes();
			attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attr);
		}
	}
}

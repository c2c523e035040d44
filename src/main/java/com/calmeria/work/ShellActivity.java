/*
 * Hosts one WebView in an activity, rebuilds it from scratch on every reload, and keeps it
 * disabled under a status overlay until the page proves it is ready. replaceWeb builds and
 * configures the view. The WebView clients feed page events into shared flags (loading, finished,
 * documentFailed, reconnecting) and an attempt counter. A probe runnable, posted every 300 ms,
 * runs checkDocument to decide when to reveal the page or report failure. Asynchronous callbacks
 * capture the current view and attempt number and return early once either has changed, so late
 * results from a replaced view are dropped.
 */
package com.calmeria.work;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses must supply entry and mainScreen; the protected hooks default to no-ops or overlay
 * updates and are called at fixed points in the load cycle.
 */
abstract class ShellActivity extends Activity {
    final Handler ui = new Handler(Looper.getMainLooper());
    LinearLayout root;
    FrameLayout stage;
    WebView web;
    StatusView status;
    Media media;
    ExternalBrowser externalBrowser;
    /**
     * Generation counter, raised on each rebuild, page start, error, reconnect and destroy;
     * callbacks compare a captured copy against it to discard stale work.
     */
    int attempt = 0;
    boolean destroyed = false;
    /**
     * True from a rebuild until finishPaint reveals the page or a failure clears it; while true,
     * progress goes to the native overlay instead of the page.
     */
    boolean loading = true;
    boolean documentFailed = false;
    boolean finished = false;
    private String requestedUrl = "", adapter = "", childAdapter = "";
    /**
     * Elapsed-realtime millisecond limit for checkDocument, set to now plus 30000 on rebuild and
     * on each page start while loading.
     */
    private long deadline;
    /**
     * Silent reconnects since the last resetRecovery; only the value zero permits one.
     */
    private int recoveries;
    /**
     * True between scheduling a silent reconnect and the rebuild; page callbacks and further
     * failures are ignored meanwhile.
     */
    private boolean reconnecting;
    /**
     * Remembered so a silent reconnect repeats the same cache choice.
     */
    private boolean bypassCache;
    abstract String entry();
    abstract boolean mainScreen();
    protected boolean documentBlocked() { return false; }
    protected void documentStarting() {}
    protected void documentProgress(int value) { status.progress(value); }
    protected void ready() {}
    protected void unavailable() {}
    protected void connectionStarting() { status.loading(mainScreen()); }
    protected String documentStateScript() { return ""; }
    protected void installBridge(WebView view) {}
    protected void pageMessage(String value) {}
    protected void toolbar(LinearLayout root) {}
    /**
     * One shared instance, so removeCallbacks can cancel a pending poll before a new one is
     * posted.
     */
    private final Runnable probe = this::checkDocument;
    @Override public void onCreate(Bundle state) {
        // With the decor no longer fitting system windows, the root's inset listener below must
        // supply the padding.
        super.onCreate(state); Window w = getWindow(); WindowCompat.setDecorFitsSystemWindows(w, false);
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(w, w.getDecorView()); c.setAppearanceLightStatusBars(true); c.setAppearanceLightNavigationBars(true);
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xfff4f7fc);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v,i) -> {
            Insets b=i.getInsets(WindowInsetsCompat.Type.systemBars()|WindowInsetsCompat.Type.displayCutout());
            // Bottom padding takes the larger of the system-bar and keyboard insets, keeping
            // content above the keyboard when it is open.
            int bottom=Math.max(b.bottom, i.getInsets(WindowInsetsCompat.Type.ime()).bottom); v.setPadding(b.left, b.top, b.right, bottom); return i;});
        toolbar(root);
        // Height 0 with weight 1 gives the stage all space left below the toolbar.
        stage=new FrameLayout(this); root.addView(stage,new LinearLayout.LayoutParams(-1,0,1));
        // The overlay's retry action resets recovery first, so a user retry again earns one silent
        // reconnect.
        setContentView(root); status=new StatusView(this,()->{resetRecovery();reload(false);}); media=new Media(this); try {
            childAdapter=asset("page-container-child.js"); String container=asset("page-container.js"), cleanup=asset("resource-cleanup.js"), nativeAdapter=asset("native-adapter.js"), desktop=asset("desktop-native.js");
            // The child script is embedded as a JSON-quoted string on a window property, and the
            // other scripts are concatenated after it in a fixed order.
            adapter="window.__gtxChildSource="+org.json.JSONObject.quote(childAdapter)+";\n"+container+"\n"+cleanup+"\n"+nativeAdapter+"\n"+desktop;
            // A window flag makes repeat injection install the motion bundle once; installation
            // waits for DOMContentLoaded if the document is still parsing.
            String motion="(function(){if(window.__gtxLoginMotionBundled)return;window.__gtxLoginMotionBundled=true;function install(){if(window.GTXLoginMotion)return;window.__gtxLoginMotionCSS="+org.json.JSONObject.quote(asset("login-motion.css"))+";\n"+asset("login-motion.js")+"\n}if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',install,{once:true});else install();})();";
            adapter+="\n"+motion;
        } catch (IOException e) { throw new IllegalStateException(e); }
        // From API 33 back gestures reach navigateBack through the dispatcher; older versions use
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        reload(false);
    }
    private static byte[] readSmall(InputStream in) throws IOException { ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] b=new byte[4096]; int n; while ((n=in.read(b))!=-1) out.write(b,0,n); return out.toByteArray(); }
    /**
     * A missing or unreadable asset throws IOException, which onCreate turns into
     * IllegalStateException.
     */
    protected final String asset(String name) throws IOException { try (InputStream i=getAssets().open(name)) { return new String(readSmall(i),StandardCharsets.UTF_8);}}
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    protected final void resetRecovery() { recoveries = 0; reconnecting = false; }
    void reload(boolean clearCache) { replaceWeb(clearCache); }
    /**
     * Any earlier view is stopped, optionally cache-cleared, blanked, detached and destroyed
     * before the state flags are reset and a new view is built.
     */
    final void replaceWeb(boolean clearCache) {
        if (destroyed) return;
        bypassCache = clearCache;
        reconnecting = false;
        releaseExternal(clearCache);
        // Raising attempt invalidates callbacks still queued for the outgoing view.
        attempt++; ui.removeCallbacks(probe); media.cancelChooser();
        if (web != null) {
            web.stopLoading();
            if (clearCache) web.clearCache(true);
            web.loadUrl("about:blank");
            stage.removeView(web);
            web.destroy();
        }
        web=null; loading=true; finished=false; documentFailed=false; connectionStarting();
        // Removing all views also detaches the status overlay, which is re-added above the new
        // view further down.
        stage.removeAllViews(); web=new WebView(this);
        // Stays disabled and hidden from accessibility until finishPaint enables it.
        web.setBackgroundColor(0xfff4f7fc); web.setEnabled(false); web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(true); s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // LOAD_NO_CACHE applies only for a forced reload; finishPaint restores LOAD_DEFAULT after
        // the reveal.
        s.setCacheMode(clearCache ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT); s.setTextZoom(100); s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true); s.setSupportZoom(true); s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setSupportMultipleWindows(true); s.setUserAgentString(s.getUserAgentString()+" GTXShell/1.0.31");
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web,true);
        WebView.setWebContentsDebuggingEnabled(false);
        web.setWebViewClient(new WebViewClient(){
            // Only main-frame requests can be intercepted; subframe navigations always proceed.
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){ return r.isForMainFrame() && navigate(r.getUrl().toString(), r.hasGesture()); }
            @SuppressWarnings("deprecation") public boolean shouldOverrideUrlLoading(WebView v, String url){ return navigate(url, true); }
            // Events from a replaced view, a blocked document or a pending reconnect are ignored;
            // the deadline and probe restart only while still loading.
            public void onPageStarted(WebView v, String u, Bitmap i){ if (v!=web || documentBlocked() || reconnecting)return; attempt++; finished=false; documentFailed=false; requestedUrl=u; documentStarting(); if(loading){deadline=SystemClock.elapsedRealtime()+30000L; ui.removeCallbacks(probe); ui.postDelayed(probe,300L);} injectAdapter(v); }
            // Cookies are flushed after every finished page; progress jumps to 96 so only the
            // reveal reports 100.
            public void onPageFinished(WebView v,String u){ if(v!=web || documentBlocked() || reconnecting)return; injectAdapter(v); finished=true; if(loading){documentProgress(96); checkDocument();} CookieManager.getInstance().flush(); }
            // A main-frame network error is a retryable failure; a failed stylesheet or script
            // during loading sets documentFailed, which the next poll turns into a failure.
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e){if(v==web && !documentBlocked()){ if(r.isForMainFrame()){ connectionFailed("连接暂时中断了，你可以重新试一下。",true); } else if(loading&&critical(r.getUrl()))documentFailed=true; }}
            // Only used below API 23, where the request-based overload is not delivered.
            @SuppressWarnings("deprecation") public void onReceivedError(WebView v,int c,String d,String u){ if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M&&v==web) connectionFailed("连接暂时中断了，你可以重新试一下。",true); }
            // Only status 500 or above is retryable, so a 503 gets one silent reconnect while a
            // 404 goes straight to the error.
            public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e){ if(v==web){ if(r.isForMainFrame()){ connectionFailed("网页暂时无法打开（"+e.getStatusCode()+"），请稍后重试。",e.getStatusCode()>=500); } else if(loading&&critical(r.getUrl()))documentFailed=true; } }
            // The request is always cancelled; the error is shown only while loading.
            public void onReceivedSslError(WebView v,SslErrorHandler h,SslError e){h.cancel(); if(v==web&&loading) showError("安全连接验证失败，请检查手机时间和网络后重试。");}
            // Returning true keeps the app alive; nulling web stops later polls and callbacks for
            // the dead view.
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d){if(v==web){stage.removeView(v);v.destroy();web=null;showError("网页已停止响应，请重新连接。");}return true;}
        });
        web.setWebChromeClient(new WebChromeClient(){
            // Progress is capped at 95; after loading it is forwarded to the page container
            // script.
            public void onProgressChanged(WebView v,int p){if(v!=web||documentBlocked()||reconnecting)return;injectAdapter(v);if(loading)documentProgress(Math.min(95,p)); else v.evaluateJavascript("window.GTXPageContainer&&GTXPageContainer.progress("+Math.min(95,p)+");",null);}
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams p){ media.chooseHtml(callback,p); return true; }
            // Dismissing the dialog cancels the result, so the page's script is not left waiting.
            public boolean onJsAlert(WebView v,String u,String m,JsResult r){new AlertDialog.Builder(ShellActivity.this).setMessage(m).setPositiveButton("确定",(d,w)->r.confirm()).setOnCancelListener(d->r.cancel()).show();return true;}
            public boolean onJsConfirm(WebView v,String u,String m,JsResult r){new AlertDialog.Builder(ShellActivity.this).setMessage(m).setPositiveButton("确定",(d,w)->r.confirm()).setNegativeButton("取消",(d,w)->r.cancel()).setOnCancelListener(d->r.cancel()).show();return true;}
            // Returning false declines every new-window request.
            public boolean onCreateWindow(WebView v,boolean dialog,boolean gesture,Message result){ return false; }
        });
        web.setDownloadListener((u,ua,cd,m,l)->media.download(u,ua,cd,m));
        stage.addView(web,new FrameLayout.LayoutParams(-1,-1)); stage.addView(status,new FrameLayout.LayoutParams(-1,-1));
        installBridge(web);
        // On the main screen, where supported, the child script runs at document start on every
        // origin and the full adapter only on Policy.ORIGIN; otherwise injectAdapter covers
        // injection.
        if(mainScreen()&&WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")){ WebViewCompat.addDocumentStartJavaScript(web,childAdapter,Collections.singleton("*")); WebViewCompat.addDocumentStartJavaScript(web,documentStateScript()+adapter,Collections.singleton(Policy.ORIGIN)); }
        // The cache-busting parameter is appended with '&', so the entry value needs an existing
        // query. For example, '…?a=1' becomes '…?a=1&__gtx_reload=' followed by the current
        // milliseconds.
        requestedUrl=entry()+(clearCache?"&__gtx_reload="+System.currentTimeMillis():""); deadline=SystemClock.elapsedRealtime()+30000L;
        if(clearCache){ Map<String,String> h=new HashMap<>(); h.put("Cache-Control","no-cache, no-store"); h.put("Pragma","no-cache"); web.loadUrl(requestedUrl,h); } else web.loadUrl(requestedUrl);
        ui.postDelayed(probe,300L);
    }
    /**
     * Uses the path only, so query strings are ignored; a null path is not critical.
     */
    private static boolean critical(Uri u){String p=u.getPath();return p!=null&&(p.endsWith(".css")||p.endsWith(".js")||p.endsWith(".mjs"));}
    /**
     * Runs only on the main screen, for the current view, when Policy.trusted accepts the view's
     * present URL.
     */
    private void injectAdapter(WebView v){ if(mainScreen()&&v==web&&Policy.trusted(v.getUrl()))v.evaluateJavascript(documentStateScript()+adapter,null); }
    /**
     * Returns true to cancel the WebView load. Non-main screens, trusted URLs during loading and
     * same-document moves proceed; other URLs go to openBrowser. An IllegalArgumentException from
     * the checks cancels the load, and only gesture-driven mailto: or tel: links are handed to the
     * system.
     */
    private boolean navigate(String url,boolean gesture){
        try{
            Policy.web(url);
            if (!mainScreen() || (loading && Policy.trusted(url))) return false;
            if (web != null && Policy.sameDocument(web.getUrl(), url)) return false;
            openBrowser(url);
        }catch(IllegalArgumentException e){if(gesture&&(url.startsWith("mailto:")||url.startsWith("tel:")))try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(ActivityNotFoundException ex){Toast.makeText(this,"手机上没有可打开此链接的应用",Toast.LENGTH_SHORT).show();}}
        return true;
    }
    /**
     * Internal pages open in the page container and close any external browser; other URLs reuse
     * one lazily created ExternalBrowser.
     */
    void openBrowser(String url){
        Policy.web(url);
        if(web==null)throw new IllegalStateException("工作台尚未就绪");
        if(Policy.internalPage(url)){ if(externalBrowser!=null)externalBrowser.close(); web.evaluateJavascript("window.GTXPageContainer&&GTXPageContainer.open("+org.json.JSONObject.quote(url)+");",null); return; }
        if(externalBrowser==null)externalBrowser=new ExternalBrowser(this); externalBrowser.open(url);
    }
    void releaseExternal(boolean wait){ if(externalBrowser!=null){externalBrowser.dispose(wait);externalBrowser=null;} }
    /**
     * CATEGORY_BROWSABLE limits the intent to browser-capable apps; a toast covers the case where
     * none exists.
     */
    void openSystemBrowser(String url){Policy.web(url);try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));}catch(ActivityNotFoundException e){Toast.makeText(this,"手机上没有可打开此链接的浏览器",Toast.LENGTH_SHORT).show();}}
    // Polls the page until its stylesheets are ready, then waits for two frames before revealing it.
    private void checkDocument(){ui.removeCallbacks(probe);if(destroyed||!loading||web==null)return;if(documentFailed){connectionFailed("网页资源未能完整加载，请重新连接再试。",true);return;}if(SystemClock.elapsedRealtime()>deadline){connectionFailed("网页资源未能完整加载，请重新连接再试。",true);return;}WebView current=web;int token=attempt;String expected=requestedUrl;
        // The page must be at the requested URL, ignoring the fragment; a page-defined readiness
        // function overrides the default stylesheet test. Results arrive JSON-encoded, hence the
        // quoted comparisons.
        if(finished)current.evaluateJavascript("(function(){if(location.href.split('#')[0]!=="+org.json.JSONObject.quote(expected.split("#",2)[0])+")return 'loading';if(window.__gtxNativeDocumentReady)return __gtxNativeDocumentReady();return document.readyState==='complete'&&Array.from(document.querySelectorAll('link[rel=stylesheet]')).every(x=>x.disabled||x.sheet)?'ready':'loading';})()",value->{if(destroyed||web!=current||token!=attempt||!loading)return;if("\"error\"".equals(value))connectionFailed("网页资源未能完整加载，请重新连接再试。",true);else if("\"ready\"".equals(value)){current.evaluateJavascript("requestAnimationFrame(()=>requestAnimationFrame(()=>{window.__gtxPainted=true}));",null);ui.postDelayed(()->finishPaint(current,token),80);}});
        // Reposts every 300 ms while loading, so a 30-second deadline allows roughly a hundred
        // polls.
        ui.postDelayed(probe,300L);}
    // The first retryable failure triggers one silent reconnect; later ones show the error.
    void connectionFailed(String message,boolean retry){if(destroyed||documentBlocked()||reconnecting)return;if(loading&&retry&&recoveries==0){recoveries++;int token=++attempt;loading=false;finished=false;reconnecting=true;ui.removeCallbacks(probe);status.updatePhase("正在重新连接");ui.postDelayed(()->{if(!destroyed&&token==attempt&&!documentBlocked())replaceWeb(bypassCache);},600L);}else showError(message);}
    /**
     * If the double-frame flag is not yet true, nothing changes and the next poll tries again.
     * Once it is set, loading ends, and 120 ms later the view is enabled, the overlay hidden and
     * ready called.
     */
    private void finishPaint(WebView current,int token){if(destroyed||web!=current||token!=attempt||!loading||documentBlocked())return;current.evaluateJavascript("window.__gtxPainted===true",value->{if(!"true".equals(value)||destroyed||web!=current||token!=attempt||!loading||documentFailed||documentBlocked())return;loading=false;current.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);ui.removeCallbacks(probe);documentProgress(100);ui.postDelayed(()->{if(!destroyed&&web==current&&token==attempt&&!documentFailed&&!documentBlocked()){current.setEnabled(true);current.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);status.setVisibility(View.GONE);ready();}},120L);});}
    /**
     * Raising attempt discards pending readiness checks; the message is suppressed while a
     * reconnect is pending.
     */
    void showError(String message){if(documentBlocked()||reconnecting)return;attempt++;loading=false;ui.removeCallbacks(probe);status.error(message);unavailable();}
    /**
     * The external browser gets the back action first, then the page container, then any global
     * back function in the page.
     */
    void navigateBack(){ if(externalBrowser==null||!externalBrowser.back())if(web!=null)web.evaluateJavascript("if(!(window.GTXPageContainer&&GTXPageContainer.back())){if(typeof back==='function'){back();}}",null); }
    @Override public void onBackPressed(){navigateBack();}
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);media.result(requestCode,resultCode,data);}    
    /**
     * Pause and resume are passed to both the page view and the external browser.
     */
    @Override public void onRequestPermissionsResult(int requestCode,String[]permissions,int[]results){super.onRequestPermissionsResult(requestCode,permissions,results);media.permissions(requestCode);}    @Override protected void onPause(){super.onPause();if(web!=null)web.onPause();if(externalBrowser!=null)externalBrowser.pause();}
    @Override protected void onResume(){super.onResume();if(web!=null)web.onResume();if(externalBrowser!=null)externalBrowser.resume();}
    /**
     * destroyed is set first, so callbacks already queued return early; removing all handler
     * messages drops pending probes and reconnects.
     */
    @Override protected void onDestroy(){destroyed=true;attempt++;releaseExternal(false);ui.removeCallbacksAndMessages(null);if(media!=null)media.dispose();if(web!=null){web.stopLoading();stage.removeView(web);web.destroy();web=null;}super.onDestroy();}
}

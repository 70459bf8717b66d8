/*
 * Drives the app's WebViewClient from real HTTP(S) traffic: loadUrl and postUrl queue load on the
 * main looper, which follows redirects itself, requests script sources without running them and
 * keeps the last page and its input fields for the test helpers.
 */
package com.garrobex.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the WebView's renderer: loads pages over HTTP(S) from this machine, with the
 * CookieManager's cookies and the extra headers, passes each redirect through the client's
 * shouldOverrideUrlLoading and each request through shouldInterceptRequest, and reports
 * onPageStarted, onPageFinished and onReceivedError on the main thread. It runs no JavaScript;
 * it keeps the last page so that the start can show its text and submit its form.
 */
@Implements(WebView.class)
public class ShadowRendererWebView extends ShadowWebView {
    private static final Pattern INPUT = Pattern.compile("<input\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern FORM = Pattern.compile("<form\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern SCRIPT = Pattern.compile("<script\\b[^>]*src=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);

    /** The last page any renderer showed, for the start. */
    public static volatile ShadowRendererWebView lastShown;

    /** The scripts the app asked the page to run (the renderer runs none). */
    public final List<String> scripts = new ArrayList<>();

    @RealObject private WebView realView;
    private String currentUrl;
    private String page = "";
    private final Map<String, String> fields = new LinkedHashMap<>();

    @Override
    @Implementation
    protected void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        navigate(url, headers, null);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        super.loadUrl(url, null);
        navigate(url, null, postData);
    }

    @Override
    @Implementation
    protected String getUrl() {
        return currentUrl;
    }

    @Override
    @Implementation
    protected void reload() {
        super.reload();
        if (currentUrl != null) {
            navigate(currentUrl, getLastAdditionalHttpHeaders(), null);
        }
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }

    /** The page's prompt(message, defaultValue), as its script would call it; returns the answer. */
    public String prompt(String message, String defaultValue) {
        String[] answer = new String[1];
        JsPromptResult result = ReflectionHelpers.callConstructor(JsPromptResult.class,
                ReflectionHelpers.ClassParameter.from(JsResult.ResultReceiver.class, (JsResult.ResultReceiver) done ->
                        answer[0] = ReflectionHelpers.callInstanceMethod(done, "getStringResult")));
        // With no chrome client, or when onJsPrompt returns false, the page gets null here,
        // whereas Android's WebView then shows its own prompt dialog.
        boolean handled = getWebChromeClient() != null
                && getWebChromeClient().onJsPrompt(realView, currentUrl, message, defaultValue, result);
        return handled ? answer[0] : null;
    }

    /**
     * Calls a method of a JavaScript interface the app added, as the page's script would: on the
     * bridge's own thread, with the arguments converted from text. Returns its result.
     */
    public Object call(String interfaceName, String method, String... args) throws Exception {
        Object target = getJavascriptInterface(interfaceName);
        if (target == null) {
            throw new IllegalArgumentException("no interface " + interfaceName);
        }
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length
                    && candidate.isAnnotationPresent(JavascriptInterface.class)) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = candidate.getParameterTypes()[i];
                    // Only int and boolean parameters are converted from the text; any other
                    // parameter type gets the raw string, whereas Android's bridge converts
                    // JavaScript numbers to any numeric type.
                    values[i] = type == int.class ? Integer.valueOf(args[i])
                            : type == boolean.class ? Boolean.valueOf(args[i]) : args[i];
                }
                FutureTask<Object> bridge = new FutureTask<>(() -> candidate.invoke(target, values));
                new Thread(bridge, "JavaBridge").start();
                return bridge.get();
            }
        }
        throw new IllegalArgumentException("no method " + interfaceName + "." + method + " with " + args.length + " arguments");
    }

    /** Follows a link on the page, as the user's tap would: the client may take it over. */
    public void follow(String url) {
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient() != null ? getWebViewClient() : new WebViewClient();
            if (!client.shouldOverrideUrlLoading(realView, url)) {
                load(url, getLastAdditionalHttpHeaders(), null);
            }
        });
    }

    /** Opens a new window for the URL, as the page's window.open would. */
    public void openWindow(String url) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Message message = Message.obtain(new Handler(Looper.getMainLooper()));
            message.obj = realView.new WebViewTransport();
            // The new window loads as soon as onCreateWindow returns true, whether or not the app
            // sends the message, whereas Android's WebView waits for resultMsg.sendToTarget() with
            // the new WebView in the transport.
            if (getWebChromeClient() != null && getWebChromeClient().onCreateWindow(realView, false, true, message)) {
                WebView window = ((WebView.WebViewTransport) message.obj).getWebView();
                ((ShadowRendererWebView) Shadow.extract(window)).follow(url);
            }
        });
    }

    /** The URL of the page shown. */
    public String currentUrl() {
        return currentUrl;
    }

    /** The fields of the page's form as they stand. */
    public Map<String, String> fields() {
        Map<String, String> shown = new LinkedHashMap<>(fields);
        shown.replaceAll((name, value) -> name.contains("password") || name.contains("secret") ? "***" : value);
        return shown;
    }

    /** The text of the page shown, without its markup. */
    public String pageText() {
        return page.replaceAll("(?is)<(script|style)\\b.*?</\\1>", " ").replaceAll("<[^>]*>", " ")
                .replaceAll("&nbsp;", " ").replaceAll("\\s+", " ").trim();
    }

    /** Types a value into the named field of the page's form. */
    public void type(String name, String value) {
        fields.put(name, value);
    }

    /** Submits the page's form with its fields as they stand. */
    public void submitForm() {
        Matcher form = FORM.matcher(page);
        if (!form.find()) {
            return;
        }
        String action = attribute(form.group(1), "action");
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(encode(field.getKey())).append('=')
                    .append(encode(field.getValue()));
        }
        String target;
        try {
            target = action == null ? currentUrl : new URL(new URL(currentUrl), action).toString();
        } catch (IOException e) {
            return;
        }
        if ("get".equalsIgnoreCase(attribute(form.group(1), "method"))) {
            loadUrl(target + "?" + body);
        } else {
            postUrl(target, body.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void navigate(String url, Map<String, String> headers, byte[] postData) {
        new Handler(Looper.getMainLooper()).post(() -> load(url, headers, postData));
    }

    private void load(String url, Map<String, String> headers, byte[] postData) {
        WebViewClient client = getWebViewClient() != null ? getWebViewClient() : new WebViewClient();
        currentUrl = url;
        if (url.startsWith("about:")) {
            show(url, "");
        }
        client.onPageStarted(realView, url, null);
        try {
            for (int hops = 0; hops < 20 && !url.startsWith("about:"); hops++) {
                // Only the String overloads of shouldInterceptRequest and shouldOverrideUrlLoading
                // are called, so a client that overrides only the WebResourceRequest versions is
                // never consulted, unlike on Android, where those versions are called first.
                WebResourceResponse intercepted = client.shouldInterceptRequest(realView, url);
                if (intercepted != null) {
                    show(url, new String(SignInServer.readAll(intercepted.getData()), StandardCharsets.UTF_8));
                    break;
                }
                HttpURLConnection connection = open(url, headers);
                if (postData != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(postData);
                    }
                }
                int status = connection.getResponseCode();
                storeCookies(url, connection);
                String location = connection.getHeaderField("Location");
                if (status >= 300 && status < 400 && location != null) {
                    connection.disconnect();
                    url = URI.create(url).resolve(location).toString();
                    postData = null;
                    if (client.shouldOverrideUrlLoading(realView, url)) {
                        return;
                    }
                    if (!url.startsWith("http")) {
                        client.onReceivedError(realView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unsupported scheme", url);
                        break;
                    }
                    currentUrl = url;
                    continue;
                }
                // A 4xx or 5xx page is shown like any other, with no error callback, whereas
                // Android also reports it to onReceivedHttpError.
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                show(url, in == null ? "" : new String(SignInServer.readAll(in), StandardCharsets.UTF_8));
                loadScripts(client, url);
                break;
            }
        } catch (UnknownHostException e) {
            // Errors go only to the four-argument onReceivedError; Android calls the
            // WebResourceRequest overload, which reaches this one only through its default body,
            // and a certificate failure lands here as ERROR_IO instead of in onReceivedSslError.
            client.onReceivedError(realView, WebViewClient.ERROR_HOST_LOOKUP, e.toString(), url);
        } catch (ConnectException e) {
            client.onReceivedError(realView, WebViewClient.ERROR_CONNECT, e.toString(), url);
        } catch (IOException e) {
            client.onReceivedError(realView, WebViewClient.ERROR_IO, e.toString(), url);
        } catch (Exception e) {
            client.onReceivedError(realView, WebViewClient.ERROR_UNKNOWN, e.toString(), url);
        }
        client.onPageFinished(realView, currentUrl);
    }

    private void show(String url, String html) {
        currentUrl = url;
        page = html;
        fields.clear();
        Matcher input = INPUT.matcher(html);
        while (input.find()) {
            String name = attribute(input.group(1), "name");
            if (name != null) {
                String value = attribute(input.group(1), "value");
                fields.put(name, value == null ? "" : value);
            }
        }
        lastShown = this;
    }

    /** Scripts are requested like a browser would (the client may answer them itself); none is run. */
    private void loadScripts(WebViewClient client, String base) throws Exception {
        // Only script src URLs are requested; stylesheets, images and frames that a browser would
        // also fetch are not.
        Matcher script = SCRIPT.matcher(page);
        while (script.find()) {
            String src = new URL(new URL(base), script.group(1)).toString();
            if (client.shouldInterceptRequest(realView, src) == null) {
                HttpURLConnection connection = open(src, null);
                connection.getResponseCode();
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection open(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Only the CA in the app's assets is trusted, not the system store that Android's WebView
        // uses.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(trustStandInCa().getSocketFactory());
        }
        connection.setInstanceFollowRedirects(false);
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (getSettings().getUserAgentString() != null) {
            connection.setRequestProperty("User-Agent", getSettings().getUserAgentString());
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    private static void storeCookies(String url, HttpURLConnection connection) {
        List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
        for (String cookie : cookies == null ? new ArrayList<String>() : cookies) {
            CookieManager.getInstance().setCookie(url, cookie);
        }
    }

    private static SSLContext standInCa;

    /** An SSL context trusting only the stand-in CA, made once. */
    private static synchronized SSLContext trustStandInCa() throws Exception {
        if (standInCa != null) {
            return standInCa;
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null);
        try (InputStream in = new FileInputStream("src/main/assets/certs/ca.pem")) {
            store.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        standInCa = context;
        return context;
    }

    private static String attribute(String tag, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(tag);
        return m.find() ? m.group(1).replace("&amp;", "&").replace("&quot;", "\"") : null;
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

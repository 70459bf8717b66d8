/*
 * Logs in to a local broker over HTTP on the loopback port and reports the outcome through
 * in-process local broadcasts. Each public constructor picks a mode (token, password or empty
 * password) and delegates to one private constructor that settles the flags and builds the extras
 * bundle. Once executed, the task runs sendLoginRequest on a worker thread, which posts a
 * multipart form and reads the whole reply. An empty reply produces a failure broadcast right
 * there; otherwise handleResponse parses the JSON, may update the application's device session,
 * and sends one result broadcast from its finally block, plus a device-ready broadcast on success.
 */
package com.garrobex.blend.devicelogin;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.garrobex.blend.BlendApplication;
import com.garrobex.blend.BuildConfigHelper;
import com.garrobex.blend.Logger;
import com.garrobex.blend.MultipartBuilder;
import com.garrobex.blend.Utils;
import com.garrobex.pp2p.PP2PDevice;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance carries the inputs for one request and reads them again when it picks the
 * broadcast action, so the fields set in the constructor decide both the form fields and the
 * result.
 */
public class LoginToDeviceTask extends AsyncTask<Void, Void, Void> {
    /**
     * The broker listens on the device's own loopback address, so the request never leaves the
     * device.
     */
    private final String loginUrl = "http://127.0.0.1:2708/auth/broker/login";
    private String password;
    private String credential;
    private boolean remember;
    private boolean tokenLogin;
    private Context context;
    private Bundle extras;
    private String token;
    private boolean clearSession;

    //Login without password since token will prevail
    public LoginToDeviceTask(String token, String credential, Context context, boolean clearSession, Bundle extras) {
        // The password is null here because the token is sent instead; remember and tokenLogin are
        // passed as true but are overridden when clearSession is set.
        this(token, null, credential, true, true, context, clearSession, extras);
    }

    private LoginToDeviceTask(String token, String password, String credential, boolean remember,
                              boolean tokenLogin, Context context, boolean clearSession, Bundle extras) {
        this.token = token;
        this.password = password;
        this.credential = credential;
        this.remember = remember;
        this.tokenLogin = tokenLogin;
        // A clearing login always sends a bare password with no remember field, so both flags are
        // forced off even when a token-mode constructor asked for them.
        if (clearSession) {
            this.tokenLogin = false;
            this.remember = false;
        }
        this.context = context;
        // The caller's mappings are copied into a fresh Bundle, so adding the credential below
        // does not change the caller's Bundle; a null extras simply leaves only the credential.
        this.extras = new Bundle();
        this.clearSession = clearSession;
        if (extras != null) {
            this.extras.putAll(extras);
        }
        // Every broadcast built from extras therefore carries the credential, including both
        // failure paths.
        this.extras.putString("com.garrobex.blend.intent.extra.CREDENTIAL", credential);
    }

    //Login with password and possibly remember login
    public LoginToDeviceTask(String password, boolean remember, String credential,
                             Context context, boolean clearSession, Bundle extras) {
        // tokenLogin is false, so the form sends the password and, unless clearSession is set, a
        // remember field when remember is true.
        this(null, password, credential, remember, false, context, clearSession, extras);
    }

    //Login with an empty password
    public LoginToDeviceTask(boolean remember, String credential,
                             Context context, boolean clearSession, Bundle extras) {
        // Passing the empty literal is what later selects the NO_PASSWORD broadcast actions, which
        // test the password against the empty literal with ==.
        this(null, "", credential, remember, false, context, clearSession, extras);
    }

    /**
     * I/O failures are only logged; they leave the response empty, which then leads to the failure
     * broadcast below rather than an exception reaching the caller.
     */
    private void sendLoginRequest() {
        final String LOG_TAG = "LoginToDeviceTask";

        URL url;
        HttpURLConnection urlConnection = null;
        OutputStreamWriter out = null;
        BufferedReader reader = null;
        StringBuilder loginResponse = new StringBuilder();

        try {
            url = new URL(loginUrl);
            // The boundary is "b" plus a rounded random number below 1e9; for example a random
            // value of 0.5 gives "b500000000". The same string goes into the Content-type header
            // and the builder, so the two must stay in step.
            String boundary = String.format("b%d", Math.round(Math.random() * 1e9));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            // The credential travels as a header, separate from the form body.
            urlConnection.setRequestProperty("PP2PAuth", credential);
            urlConnection.setRequestProperty("Content-type", "multipart/form-data; boundary=" + boundary);

            MultipartBuilder multipartBuilder = new MultipartBuilder(boundary);
            multipartBuilder.addField("perimeter", "personal");

            // Order matters: clearSession wins over tokenLogin, and only the last branch can add
            // remember.
            if (clearSession) {
                multipartBuilder.addField("password", password);
            }
            else if (tokenLogin) {
                multipartBuilder.addField("token", token);
            }
            else {
                multipartBuilder.addField("password", password);

                if (remember) {
                    multipartBuilder.addField("remember", "true");
                }
            }

            String body = multipartBuilder.build();
            // Writing the body before asking for the input stream is required, because
            // HttpURLConnection sends the request when the response is first read.
            out = new OutputStreamWriter(new BufferedOutputStream(urlConnection.getOutputStream()));
            out.write(body);
            out.flush();

            // Lines are joined without separators, which is fine for JSON but drops any line
            // breaks in the reply.
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;

            while ((line = reader.readLine()) != null) {
                loginResponse.append(line);
            }
        } catch (UnsupportedEncodingException e) {
            Logger.errorWithThrowable(LOG_TAG, "Encoding error: " + e.getLocalizedMessage(), e);
        } catch (MalformedURLException e) {
            Logger.errorWithThrowable(LOG_TAG, "URL error: " + e.getLocalizedMessage(), e);
        } catch (IOException e) {
            Logger.errorWithThrowable(LOG_TAG, "I/O error: " + e.getLocalizedMessage(), e);
        } finally {
            // Cleanup runs on success and failure alike; the reader and writer are closed before
            // the connection is released.
            Utils.closeQuietly(reader);
            Utils.closeQuietly(out);

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        String login = loginResponse.toString();

        // An empty body covers both a connection error and a reply with no content; the action is
        // picked by mode, token first, then empty password, then password.
        if ((login == null) || (login.length() == 0)) {
            Intent loginIntent;

            if (tokenLogin) {
                Logger.error(LOG_TAG, "Failed to login to device with token. No response.");
                loginIntent = new Intent("com.garrobex.blend.DeviceLoginBroadcast.TOKEN_LOGIN_FAILED");
            } else if (password == "") {
                Logger.error(LOG_TAG, "Failed to login to device with no password. No response.");
                loginIntent = new Intent("com.garrobex.blend.DeviceLoginBroadcast.NO_PASSWORD_LOGIN_FAILED");
            } else {
                Logger.error(LOG_TAG, "Failed to login to device with password. No response.");
                loginIntent = new Intent("com.garrobex.blend.DeviceLoginBroadcast.PASSWORD_LOGIN_FAILED");
            }

            // The credential is already in extras from the constructor and is put again here, so
            // both paths deliver it.
            loginIntent.putExtras(extras);
            loginIntent.putExtra("com.garrobex.blend.intent.extra.CREDENTIAL", credential);
            LocalBroadcastManager.getInstance(context).sendBroadcast(loginIntent);
        }
        else {
            handleResponse(login);
        }
    }

    /**
     * The intent starts as PASSWORD_LOGIN_FAILED and keeps that action if parsing fails or a
     * required field is missing, because the finally block sends it whatever action has been set
     * by then.
     */
    private void handleResponse(String login) {
        final String LOG_TAG = "LoginToDeviceTask";
        final String FIELD_ERROR = "error";
        final String FIELD_TOKEN = "token";
        final String FIELD_TIMEOUT = "timeout";
        final String FIELD_CURRENT_ATTEMPT = "currentAttempt";
        final String FIELD_REMOTE_ATTEMPTS = "remoteAttempts";
        final String FIELD_LOCAL_SESSION_TOKEN = "ltoken";
        final String FIELD_IS_CORP_LIABLE = "isCorpLiable";
        final String FIELD_IS_ADARP = "isAdarp";
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        Intent loginIntent = new Intent("com.garrobex.blend.DeviceLoginBroadcast.PASSWORD_LOGIN_FAILED");
        loginIntent.putExtras(extras);

        try {
            JSONObject loginResponse = new JSONObject(login);

            boolean isCorpLiable = loginResponse.optBoolean(FIELD_IS_CORP_LIABLE);
            boolean isAdarp = loginResponse.optBoolean(FIELD_IS_ADARP);

            // When both flags are true the error code is not read at all and the ADARP failure is
            // reported.
            if (isCorpLiable && isAdarp)
            {
                Logger.debug(LOG_TAG, "Failed to login to device: ADARP Login Failed");
                loginIntent.setAction("com.garrobex.blend.DeviceLoginBroadcast.ADARP_LOGIN_FAILED");
            }
            else
            {
                // optInt gives 0 when the field is absent, so a reply without an error field
                // follows the success path and then requires token and timeout.
                int error = loginResponse.optInt(FIELD_ERROR);

                if (error == 0) {
                    String authToken = loginResponse.getString(FIELD_TOKEN);

                    loginIntent.putExtra("com.garrobex.blend.intent.extra.EXTRA_AUTH_COOKIE", authToken);

                    // notify the background service that we are now connected and ready
                    broadcastDeviceReady(authToken, broadcastManager);

                    // The device-ready broadcast has already gone out by now, so a missing timeout
                    // throws after it, and the result intent keeps its default failed action while
                    // carrying the auth cookie.
                    int timeout = loginResponse.getInt(FIELD_TIMEOUT);

                    loginIntent.putExtra("com.garrobex.blend.intent.extra.EXTRA_AUTH_COOKIE_TIMEOUT", timeout);
                    if (tokenLogin) {
                        Logger.debug(LOG_TAG, "Successful login to device using token.");
                        loginIntent.setAction("com.garrobex.blend.DeviceLoginBroadcast.TOKEN_LOGIN_SUCCESS");
                    } else {
                        Logger.debug(LOG_TAG, "Successful login to device using password.");
                        if (password == "") {
                            loginIntent.setAction("com.garrobex.blend.DeviceLoginBroadcast.ACTION_BLEND_NO_PASSWORD_LOGIN_SUCCESS");
                        } else {
                            loginIntent.setAction("com.garrobex.blend.DeviceLoginBroadcast.PASSWORD_LOGIN_SUCCESS");
                        }
                    }

                    // A clearing login wipes the stored login token and the remain-signed-in
                    // setting instead of saving anything from the reply.
                    if (clearSession) {
                        BlendApplication.getInstance().getDeviceSession().setRemainSignedIn(false);
                        BlendApplication.getInstance().getDeviceSession().setLoginToken(null);
                    } else {
                        if (loginResponse.has(FIELD_LOCAL_SESSION_TOKEN)) {
                            String localSessionToken = loginResponse.getString(FIELD_LOCAL_SESSION_TOKEN);

                            loginIntent.putExtra("com.garrobex.blend.intent.extra.EXTRA_LTOKEN", localSessionToken);
                            // The session is updated only when the caller put a device into
                            // extras; without one the local token reaches the broadcast but is not
                            // stored.
                            PP2PDevice device = extras.getParcelable("com.garrobex.blend.intent.extra.DEVICE");

                            if (device != null) {
                                BlendApplication.getInstance().getDeviceSession().setLoginToken(localSessionToken);
                                BlendApplication.getInstance().getDeviceSession().setRemainSignedIn(remember);
                            }
                        }
                    }
                } else {

                    // The raw reply is logged only in non-release builds.
                    if (!BuildConfigHelper.isRelease()) {
                        Logger.debug(LOG_TAG, "Failed to login to device with error response: " + login);
                    } else {
                        Logger.debug(LOG_TAG, "Failed to login to device");
                    }

                    if (tokenLogin) {
                        loginIntent.setAction("com.garrobex.blend.DeviceLoginBroadcast.TOKEN_LOGIN_FAILED");
                    } else {
                        boolean isNoPasswordLogin = (password == "");

                        if (isNoPasswordLogin) {
                            loginIntent.setAction("com.garrobex.blend.DeviceLoginBroadcast.NO_PASSWORD_LOGIN_FAILED");
                        } else {
                            // A missing currentAttempt throws before any action is set here, so
                            // the default PASSWORD_LOGIN_FAILED action is sent.
                            int currentAttempt = loginResponse.getInt(FIELD_CURRENT_ATTEMPT);

                            loginIntent.putExtra("com.garrobex.blend.intent.extra.EXTRA_CURRENT_LOGIN_ATTEMPT", currentAttempt);
                            // Code 1 means INVALID_PASSWORD unless attempts are exhausted, code 3
                            // means MAX_ATTEMPTS directly, and any other nonzero code is a general
                            // failure.
                            switch (loginResponse.getInt(FIELD_ERROR)) {
                                case 1:
                                    loginIntent.setAction("com.garrobex.blend.DeviceLoginBroadcast.INVALID_PASSWORD");
                                    int remoteAttempts = loginResponse.getInt(FIELD_REMOTE_ATTEMPTS);

                                    // For example currentAttempt 4 with remoteAttempts 3 turns the
                                    // action into MAX_ATTEMPTS, while 3 with 3 stays
                                    // INVALID_PASSWORD.
                                    if (currentAttempt > remoteAttempts) {
                                        loginIntent.setAction("com.garrobex.blend.DeviceLoginBroadcast.MAX_ATTEMPTS");
                                    }
                                    break;
                                case 3:
                                    loginIntent.setAction("com.garrobex.blend.DeviceLoginBroadcast.MAX_ATTEMPTS");
                                    break;
                                default:
                                    loginIntent.setAction("com.garrobex.blend.DeviceLoginBroadcast.GENERAL_LOGIN_FAILURE");
                                    break;
                            }
                        }
                    }

                }
            }
        } catch (JSONException e) {
            Logger.errorWithThrowable(LOG_TAG, "Failed to login: can't parse server response.", e);
        }
        finally {
            // Sending from finally guarantees the listener gets a result even when the JSON cannot
            // be parsed.
            broadcastManager.sendBroadcast(loginIntent);
        }
    }

    /**
     * This broadcast carries only the auth cookie, not the caller's extras, and is sent before the
     * result broadcast.
     */
    private void broadcastDeviceReady(String authToken, LocalBroadcastManager broadcastManager)
    {
        Intent intent = new Intent("com.garrobex.blend.blendservice.ACTION_DEVICE_CONNECTED_AND_READY");
        intent.putExtra("com.garrobex.blend.intent.extra.EXTRA_AUTH_COOKIE", authToken);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs the whole login on the task's worker thread; results arrive only through broadcasts, so
     * nothing is returned.
     */
    @Override
    protected Void doInBackground(Void... params) {
        sendLoginRequest();

        return null;
    }
}

/*
 * Fetches a live channel's stream URL from an HTTP GraphQL endpoint for a ViewVideoPlayer
 * activity, and reports an ad context for that channel. The constructor loads credentials, app
 * name, device type and version from resources into static fields, and keeps a per-install UUID in
 * shared preferences. Every request carries two HS256 JWTs: a day-long API token and a five-minute
 * token holding the MD5 of the exact request body. GetStreamURLForID runs in the background,
 * passes the URL to buildLivePlayer and then starts SendAdContext, which posts the ad-context
 * mutation and has the activity reschedule its ad-context timers. Because most state is static, an
 * instance built with a null context reuses values loaded by an earlier one.
 */
package com.dallalor.android.source;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every field is static, so the values are shared by every helper instance and both
 * background tasks; only mContext belongs to one instance.
 */
class SyncbakAPIHelper {

    private static final char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Set only when the constructor gets a non-null context; both start methods refuse to run
     * without it and cast it to ViewVideoPlayer.
     */
    private Context mContext;
    private static String apiKey = null;
    private static String base64Secret = null;
    private static String appName = null;
    /**
     * Replaced only by a non-null, non-empty argument, so a later instance built without an ID
     * keeps the previous channel.
     */
    private static String mLiveChannelID = null;
    /**
     * Goes into the deviceId claim of both tokens; stays null if no instance has yet had a context
     * to open shared preferences.
     */
    private static String mDeviceID = null;
    private static String deviceType;
    /**
     * Written on the background thread by GetStreamURLForID and read by its onPostExecute; null
     * means the lookup failed.
     */
    private static String mVidUrlHD;
    private static String mNetwork = "";
    private static String mVersion;
    private static long mDeviceTimeOffset;
    private static SharedPreferences mSharedPrefs;
    private static JSONArray mLivestreamSchedule;

    private static String advertisingId;
    /**
     * Decides whether SendAdContext sends the advertising ID or an empty ID with isPrivate:true.
     */
    private static boolean isDevicePrivate = false;
    /**
     * Set by startGetStreamURLForID and cleared in onPostExecute, so the player is built at most
     * once per lookup started.
     */
    private static boolean mBuildPlayerFlag = false;
    private static boolean mSendAdContextFlag;



    SyncbakAPIHelper(Context ctx, String liveChannelID) {
        if (liveChannelID != null && !liveChannelID.isEmpty()) {
            mLiveChannelID = liveChannelID;
        }

        // if context was passed in then setup some static values needed for authentication.
        if (ctx != null) {
            // Resource strings and the preferences handle are stored statically; the token
            // builders read them later from background threads.
            mContext = ctx;
            apiKey = mContext.getResources().getString(R.string.syncBakApiKey);
            base64Secret = mContext.getResources().getString(R.string.syncBakBase64Secret);
            appName = mContext.getResources().getString(R.string.appStoreName);
            deviceType = mContext.getResources().getString(R.string.device_type);
            mSharedPrefs = mContext.getSharedPreferences("GDM", Context.MODE_PRIVATE);
            PackageManager manager = mContext.getPackageManager();

            Log.e("HERE", "api: " + apiKey + " secret: " + mLiveChannelID);

            try {

                // On NameNotFoundException mVersion keeps its earlier value, or null, and that is
                // what goes into the appVersion claim.
                PackageInfo info = manager.getPackageInfo(
                        mContext.getPackageName(), 0);
                mVersion = info.versionName;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Check for unique identifier for this user's Shared Preferences. If
        // doesn't exist, generate one. This is used
        // to authenticate generation of certian client tokens.
        if (mSharedPrefs != null) {
            // The first run stores a random UUID under "uuid" and later runs read it back, so the
            // device ID stays stable across launches until app data is cleared.
            if (!mSharedPrefs.contains("uuid")) {
                mDeviceID = UUID.randomUUID().toString();
                mSharedPrefs.edit().putString("uuid", mDeviceID).apply();
            } else {
                mDeviceID = mSharedPrefs.getString("uuid", "");
            }
        }
    }

    /**
     * Starts the stream lookup; its onPostExecute chains into startSendAdContext once the player
     * is built.
     */
    void startGetStreamURLForID() {
        // check for context put in in constructor.
        if (mContext != null) {
            // Clearing the ad-context flag and setting the build flag makes GetStreamURLForID's
            // onPostExecute build the player.
            mSendAdContextFlag = false;
            mBuildPlayerFlag = true;
            new GetStreamURLForID((ViewVideoPlayer) mContext).execute();
        } else {
            Log.e("GDM", "SyncbakAPIHelper - mContext was null. Cannot continue with the Syncbak live URL retrieval.");
        }
    }

    /**
     * Sends the ad context on its own; clearing mBuildPlayerFlag keeps a lookup still running from
     * building the player again.
     */
    void startSendAdContext() {

        // check for context put in in constructor.
        if (mContext != null) {
            mSendAdContextFlag = true;
            mBuildPlayerFlag = false;
            new SendAdContext((ViewVideoPlayer)mContext).execute();
        } else {
            Log.e("GDM", "SyncbakAPIHelper - mContext was null. Cannot continue with the Syncbak live URL retrieval.");
        }

    }


    /**
     * Returns an opened connection with both tokens set and, for a non-null body, the JSON body
     * already written; on IOException it shows the error dialog and returns null, so callers must
     * check for null.
     */
    private static HttpURLConnection generateSyncbakRequest(String postData, final WeakReference<ViewVideoPlayer> activityReference) {
        try {
            // The "syncbak.url" system property, when set, overrides the built-in endpoint.
            URL url = new URL(System.getProperty("syncbak.url", "https://graphql-api.aws.syncbak.com/graphql"));

            // Both tokens are built before the connection opens; the signature token is derived
            // from postData, so the body sent must be exactly the string that was hashed.
            String token = getAPIToken();
            String qToken = getQuerySignatureToken(postData);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", System.getProperty("http.agent"));
            conn.setRequestProperty("api-token", token);
            conn.setRequestProperty("query-signature-token", qToken);
            conn.setUseCaches(false);

            if (postData != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // Writing the body sends the request; the caller then reads the response code and
                // stream.
                conn.getOutputStream().write(postData.getBytes(StandardCharsets.UTF_8));
                conn.getOutputStream().close();
            }

            return conn;
        } catch (IOException e) {
            Log.e("GDM", "There was an error in generateSyncbakRequest. Error: " + e.getMessage());
            showErrorDialog(activityReference, "generateSyncbakRequest - Error: " + e.getMessage() );
            return null;
        }
    }

    /**
     * Builds a JWT valid for 86400 seconds: if iat is 1000, exp is 87400. The kid header carries
     * the API key so the server can choose the secret.
     */
    private static String getAPIToken() {
        // "phone" maps to 2 and any other device_type resource value to 4.
        int iDeviceType = deviceType.equals("phone") ? 2 : 4;
        String aud = "https://syncbak-api.aws.syncbak.com";
        long timeNow = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        long expire = timeNow + 86400; // 24 * 60 * 60;

        // Building the Payload
        Map<String, Object> payload = new HashMap<>();
        payload.put("deviceId", mDeviceID);
        payload.put("iat", timeNow);
        payload.put("exp", expire);
        payload.put("aud", aud);
        payload.put("deviceType", iDeviceType);
        payload.put("appPlatform", "roku");
        payload.put("appName", appName);
        payload.put("appVersion", mVersion);

        // Building the Header
        Map<String, Object> header = new HashMap<>();
        header.put("alg", "HS256");
        header.put("kid", apiKey);
        header.put("typ", "JWT");
        // The HMAC key is the UTF-8 bytes of the secret string itself, not base64-decoded; jjwt's
        // hmacShaKeyFor rejects keys shorter than 256 bits with a WeakKeyException.
        SecretKey key = Keys.hmacShaKeyFor(base64Secret.getBytes(StandardCharsets.UTF_8));

        // Header and claims maps replace the builder's defaults; signWith picks the HMAC-SHA
        // variant from the key length.
        return Jwts.builder().setHeader(header).setClaims(payload).signWith(key).compact();
    }

    /**
     * Signs the MD5 of the request body so the token is good only for that exact body and only for
     * 300 seconds after iat.
     */
    private static String getQuerySignatureToken(String query) {
        long timeNow = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        String hash = md5HexDigest(query);
        long expire = timeNow + 300; // 5 * 60

        // Building the Payload
        Map<String, Object> payload = new HashMap<>();
        payload.put("deviceId", mDeviceID);
        payload.put("iat", timeNow);
        payload.put("exp", expire);
        payload.put("aud", "https://syncbak-api.aws.syncbak.com");
        payload.put("hash", hash);

        // Building the Header
        Map<String, Object> header = new HashMap<>();
        header.put("alg", "HS256");
        header.put("kid", apiKey);
        header.put("typ", "JWT");
        SecretKey key = Keys.hmacShaKeyFor(base64Secret.getBytes(StandardCharsets.UTF_8));

        return Jwts.builder().setHeader(header).setClaims(payload).signWith(key).compact();
    }

    /**
     * A class independent method computing the MD5 hashcode
     *
     * @param str a String that will be hashed
     * @return a String-converted hashcode
     */


    public static String md5HexDigest(String str) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digest = messageDigest.digest(str.getBytes());
            // Signum 1 keeps the value non-negative; toString(16) drops leading zero nibbles, so a
            // digest starting with byte 0x0a gives 31 hex digits.
            String result = new BigInteger(1, digest).toString(16);
            // Left-pads with zeros to the full 32 hex digits of a 16-byte MD5 digest, so the
            // example above gains one "0".
            while (result.length() < 32) { // 40 for SHA-1
                result = "0" + result;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the whole stream as text, adding "\n" after each line including the last, and closes
     * the stream; a read error is only printed and the text read so far is returned.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }



    /**
     * Inner, non-static class so onPostExecute can call the enclosing helper's startSendAdContext;
     * the activity is held weakly so the task does not keep it alive.
     */
    public class GetStreamURLForID extends AsyncTask<Void, Void, Boolean> {

        HttpURLConnection channelsRequest;
        private WeakReference<ViewVideoPlayer> activityReference;

        GetStreamURLForID(ViewVideoPlayer context) {
            activityReference = new WeakReference<>(context);
        }

        /**
         * Always returns true; success is signalled through mVidUrlHD, which ends as the stream
         * URL, or null after any failure.
         */
        protected Boolean doInBackground(Void... params) {
            // Reset first so a failed lookup leaves null instead of the URL from an earlier run.
            mVidUrlHD = null;
            try {

                // The channel ID is spliced between escaped quotes inside the GraphQL string;
                // streamUrl asks for a URL that expires in 300 seconds.
                String postBody = "{\"query\": \"query { liveChannel (id:\\\"" + mLiveChannelID + "\\\", orEquivalent:true) { id title description callsign listImages { type url size } posterImages { type url size } isNew type status onNow { id title description episodeTitle tvRating startTime endTime duration isLooped isOffAir airDate } onNext { id title description episodeTitle tvRating startTime endTime duration isLooped isOffAir airDate } isNielsenEnabled isClosedCaptionEnabled location networkAffiliation streamUrl(expiresIn:300)} }\",\"variables\":{}}";

                channelsRequest = generateSyncbakRequest(postBody, activityReference);

                if (channelsRequest != null) {
                    // Any status other than 200 skips parsing, logs, and shows the dialog with
                    // code 125.
                    if (channelsRequest.getResponseCode() == 200) {
                        InputStream in = new BufferedInputStream(channelsRequest.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                        StringBuilder result = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                        // Lines are joined without separators, which JSON parsing does not need.
                        in.close();
                        JSONObject jObject;
                        // A parse or missing-key failure lands in the catch below, which shows the
                        // error dialog. mVidUrlHD then stays null.
                        JSONObject json = new JSONObject(result.toString().trim());
                        jObject = json.getJSONObject("data").getJSONObject("liveChannel");
                        Log.e("LIVECHANNEL ", String.valueOf(jObject));
                        if (jObject != null) {
                            mVidUrlHD = jObject.getString("streamUrl");
                        } else {
                            mVidUrlHD = "";
                        }

                    } else {
                        Log.e("GDM", "There was an error in GetStreamURLForID. channelsRequest Return code: " + channelsRequest.getResponseCode() + " Response message: " + channelsRequest.getResponseMessage());
                        showErrorDialog(activityReference, "GetStreamURLForID - channelsRequest - Error Code: 125 - Response Code: " + channelsRequest.getResponseCode()+ " Response message: " + channelsRequest.getResponseMessage());
                    }

                    // Runs for both the 200 and the error path once the status has been read.
                    channelsRequest.disconnect();

                } else {
                    Log.e("GDM", "There was an error in GetStreamURLForID channelsRequest was null. Cannot continue.");
                    showErrorDialog(activityReference, "GetStreamURLForID - Error Code: 130 - channelsRequest was null.");
                }
            } catch (IOException | JSONException e) {
                Log.e("GDM", "There was an error in GetStreamURLForID. Error: " + e.getMessage());
                showErrorDialog(activityReference, "GetStreamURLForID - Error: " + e.getMessage());
            }
            // A null result from generateSyncbakRequest has already shown a dialog there, and this
            // branch shows a second one with code 130.
            return true;
        }

        /**
         * Runs on the main thread; it builds the player even when mVidUrlHD is null, and only then
         * starts the ad-context request.
         */
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (mBuildPlayerFlag) {
                // Cleared before building so this task cannot build the player a second time.
                mBuildPlayerFlag = false;
                activityReference.get().buildLivePlayer(mVidUrlHD);
                startSendAdContext();
            }
        }
    }

    /**
     * Static nested class; the values it needs come from the helper's static fields, and it
     * reaches the activity only through the weak reference.
     */
    public static class SendAdContext extends AsyncTask<Void, Void, Boolean> {

        HttpURLConnection adCtxRequest;
        String responseBody;
        String data;
        float nextAdCtxCall = 600;
        /**
         * Captured in seconds when the task object is created, not when doInBackground runs.
         */
        long time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        private WeakReference<ViewVideoPlayer> activityReference;

        public SendAdContext(ViewVideoPlayer context) {
            activityReference = new WeakReference<>(context);
        }


        /**
         * Returns false without any network call when no channel ID is known; otherwise returns
         * true whatever the outcome, and errors are only logged, never shown in a dialog.
         */
        protected Boolean doInBackground(Void... params) {
            Log.e("Info 6", "SENDING AD CONTEXT");
            if (mLiveChannelID != null && !mLiveChannelID.isEmpty()) {
                try {


                    // Read from the secure settings under "advertising_id"; a missing value gives
                    // null, which is then concatenated as the text "null".
                    advertisingId = Settings.Secure.getString(activityReference.get().getContentResolver(), "advertising_id");
                    String watching = "";
                    String privacyAndAdv = "";
                    // Public devices send the ID with isPrivate:false; private devices send an
                    // empty ID with isPrivate:true.
                    if (!isDevicePrivate) {
                        privacyAndAdv = "advertiserId:\\\"" + advertisingId + "\\\", isPrivate:false";
                    } else {
                        privacyAndAdv = "advertiserId:\\\"\\\", isPrivate:true";
                    }

                    // Each value is spliced between escaped quotes into the GraphQL mutation; the
                    // referrer is always empty here.
                    String postBody = "{\"query\": \"mutation { updateLiveChannelAdContext(liveChannelId:\\\"" + mLiveChannelID + "\\\", appPlatform:FIRETV, appName:\\\"" + appName + "\\\", referrer:\\\"" + watching + "\\\", appVersion:\\\"" + mVersion + "\\\", usPrivacyString:\\\"1---\\\", " + privacyAndAdv + ") { code success message }}\", \"variables\":{}}";

                    Log.e("Info 6", "SENDING AD CONTEXT POST BODY:  " + postBody);
                    adCtxRequest = generateSyncbakRequest(postBody, activityReference);

                    InputStream in = new BufferedInputStream(adCtxRequest.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    in.close();
                    responseBody = result.toString().trim();
                    data = convertStreamToString(adCtxRequest.getInputStream());

                    // A status other than 200 is only logged with the body that was sent.
                    if (Objects.requireNonNull(adCtxRequest).getResponseCode() != 200) {
                        Log.e("GDM", "There was an error in SendAdContext. Status Code: " + adCtxRequest.getResponseCode() + " Response Message: " + adCtxRequest.getResponseMessage() + " postBody: " + postBody);
                    }
                    adCtxRequest.disconnect();


                } catch (IOException e) {
                    Log.e("GDM", "There was an error in SendAdContext. IO: " + e.getMessage());
                } catch (Exception e) {
                    Log.e("GDM", "There was an error in SendAdContext. Error: " + e.getMessage());
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Skips scheduling when the activity is gone; otherwise existing ad-context timers are
         * stopped before one new schedule is set, so timers do not stack.
         */
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            final ViewVideoPlayer activity = activityReference.get();
            if (activity == null) {
                return;
            }
            // diff is nextSync minus the creation time in seconds; with time equal to nextSync -
            // 120, diff is 120.
            long nextSync = 1548967032;
            float diff = nextSync - time;
            activity.stopAdContextTimers();
            // Only a gap strictly between 0 and 600 seconds takes the one-off path; 0, 600,
            // negative or larger gaps start the regular timer.
            if (diff < 600 && diff > 0) {
                nextAdCtxCall = diff;
                Log.e("HERE", "SyncbakAPIHelper - Manually Schedule: call ad ctx in " + diff + " seconds");
                // With the example above, the next ad-context call is scheduled 120 seconds from
                // now.
                activity.manualAdContextCall(diff);

            } else {
                Log.e("HERE", "SyncbakAPIHelper - NOT Manuallly Schedule: ad ctx in " + diff + " seconds DO NOT CALL manual timer method");
                activity.startAdContextTimer();
            }
        }
    }
    /**
     * Callable from background threads: the dialog is posted to the main looper, since only the
     * main thread may create views.
     */
    private static void showErrorDialog(final WeakReference<ViewVideoPlayer> activityReference, final String errorMessage) {

        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Skips the dialog when the activity has been collected, is finishing, or is
                // destroyed, because showing it on a dead window would throw.
                if (activityReference.get() != null && !activityReference.get().isFinishing() && !activityReference.get().isDestroyed()) {
                    new AlertDialog.Builder(activityReference.get())
                            .setMessage("There was a problem showing the live video. Please check your network connection and try again. If problem continues please contact the station's help desk.\n\nError message: " + errorMessage)
                            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry starts a new ViewVideoPlayer with the same extras and
                                    // finishes this one, which repeats the whole lookup;
                                    // requireNonNull throws if the activity was started without
                                    // extras.
                                    Bundle extras = activityReference.get().getIntent().getExtras();
                                    Intent intent = new Intent(activityReference.get(), ViewVideoPlayer.class);
                                    intent.putExtras(Objects.requireNonNull(extras));
                                    activityReference.get().startActivity(intent);
                                    activityReference.get().finish();
                                }
                            }).setNegativeButton("Go Back", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Go Back only closes the player activity.
                            activityReference.get().finish();
                        }
                    }).setTitle("Issue with Live Video").show();
                }

            }
        };
        mainHandler.post(myRunnable);
    }
}

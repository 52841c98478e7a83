/*
 * Static helpers for the app: file copying, request URLs that carry the device id, build details,
 * a timestamp and an MD5-derived secret, time and duration text, locale switching, and Volley
 * network calls. postSessionData sends queued session events as one JSON POST, parks them in
 * app.tempSessionData while the request runs, and puts them back into localData if it fails.
 * goToPlayActivity fetches a resource list when its cached copy is missing or more than ten
 * minutes old, stores it, then calls itself again to fill the play queue and open
 * AudioListActivity. The static sharedPref field is set only by addDeviceIdToUrl and
 * formRequestUrl, so helpPromptUpdateRequired, which only reads it, needs one of those to have run
 * first.
 */
package org.torteren.mobilevaani.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.torteren.mobilevaani.App;
import org.torteren.mobilevaani.MVFireBaseService;
import org.torteren.mobilevaani.R;
import org.torteren.mobilevaani.activity.AudioListActivity;
import org.torteren.mobilevaani.model.ResourceList;
import org.json.JSONObject;

public class AppUtil {

    /**
     * Cached preference wrapper, assigned inside addDeviceIdToUrl and formRequestUrl and read by
     * postSessionData and helpPromptUpdateRequired.
     */
    private static AppSharedPreference sharedPref;

    /*
    Copy file
     */
    public static void copy(File src, File dst) throws IOException {
        // Creates any missing parent directories of the destination before the output stream opens
        // it.
        dst.getParentFile().mkdirs();
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // Copies from offset 0 for the source's full size in one transferTo call;
            // try-with-resources closes both streams, and their channels with them, even when an
            // exception is thrown.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    /**
     * Get Device Id
     * @param context
     * @return
     */
    public static String getDeviceId(Context context){
        return  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Append Users Device Id to URL Query
     * @param base - Join it too
     * @return  base - Joined String
     */
    public static String addDeviceIdToUrl(Context context, String base){
        sharedPref = AppSharedPreference.getInstance(context);
        String url = base;
        // A '?' after index 0 means a query already exists, so the new parameters join with '&';
        // otherwise a query is started. Example: "a/b?x=1" becomes "a/b?x=1&device_id=...".
        if(base.indexOf("?")>0)
            url +="&";
        else
            url +="?";
        url = url + "device_id=" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The stored "uuid" preference, empty when it was never set.
        url = url + "&api_key=" + sharedPref.getString("uuid","");
        url = url + "&v=3.5.0";
        return url;
    }

    /**
     * Convert milliseconds to local prefferencs
     * @param millis
     * @return
     */
    public static String milliToDuration(long millis){
        try {
            // Whole minutes, then the seconds left after removing them: 125000 ms gives 2 and 125
            // - 120 = 5, printed zero-padded as 02 and 05 inside the fixed unit text. Minutes are
            // not capped, so 3700000 ms gives 61.
            return String.format("%02d \u092e\u093f\u0928\u091f, %02d \u0938\u0947\u0915\u0902\u0921",
                    TimeUnit.MILLISECONDS.toMinutes(millis),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))

            );
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reached only when formatting throws; both fields read zero.
        return "00 \u092e\u093f\u0928\u091f 00 \u0938\u0947\u0915\u0902\u0921";
    }


    /**
     * Get Current time stamp
     * @return
     */
    public static String getCurrentTimeStamp(){
        try {
            // Formats in the default time zone; getTimeAge and helpPromptUpdateRequired parse
            // strings of this same shape.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return dateFormat.format(new Date()); // Find todays date
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /*
    check device dpi

     */
    public static String imageRecast(String url, int density){
        // Density 2, 1 and 0 insert _ldpi, _mdpi and _hdpi before the text from the last '.', so
        // density 1 turns "img/a.png" into "img/a_mdpi.png".
        int position = url.lastIndexOf('.');// position of last '.'
        if(position < 0){
            return url; // if no extension return
        }
        String extension = url.substring(position);
        switch (density){
            case 2: {
                return url.substring(0, position) + "_ldpi" + extension;
            }
            case 1: {
                return url.substring(0, position) + "_mdpi" + extension;
            }
            case 0: {
                return url.substring(0, position) + "_hdpi" + extension;
            }
            // Any other density value leaves the URL unchanged.
            default: {
                return url;
            }
        }
    }

    /**
     * Get Translated updated app context
     * @param context
     * @return
     */
    public static Context updateBaseContextLocale(Context context) {
        // Language code stored under "appLang", defaulting to "hi" when unset.
        String language =
                AppSharedPreference.getInstance(context).getString("appLang", "hi");

        Locale locale = new Locale(language);
        // Also changes the JVM default locale, which affects later default-locale formatting such
        // as the SimpleDateFormat instances in this class.
        Locale.setDefault(locale);

        // API 24 and above return a new context built from the updated configuration; older
        // versions change the existing Resources in place and return the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResourcesLocale(context, locale);
        }

        return updateResourcesLocaleLegacy(context, locale);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResourcesLocale(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    private static Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Sets the locale field and pushes it with updateConfiguration, so the change applies to
        // everything sharing this Resources object.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     *  Post Session Data
     */
    public static void  postSessionData(final Context ctx){
        final App app = App.getApplication();
        // Sends only once at least 10 events are queued, and never while an earlier batch is still
        // held in tempSessionData waiting for its response.
        if(App.localData.sessionData.size() < 10){
            return;
        }
        if(app.tempSessionData.size() > 0){
            return ;
        }
        // Calling formRequestUrl here also assigns sharedPref, which the body fields below read.
        String url = formRequestUrl(ctx,ctx.getResources().getString(R.string.post_session_data_url));
        final JSONObject jsonBody = new JSONObject();
        try {
            // A new random id for each batch.
            jsonBody.put("uuid", UUID.randomUUID().toString());
            jsonBody.put("type", "mvapp");
            String payload = "";
            // Joins the event strings with commas and wraps them in brackets, so events "x" and
            // "y" become "[x,y]", stored as a single string under "payload".
            for(String event: App.localData.sessionData){
                if(payload.equals(""))
                    payload = event;
                else
                    payload += "," + event;
            }
            jsonBody.put("payload", "[" + payload + "]");
            jsonBody.put("userId",sharedPref.getString("userId","NA"));
            jsonBody.put("deviceId", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
            jsonBody.put("name",sharedPref.getString("name","NA"));
            jsonBody.put("msisdn",sharedPref.getString("number","NA"));
            jsonBody.put("project", "org.torteren.mobilevaani");
            jsonBody.put("version", "3.5.0");
            // Uses the token from MVFireBaseService when it is non-null; otherwise asks
            // FirebaseInstanceId directly and stores that result under "fcmToken".
            String token = MVFireBaseService.getToken(ctx);
            if (token!=null)
                jsonBody.put("fcmToken", token);
            else {
                token = FirebaseInstanceId.getInstance().getToken();
                sharedPref.putString("fcmToken",token);
                jsonBody.put("fcmToken", token);
            }
            // Moves the batch out of localData and saves before sending, so events recorded during
            // the request start a new batch. An exception before this point returns without moving
            // or sending anything.
            app.tempSessionData.clear();
            app.tempSessionData.addAll(App.localData.sessionData);
            App.localData.sessionData.clear();
            App.localData.save(ctx);
        }catch (Exception e){
            return;
        }

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            // On success the in-flight copy is dropped and localData is saved, so the batch is
            // gone for good.
            app.tempSessionData.clear();
            App.localData.save(ctx);
        }, error -> {
            // On failure sessionData is rebuilt as the failed batch followed by the events
            // recorded meanwhile, which keeps the older events first.
            app.tempSessionData.addAll(App.localData.sessionData);
            App.localData.sessionData.clear();
            App.localData.sessionData.addAll(app.tempSessionData);
            app.tempSessionData.clear();
            App.localData.save(ctx);
        }) {

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // Encodes the JSON text as UTF-8; null is returned only if that charset is
                    // reported unsupported.
                    return jsonBody.toString() == null ? null : jsonBody.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return null;
                }
            }
        };
        // 10-second timeout and zero retries, so a single failed attempt goes straight to the
        // error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        app.getRequestQueue().add(request);
    }

    /**
     * Get how long ago the given timestamp was, in its largest whole unit
     * @param timeStamp - "yyyy-MM-dd HH:mm:ss"
     * @param ctx
     * @return
     */
    public static String getTimeAge(String timeStamp, Context ctx){
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date past = dateFormat.parse(timeStamp);
            long diff = new Date().getTime() - past.getTime();
            // Each unit is the elapsed time in that unit, reduced modulo the next larger unit, and
            // the first nonzero unit from years down is returned. For 26 hours, days is 1, so the
            // day text is used. For 45 seconds every unit is 0.
            long minutes = diff / (60 * 1000) % 60;
            long hours = diff / (60 * 60 * 1000) % 24;
            long days = diff / (24 * 60 * 60 * 1000) % 365;
            // Months count 30-day blocks, so 40 days gives months 1 and is reported in months
            // rather than days.
            long months = diff / (30L * 24 * 60 * 60 * 1000) % 12;
            long years = diff / (365L * 24 * 60 * 60 * 1000);
            if(years > 0)
                return "(" + years + " " + ctx.getString(R.string.timeage_more_then_years) + ")";
            if(months > 0)
                return "(" + months + " " + ctx.getString(R.string.timeage_more_then_months) + ")";
            if(days > 0)
                return "(" + days + " " + ctx.getString(R.string.timeage_days_earlier) + ")";
            if(hours > 0)
                return "(" + hours + " " + ctx.getString(R.string.timeage_hours_earlier) + ")";
            if(minutes > 0)
                return "(" + minutes + " " + ctx.getString(R.string.timeage_minutes_earlier) + ")";
        }catch (Exception e){
        }
        // Reached on a parse failure, when less than a minute has passed, or when the timestamp is
        // in the future, because the negative differences fail every > 0 test.
        return "(" + ctx.getString(R.string.not_available) + ")";
    }


    /**
     * get User DeviceId and Timestamp for API Request
     * @param ctx
     * @return
     */
    public static String formRequestUrl(Context ctx, String url){

        // Sets the shared sharedPref field that the rest of this class reads.
        sharedPref = AppSharedPreference.getInstance(ctx);
        // Seconds since the epoch; the same string is sent as the timestamp parameter and salts
        // the secret hash below.
        String timeStamp = getUnixTimestamp();
        // Same query-joining rule as addDeviceIdToUrl.
        if(url.indexOf("?")>0)
            url +="&";
        else
            url +="?";
        url = url + "device_id=" + Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        url = url + "&version_name=3.5.0";
        url = url + "&version_code=45";
        url = url + "&application_id=org.torteren.mobilevaani";
        url = url + "&application_flavor=";
        url = url + "&application_build_type=release";
        url = url + "&timestamp=" + timeStamp;

        // Get App MD5 Signature
        if(!sharedPref.getBoolean("isRegistered")) {

            // Get MD5 api Key
            String MD5_App_User_API = getHashSaltedUserApi(ctx.getString(R.string.app_based_auth_secret_api_key),timeStamp.getBytes());
            // This branch runs when "isRegistered" is false or unset: the secret comes from the
            // app-wide key in resources, with this fixed user id and key_type app_bias.
            url += "&mv_app_user_id=2131755062";
            url += "&mv_app_user_secret="+MD5_App_User_API;
            url += "&key_type=app_bias";
        }else {
            // Registered users sign with their stored mv_app_user_key and also send their stored
            // id and the "number" preference as msisdn.
            String MD5_App_User_API = getHashSaltedUserApi(sharedPref.getString("mv_app_user_key"),timeStamp.getBytes());
            url += "&mv_app_user_id="+sharedPref.getString("mv_app_user_id");
            url += "&mv_app_user_secret="+MD5_App_User_API;
            url += "&msisdn="+sharedPref.getString("number");
            url += "&key_type=user_bias";
        }

        return url;
    }


    /**
     * get current unix time stamp
     * @return
     */

    public static  String getUnixTimestamp(){
        // Integer division drops the milliseconds, so 1234567 ms gives "1234".
        Long ts = System.currentTimeMillis()/1000;
        Log.d("Current_Timestamp",ts.toString());
        return ts.toString();
    }

    /**
     * get Current Formatted timestamp
     *      * Current timestamp + Timezone (IST)
     * @param millis
     * @return String formmated_TimeStamp
     */
    public static String getFormattedTimestamp_Human_Readable(long millis){
        try{
            Calendar c = Calendar.getInstance();
            // The zone is looked up by the ID "IST".
            TimeZone ct = TimeZone.getTimeZone("IST");
            // Takes seconds, as produced by getUnixTimestamp, so they are multiplied by 1000 to
            // get milliseconds. Any exception returns null.
            c.setTimeInMillis(millis*1000);
            SimpleDateFormat mDateFormat = new SimpleDateFormat("dd-MM-yyyy-HH:mm:ss-a");
            mDateFormat.setTimeZone(ct);
            return mDateFormat.format(c.getTime());
        }catch (Exception e ){
            return null;
        }
    }


    /**
     *
     * Generate MD5 hashed & Salted API
     * @param apiKey
     * @param unixTimestamp
     * @return
     */
    private static String getHashSaltedUserApi(String apiKey,byte[] unixTimestamp) {
        // MD5 over the timestamp bytes followed by the key bytes; digest(input) feeds the key in
        // before finishing. Null is returned only when MD5 is unavailable.
        String generatedPassword = null;
        try {
            // Create MessageDigest instance for MD5
            MessageDigest md = MessageDigest.getInstance("MD5");
            //Add password bytes to digest
            md.update(unixTimestamp);
            //Get the hash's bytes
            byte[] bytes = md.digest(apiKey.getBytes());
            //This bytes[] has bytes in decimal format;
            //Convert it to hexadecimal format
            StringBuilder sb = new StringBuilder();
            for(int i=0; i< bytes.length ;i++)
            {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
                // every byte gives exactly two digits: 0x0a becomes "10a" and then "0a". MD5's 16
                // bytes give 32 characters.
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            //Get complete hashed password in hex format

            generatedPassword = sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return generatedPassword;
    }


    /**
     * Return true if the last prompt update is more than update_prompts_min_days days ago
     * @param ctx
     * @return
     */
    public  static boolean helpPromptUpdateRequired(Context ctx){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // An unset key yields an old default date, so the elapsed days come out large; a stored
        // "NA" returns true without parsing.
        String last_prompt_update_time = sharedPref.getString("last_prompt_update_time","1988-01-01");
        if("NA".equals(last_prompt_update_time))
            return true;
        Date lastUpdateDate;
        // Stays 100 if either parse fails, so the result then depends only on how
        // update_prompts_min_days compares with 100.
        long since_update = 100;
        try{
            lastUpdateDate = sdf.parse(last_prompt_update_time);
            // The datetime text from getCurrentTimeStamp is parsed with the date-only pattern,
            // which reads just its leading yyyy-MM-dd. Both sides are therefore midnights and the
            // gap divides into whole days; abs counts a future stored date the same way.
            since_update = Math.abs(sdf.parse(getCurrentTimeStamp()).getTime() - lastUpdateDate.getTime())/(1000 * 60 * 60 * 24);
            Log.d("SimpleDateFormat", since_update +"");
        }catch (Exception e){
            Log.e("SimpleDateFormat",e.toString());
        }
        Toast.makeText(ctx,"since_update: "+since_update,Toast.LENGTH_LONG).show();
        // Strictly greater, so a gap equal to the minimum returns false.
        return (since_update > ctx.getResources().getInteger(R.integer.update_prompts_min_days));
    }

    public static boolean isValidDomainUrl(String url, String validDomain){
        Uri uri = Uri.parse(url);
        // The authority includes any port or user info, so "host:8080" does not match a bare
        // "host"; a URL with no authority gives null and returns false.
        if(validDomain.equals(uri.getAuthority()))
            return true;
        else
            return false;
    }


    public static String getUriParamData(String url, String param){
        Uri uri = Uri.parse(url);
        // Null when the parameter is absent; a repeated parameter returns its first value.
        return uri.getQueryParameter(param);
    }

    public static void goToPlayActivity(int fResourceListId, int idx, boolean fromFCM) {
        App app = App.getApplication();
        try{
            // Fetches when a nonzero list id has no stored list, no cache time, or a cache time
            // more than 10 * 60 * 1000 = 600000 ms old. Id 0 skips the fetch and uses whatever the
            // map holds for 0.
            if(fResourceListId != 0 && (App.localData.resourceListsMap.get(fResourceListId) == null
                    || App.localData.resourceListsCacheMap.get(fResourceListId) == null
                    || (new Date()).getTime() - App.localData.resourceListsCacheMap.get(fResourceListId).getTime() > 10 * 60 * 1000)){
                // new request
                Toast.makeText(app.getApplicationContext(),app.getString(R.string.updating_resourcelist),Toast.LENGTH_SHORT).show();
                String endpoint = app.getString(R.string.resourcelists) + Integer.toString(fResourceListId);
                String url = formRequestUrl(app.getApplicationContext(),endpoint);
                StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
                    try{
                        Gson gson = new Gson();
                        Log.wtf("YT","RL | "+response);
                        ResourceList resourceList = gson.fromJson(response, ResourceList.class);
                        // Empty lists and lists with a different id are dropped without any
                        // message after the updating toast.
                        if(resourceList == null || resourceList.getItem_List().size() == 0 || fResourceListId != resourceList.getId())
                            return;
                        resourceList.removeNullsFromItems(app.getApplicationContext());
                        App.localData.resourceListsMap.put(fResourceListId, resourceList);
                        App.localData.resourceListsCacheMap.put(fResourceListId, new Date());
                        // Calls itself again with the cache just stamped, so the freshness check
                        // passes and the play path runs.
                        goToPlayActivity(fResourceListId, idx, fromFCM);
                    } catch(Exception e) {
                        Toast.makeText(app.getApplicationContext(),app.getString(R.string.connection_error_1),Toast.LENGTH_LONG).show();
                    }
                }, error -> {
                    Toast.makeText(app.getApplicationContext(),app.getString(R.string.connection_error_2),Toast.LENGTH_LONG).show();
                });

                request.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                app.getRequestQueue().add(request);
                // Playback starts only from the response handler above.
                return;
            }
            // If no list is stored, the size call below throws and the outer catch shows
            // unable_to_enqueue.
            app.currentResourceList = App.localData.resourceListsMap.get(fResourceListId);
            if(app.currentResourceList.getItem_List().size() == 0) {
                Toast.makeText(app.getApplicationContext(),app.currentResourceList.getName() + ": "+ app.getString(R.string.unable_to_enqueue_empty_queue),Toast.LENGTH_SHORT).show();
                return;
            }
            // Replaces the play queue with the list's items and restarts at index 0. A nonzero idx
            // is stored in jumpToItemId; 0 leaves any earlier value in place.
            app.onPlayItems.clear();
            app.onPlayItems.addAll(app.currentResourceList.getItem_List());
            app.currentItemIndex = 0;
            if(idx != 0)
                app.jumpToItemId = idx;
            Log.wtf("FCM","jump to item id before: "+ app.jumpToItemId);
            Intent intent = new Intent(app.getApplicationContext(), AudioListActivity.class);
            // NEW_TASK is needed because the activity is started from the application context.
            // REORDER_TO_FRONT brings an existing AudioListActivity forward instead of stacking
            // another.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fromFCM", fromFCM);
            app.startActivity(intent);
        }catch (Exception e){
            Toast.makeText(app.getApplicationContext(),R.string.unable_to_enqueue,Toast.LENGTH_SHORT).show();
        }
    }

    public static void showConnectionErrorAndRestartApp(Context ctx){
    }

}

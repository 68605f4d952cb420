/*
 * Manages push registration. A GCM token is obtained, posted with the client name and device UID
 * to the push endpoint, and stored in App.SHARED_PREFS together with the current version code, so
 * that a later version change forces a fresh token. register and unregister do their blocking work
 * on AsyncTask background threads and log the outcome on the main thread. sendStatHit reports a
 * tapped push campaign. Static helpers read and write the user's push opt-in flag and clear the
 * stored token.
 */
package mobi.zalmerix.Romano;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GCM {

   public static final String LOG_TAG = "GCM";
   private static final String PREF_GCM_REGISTRATION_ID = "gcm_registration_id";
   /**
    * Version code saved with the token; getRegistrationId compares it with App.VERSION_CODE.
    */
   private static final String PREF_APP_VERSION_CODE = "gcm_app_version_code";
   private static final String PREF_ACCEPT_PUSH_MESSAGES = "accept_push_messages";
   private GoogleCloudMessaging mGoogleCloudMessaging;
   private Context mContext;

   /**
    * Removes only the token and leaves the saved version code, which is enough for
    * getRegistrationId to return empty, so the next register() asks GCM for a new token; commit()
    * writes synchronously.
    */
   public static void cleanRegistrationId(Context context) {
      context
            .getSharedPreferences(App.SHARED_PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(PREF_GCM_REGISTRATION_ID)
            .commit();
   }

   public GCM(Context context) {
      mContext = context;
   }

   /**
    * Defaults to true, so push is accepted until the user opts out.
    */
   public static boolean isAcceptingPush(Context context) {
      return context
            .getSharedPreferences(App.SHARED_PREFS, Context.MODE_PRIVATE)
            .getBoolean(PREF_ACCEPT_PUSH_MESSAGES, true);
   }

   public static void setAcceptingPush(Context context, boolean acceptPush) {
      context
            .getSharedPreferences(App.SHARED_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_ACCEPT_PUSH_MESSAGES, acceptPush)
            .commit();
   }

   /**
    * Returns an empty string in two cases: no token is stored, or the stored version code differs
    * from App.VERSION_CODE. Example: a token saved at version code 58 is ignored once the app runs
    * as 59.
    */
   private String getRegistrationId() {
      SharedPreferences prefs = mContext.getSharedPreferences(App.SHARED_PREFS, Context.MODE_PRIVATE);
      final String registrationId = prefs.getString(PREF_GCM_REGISTRATION_ID, "");
      if (registrationId.length() == 0) {
         App.log(LOG_TAG,"Registration not found.");
         return "";
      }
      // Integer.MIN_VALUE as the default means a token saved without a version code never matches.
      if (prefs.getInt(PREF_APP_VERSION_CODE, Integer.MIN_VALUE) != App.VERSION_CODE) {
         App.log(LOG_TAG,"App version changed.");
         return "";
      }
      return registrationId;
   }

   // Use to register for GCM push
   public void register() {
      // Both the GCM token request and OkHttp's execute() block, so the whole sequence runs in
      // doInBackground.
      new AsyncTask<String, Void, String>() {
         @Override
         protected String doInBackground(String... params) {
            String msg;
            App.log(LOG_TAG, "GCM register()");
            mGoogleCloudMessaging = GoogleCloudMessaging.getInstance(mContext);
            // A valid stored token is reused without contacting GCM, but it is still posted to the
            // push endpoint on every call.
            String regid = getRegistrationId();
            // if no reg id found in preferences, will request for a new one
            if (regid.length() == 0) {
               if (mGoogleCloudMessaging == null) {
                  mGoogleCloudMessaging = GoogleCloudMessaging.getInstance(mContext);
               }
               try {
                  // On IOException nothing is sent to the server and nothing is stored; only the
                  // error text is logged.
                  regid = mGoogleCloudMessaging.register(App.GCM_SENDER_ID);
               } catch (IOException ex) {
                  msg = "Error :" + ex.getMessage();
                  return msg;
               }
            }
            // Register to our service
            try {
               OkHttpClient client = App.getHttpClientInstance();
               FormBody requestBody = new FormBody.Builder()
                     .add("client", App.API_CLIENT_NAME)
                     .add("push_token", regid)
                     .add("device_uid", App.getDeviceUid(mContext))
                     .build();

               Request request = new Request.Builder()
                     .post(requestBody)
                     .url(App.sPushAPIUrl)
                     .addHeader("Accept", "application/json")
                     .build();

               Response response = client.newCall(request).execute();

               if (response.isSuccessful()) {
                  // The token and version code are saved only after the server accepts them, so a
                  // rejected or failed post leaves nothing stored and the next register() requests
                  // a fresh token.
                  storeRegistrationId(regid);
                  msg = "Device registered, registration ID=" + regid;
               } else {
                  msg = "Error API: " + response.code() + " " + response.body().string();
               }
               // Closing the response releases its connection back to the shared client's pool.
               response.close();
            } catch (Exception e) {
               e.printStackTrace();
               msg = "Error :" + e.getMessage();
            }
            return msg;
         }

         @Override
         protected void onPostExecute(String msg) {
            App.log(LOG_TAG, msg);
         }
      }.execute(null, null, null);
   }

   // Use to unregister for GCM push
   public void unregister() {
      // Looks up the token exactly as register() does, so if none is stored a new one is fetched
      // just to send it with the delete request.
      new AsyncTask<String, Void, String>() {
         @Override
         protected String doInBackground(String... params) {
            String msg;
            App.log(LOG_TAG,"GCM unregister()");
            mGoogleCloudMessaging = GoogleCloudMessaging.getInstance(mContext);
            String regid = getRegistrationId();
            // if no reg id found in preferences, will request for a new one
            if (regid.length() == 0) {
               if (mGoogleCloudMessaging == null) {
                  mGoogleCloudMessaging = GoogleCloudMessaging.getInstance(mContext);
               }
               try {
                  regid = mGoogleCloudMessaging.register(App.GCM_SENDER_ID);
               } catch (IOException ex) {
                  msg = "Error :" + ex.getMessage();
                  return msg;
               }
            }
            // Unregister to our service
            try {
               OkHttpClient client = App.getHttpClientInstance();
               // The action=delete field is the only thing that separates this body from the
               // registration body, since both go to the same push URL.
               FormBody requestBody = new FormBody.Builder()
                     .add("action", "delete")
                     .add("client", App.API_CLIENT_NAME)
                     .add("push_token", regid)
                     .add("device_uid", App.getDeviceUid(mContext))
                     .build();

               Request request = new Request.Builder()
                     .post(requestBody)
                     .url(App.sPushAPIUrl)
                     .addHeader("Accept", "application/json")
                     .build();

               Response response = client.newCall(request).execute();

               if (response.isSuccessful()) {
                  // Removes the token but keeps the saved version code, matching
                  // cleanRegistrationId.
                  removeRegistrationId();
                  msg = "Device unregistered";
               } else {
                  msg = "Error API: " + response.code() + " " + response.body().string();
               }
               response.close();
            } catch (Exception e) {
               msg = "Error :" + e.getMessage();
            }
            return msg;
         }

         @Override
         protected void onPostExecute(String msg) {
            App.log(LOG_TAG, msg);
         }
      }.execute(null, null, null);
   }

   // Send a stat hit for the given push campaign
   public void sendStatHit(final int campaignId) {
      // Sends the request and ignores the response, closing it straight away; on IOException the
      // error is only printed.
      new AsyncTask<Void, Void, Void>() {
         @Override
         protected Void doInBackground(Void... voids) {
            App.log(LOG_TAG,"GCM sendStatHit() " + campaignId);
            OkHttpClient client = App.getHttpClientInstance();
            FormBody requestBody = new FormBody.Builder()
                  .add("push_id", String.valueOf(campaignId))
                  .build();

            Request request = new Request.Builder()
                  .post(requestBody)
                  .url(App.sPushStatsAPIUrl)
                  .addHeader("Accept", "application/json")
                  .build();

            try {
               client.newCall(request).execute().close();
            } catch (IOException e) {
               e.printStackTrace();
            }
            return null;
         }

      }.execute();
   }

   /**
    * Token and version code are written in one commit, so getRegistrationId sees both or neither.
    */
   private void storeRegistrationId(String regid) {
      mContext
            .getSharedPreferences(App.SHARED_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_GCM_REGISTRATION_ID, regid)
            .putInt(PREF_APP_VERSION_CODE, App.VERSION_CODE)
            .commit();
   }

   private void removeRegistrationId() {
      mContext
            .getSharedPreferences(App.SHARED_PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(PREF_GCM_REGISTRATION_ID)
            .commit();
   }
}

/*
 * Application subclass that holds app-wide constants and the shared objects the rest of the app
 * reuses. Android calls attachBaseContext first, which installs multidex, and then onCreate, which
 * registers the notification channel on Android 8+ and copies the package version name and code
 * into static fields. GCM compares that version code with the one stored next to its push token.
 * Static helpers provide debug-only logging, a random per-install device UID kept in shared
 * preferences, and one lazily built HTTP client that every network call reuses.
 */
package mobi.zalmerix.Romano;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.UUID;

import okhttp3.OkHttpClient;

/* 
 * Classe de gestion de l'appli
 */
public class App extends Application {
   /**
    * Sender ID passed to GoogleCloudMessaging.register whenever GCM finds no valid stored token.
    */
   public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
   private Tracker mTracker;
   /**
    * Tied to the build's DEBUG flag, so log() prints nothing in release builds.
    */
   public static final boolean ENABLE_LOGS = BuildConfig.DEBUG;
   // Preferences
   public static final String SHARED_PREFS = "Prefs";

   /**
    * Sent as the client form field to the push and advertising ID endpoints.
    */
   public static final String API_CLIENT_NAME = "android_romano_app";
   public static final String sSoundsAPIUrl = "http://api.example/api/v3/romano";
   public static final String sPushAPIUrl = "http://api.example/api/v3/romano/push";
   public static final String sPushStatsAPIUrl = "http://api.example/api/v3/stats/push";
   public static final String sAdvertisingIdAPIUrl = "http://api.example/api/v3/advertisingid";
   
   // Old sound list file from previous app versions
   public static final String sOldSoundsListFile = "sounds.ser";

   /**
    * Must match the channel ID given to NotificationCompat.Builder in GcmIntentService; on Android
    * 8+ a notification posted to a channel that was never created is not shown.
    */
   public static final String NOTIFICATION_CHANNEL_ID = "notifications";
   public static final String GOOGLE_ANALYTICS_TRACKING_ID = "UA-XXXXXXX-X";

   private static OkHttpClient sHttpClient;

   /**
    * Filled in onCreate; if the package lookup fails, VERSION becomes 0.0 and VERSION_CODE keeps
    * its default of 0.
    */
   public static String VERSION;
   public static int VERSION_CODE;

   @Override
   public void onCreate() {
      super.onCreate();
      // Create notification channel for Android 8 directly when app is launched
      createNotificationChannel();
      try {
         PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
         VERSION = p.versionName;
         VERSION_CODE = p.versionCode;
      } catch (PackageManager.NameNotFoundException e) { VERSION = "0.0"; }
   }

   /**
    * Skipped below API 26, where NotificationChannel does not exist; running it on every launch is
    * harmless because recreating an existing channel ID does not reset settings the user changed.
    */
   private void createNotificationChannel() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
         CharSequence name = getString(R.string.notification_channel_name);
         String description = getString(R.string.notification_channel_description);
         int importance = NotificationManager.IMPORTANCE_DEFAULT;
         NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
         channel.setDescription(description);
         channel.enableLights(true);
         channel.enableVibration(true);
         notificationManager.createNotificationChannel(channel);
      }
   }

   @Override
   protected void attachBaseContext(Context context) {
      // MultiDex.install must run here, before onCreate, so that classes in secondary dex files
      // can load on older devices.
      super.attachBaseContext(context);
      // Pour la gestion du multidex au démarrage de l'app
      MultiDex.install(this);
   }

   public static void log(String TAG, String message) {
      if (!ENABLE_LOGS)
         return;

      Log.d(TAG, message);
   }

   /**
    * The first call stores a random UUID with apply(), an asynchronous write, and returns it;
    * every later call returns the stored value, so the ID stays fixed until app data is cleared.
    */
   public static String getDeviceUid (Context ctx) {
      SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
      if (prefs.contains("uuid")) {
         return prefs.getString("uuid", "");
      } else {
         String uuid = UUID.randomUUID().toString();
         prefs.edit().putString("uuid", uuid).apply();
         return uuid;
      }
   }

   // Google Analytics Tracker Instance
   synchronized public Tracker getTracker() {
      // The tracker is created on the first request only; the method is synchronized so that
      // concurrent callers share one tracker.
      if (mTracker == null) {
         GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
         mTracker = analytics.newTracker(GOOGLE_ANALYTICS_TRACKING_ID);
      }
      return mTracker;
   }

   public static OkHttpClient getHttpClientInstance() {
      // Built on the first call with default settings and reused afterwards, so every request
      // shares one OkHttp connection pool.
      if (sHttpClient == null) {
         sHttpClient = new OkHttpClient.Builder()
                 .build();
      }
      return sHttpClient;
   }
}

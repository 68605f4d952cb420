package mobi.zalmerix.Romano;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/* 
 * Launch activity, used to init sounds by loading them from the device and from the server
 */
public class LaunchActivity extends RoActivity {
	public final static String ESTAT_GROUP = "Lancement";
	private final static String ESTAT_PAGE = "Lancement";
	
   private ProgressBar mProgress;
   private boolean mIsLaunchingNext;
   private boolean mInitTaskDone;
   private boolean mPaused = false;
   
   public LaunchActivity() {
      super(true, ESTAT_GROUP, ESTAT_PAGE);
   }
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Fabric.with(this, new Crashlytics());

      // Init UI
      setContentView(R.layout.launch);
      mProgress = (ProgressBar) findViewById(R.id.prgLaunch);
      
      isLaunch = true;
      
      // if activity launched from push notification tap, send stat hit
      if (getIntent() != null && getIntent().hasExtra("pushId")) {
         GCM gcm = new GCM(getApplicationContext());
         gcm.sendStatHit(getIntent().getIntExtra("pushId", 0));
      }

      mPaused = false;
      mIsLaunchingNext = false;
      mInitTaskDone = false;

      // Register to push notification service
      if (GCM.isAcceptingPush(getApplicationContext())) {
         GCM gcm = new GCM(getApplicationContext());
         gcm.register();
      }
   }
   
   @Override
   protected void onResume() {
      super.onResume();

      mPaused = false;
      
      // sinon, On lance la requete pour charger les sons
      if (mInitTaskDone)
         launchNextActivity();
      else {
         // Load server sounds
         LoadServerSoundsTask task = new LoadServerSoundsTask(getApplicationContext(), mProgress);
         task.execute();
      }
   }
   
   @Override protected void onPause() {
      super.onPause();
      
      mPaused = true;
   }
   
   private void launchNextActivity() {
      if (mInitTaskDone && !mIsLaunchingNext && !mPaused) {
         mIsLaunchingNext = true;
         startActivity(new Intent(this,SoundBoardActivity.class));
         finish();
      }
   }

   public void onEventMainThread(LoadServerSoundsTask.FinishedEvent evt) {
      // si le chargement des sons a échoué, on affiche un message d'erreur
      if (!evt.mResult)
         Toast.makeText(LaunchActivity.this, R.string.warning_no_connection, Toast.LENGTH_SHORT).show();

      App.log("LaunchActivity", "mInitTaskDone");
      mInitTaskDone = true;
      launchNextActivity();
   }
}

package mobi.zalmerix.Romano;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * Initialisation: Load Romano's sounds from web server
 */
public class LoadServerSoundsTask extends AsyncTask<Void, Integer, Boolean> {
   private Context mContext;
   private ProgressBar mProgress;

   public LoadServerSoundsTask(Context context, ProgressBar progress) {
      mContext = context;
      mProgress = progress;
   }

   @SuppressLint("ApplySharedPref")
   @Override
   protected void onPreExecute() {
      // Save last sound list update timestamp, used for calculate when to refresh the list again
      SharedPreferences prefs = mContext.getSharedPreferences(App.SHARED_PREFS, Context.MODE_PRIVATE);
      prefs.edit()
            .putLong("last_sound_list_update", System.currentTimeMillis())
            .commit();

      if (mProgress != null)
         mProgress.setProgress(0);
   }

   @Override
   protected void onProgressUpdate(Integer... progress) {
      if (mProgress != null) {
         mProgress.setMax(progress[0]);
         mProgress.setProgress(progress[1]);
      }
   }

   public void importV1Sounds (Storage storage) {
      // Importation des sons de Romano V1 si besoin
      try (FileInputStream fis = mContext.openFileInput(App.sOldSoundsListFile);
           ObjectInputStream in = new ObjectInputStream(fis)) {
         @SuppressWarnings("unchecked")
         ArrayList<RoBug> soundsFromFile = (ArrayList<RoBug>) in.readObject();
         int counter = 1;
         for (RoBug s : soundsFromFile) {
            if (counter == 13) counter = 1;
            if (s.getType() == RoBug.USER_SOUND) {
               RoSound sound = RoSound.getInstance(s);
               sound.setId(storage.getNextUserSoundId());
               storage.insertSound(sound);
               counter++;
            }
         }
      } catch(Exception e) {
         // unused
      }
      mContext.deleteFile(App.sOldSoundsListFile);
   }

   @Override
   protected Boolean doInBackground(Void... params) {
      final Storage storage = Storage.getInstance(mContext);
      // ajout du pseudo son "ajouter" en premier s'il n'est pas encore en base
      RoSound addSound = new RoSound();
      addSound.setId(RoSound.ADD_SIGN_SPECIAL_ID);
      addSound.setType(RoSound.ADD_SIGN);
      addSound.setTitle("ajouter");
      try {
         Cursor isAddSoundExists = storage.getSound(addSound.getId());
         if (isAddSoundExists.getCount() == 0)
            storage.insertSound(addSound);
         isAddSoundExists.close();
      } catch (Exception e) {
         // unused
      }

      // Importation des sons de Romano V1 si besoin
      importV1Sounds(storage);

      // On appelle l'API pour récupérer les infos des sons à jour
      OkHttpClient client = App.getHttpClientInstance();

      try {
         // envoi de l'identifiant publicitaire
         String advertisingId = getAdvertisingId();
         if (advertisingId != null) {
            FormBody requestBodyId = new FormBody.Builder()
                  .add("client", App.API_CLIENT_NAME)
                  .add("device_uid", App.getDeviceUid(mContext))
                  .add("aaid", advertisingId)
                  .build();

            Request requestId = new Request.Builder()
                  .url(App.sAdvertisingIdAPIUrl)
                  .post(requestBodyId)
                  .build();

            client.newCall(requestId).execute().close();
         }

         Request request = new Request.Builder()
               .url(App.sSoundsAPIUrl)
               .addHeader("Accept", "application/json")
               .build();
         App.log("LoadServerSoundsTask", "GET " + App.sSoundsAPIUrl);
         Response response = client.newCall(request).execute();

         if (response.isSuccessful()) {
            JSONArray soundsJSON = new JSONArray(response.body().string());
            Set<Integer> newSoundsIds = new HashSet<>();

            for (int i=0; i < soundsJSON.length(); ++i) {
               // construction de l'objet à partir du JSON
               RoSound soundFromWeb = RoSound.getInstance(soundsJSON.getJSONObject(i));
               if (soundFromWeb.getUrl().equals("null") || soundFromWeb.getCoverUrl().equals("null"))
                  continue;
               newSoundsIds.add(soundFromWeb.getId());
               // get sound with same id, does not exist on first launch
               Cursor localSoundCursor = storage.getSound(soundFromWeb.getId());
               // si nouveau son ou différent, on MAJ OU ajoute à la BD, envoie notif de MAJ
               // pour forcer la màj de la liste au besoin
               if (localSoundCursor.getCount() == 0) {
                  App.log("LoadServerSoundsTask", "insert new sound " + soundFromWeb.getTitle());
                  storage.insertSound(soundFromWeb);
                  sendNewSoundEvent();
               } else {
                  localSoundCursor.moveToFirst();
                  RoSound localSound = RoSound.getInstance(localSoundCursor);
                  // si le son est différent, on MAJ OU ajoute à la BD, envoie notif de màj
                  // pour forcer la màj de la liste au besoin
                  if (!localSound.equals(soundFromWeb)) {
                     App.log("LoadServerSoundsTask", "update sound " + soundFromWeb.getTitle());
                     storage.updateSound(soundFromWeb);
                     sendNewSoundEvent();
                  } else {
                     App.log("LoadServerSoundsTask", "same sound " + soundFromWeb.getTitle());
                  }
               }
               localSoundCursor.close();
               publishProgress(soundsJSON.length(), i);
            }
            // on récupère les ids des sons présents en local, et si l'id n'est pas présent
            // dans la liste des sons du web, on le supprime
            Cursor soundToDeleteCursor = storage.getSounds(RoSound.SERVER_SOUND);
            soundToDeleteCursor.moveToFirst();
            while (!soundToDeleteCursor.isAfterLast()) {
               RoSound soundToDelete = RoSound.getInstance(soundToDeleteCursor);
               if (!newSoundsIds.contains(soundToDelete.getId())) {
                  App.log("LoadServerSoundsTask", "delete sound " + soundToDelete.getTitle());
                  storage.deleteSound(soundToDelete.getId());
                  sendNewSoundEvent();
                  try {
                     new File(soundToDelete.getFilePath()).delete();
                  } catch (Exception ignored) {
                     // unused
                  }
               }
               soundToDeleteCursor.moveToNext();
            }
            soundToDeleteCursor.close();
         } else {
            response.close();
            return false;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }

      return true;
   }

   private void sendNewSoundEvent() {
      SoundBoardFragment.NewSoundsEvent evt = new SoundBoardFragment.NewSoundsEvent();
      EventBus.getDefault().post(evt);
   }

   @Override
   protected void onPostExecute(Boolean result) {
      App.log("LoadServerSoundsTask", "onPostExecute");
      FinishedEvent event = new FinishedEvent();
      event.mResult = result;
      EventBus.getDefault().post(event);
   }

   public String getAdvertisingId() {
      try {
         AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
         if (!info.isLimitAdTrackingEnabled())
            return info.getId();
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }

   public static class FinishedEvent {
      public boolean mResult;
   }
}

package mobi.zalmerix.Romano;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import de.greenrobot.event.EventBus;

/*
 * Test helper: runs the API stand-in of stubs/server once per test JVM on a copy of its data, with
 * the JVM's proxy settings pointing the app's HTTP clients at it, and sets up the phone as the
 * app finds it: a fresh install, external storage mounted, the media framework knowing the media.
 */
final class Api {
    static final File DATA = new File("stubs/server/data");

    static synchronized void start() throws Exception {
        if (System.getProperty("api.data") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
            }
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("api.data", Files.createTempDirectory("api").toString());
            System.setProperty("api.log", data() + ".log");
        }
        File dir = data();
        for (File f : dir.listFiles()) f.delete();
        for (File f : DATA.listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        if (!running()) {
            File log = new File(System.getProperty("api.log"));
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ApiServer.java",
                    dir.getPath(), System.getProperty("http.proxyPort")).redirectErrorStream(true).redirectOutput(log).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            System.setProperty("api.pid", String.valueOf(server.pid()));
            for (int i = 0; i < 300 && !log().toString().contains("listening"); i++) Thread.sleep(100);
        }
    }

    private static boolean running() {
        String pid = System.getProperty("api.pid");
        return pid != null && ProcessHandle.of(Long.parseLong(pid)).map(ProcessHandle::isAlive).orElse(false);
    }

    /* The server gone, as when the phone has no connection. */
    static void stop() throws Exception {
        ProcessHandle server = ProcessHandle.of(Long.parseLong(System.getProperty("api.pid"))).get();
        server.destroy();
        server.onExit().get();
    }

    static File data() {
        return new File(System.getProperty("api.data"));
    }

    static List<String> log() throws Exception {
        return Files.readAllLines(new File(System.getProperty("api.log")).toPath());
    }

    /* A fresh install: the app's singletons on this test's context, storage mounted, media known. */
    static void install(Context app) throws Exception {
        java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Storage.getInstance(app).open(app);
        SoundPlayer.getInstance(app).init(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        for (File f : DATA.listFiles()) {
            if (!f.getName().endsWith(".wav")) continue;
            known(app, f.getName().substring(0, f.getName().indexOf('-')), f);
        }
    }

    /* More sounds on the server, copies of the first one numbered from 4 to last. */
    static void addSounds(Context app, int last) throws Exception {
        File wav = new File(DATA, "1-Bonjour.wav");
        for (int id = 4; id <= last; id++) {
            Files.copy(wav.toPath(), new File(data(), id + "-Sound_" + id + ".wav").toPath());
            Files.copy(new File(DATA, "1-Bonjour.png").toPath(), new File(data(), id + "-Sound_" + id + ".png").toPath());
            known(app, String.valueOf(id), wav);
        }
    }

    /* What the phone's media framework would read of server sound id once downloaded from wav. */
    static void known(Context app, String id, File wav) throws Exception {
        File file = new File(app.getExternalFilesDir(null), "romano_" + id + RoSound.FILE_EXTENSION);
        int durationMs = durationMs(wav);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    static int durationMs(File wav) throws Exception {
        AudioFileFormat format = AudioSystem.getAudioFileFormat(wav);
        return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
    }

    /* The stored sound of that id, or null. */
    static RoSound sound(Context app, int id) {
        Cursor c = Storage.getInstance(app).getSound(id);
        RoSound sound = c.moveToFirst() ? RoSound.getInstance(c) : null;
        c.close();
        return sound;
    }

    /* Runs the main looper, as the phone would, until the condition holds. */
    static void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}

/*
 * Runs each app end to end on a real voice and prints what it sees. The WAV, after its 44-byte
 * header, is cut into 4000-byte reads for the microphone; the activity is launched, and the first
 * task is awaited while the app's state is printed before each read. The written file is then
 * reported as loaded, printing during and after playback. Last, it starts and stops listening
 * again and prints the task's status and the wake lock. A per-app flag switches the microphone
 * callback from printing to counting silent reads once recording is done.
 */
package com.alderen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Runs both apps as Android and the game drive them, on the voice in the WAV named by -Dvoice
 * (16-bit mono 8000 Hz): mvn -q test -Dtest=TalkingPalsExample -Dvoice=FILE
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Pool.class)
public class TalkingPalsExample {
    /**
     * 4000 bytes are 2000 16-bit samples, a quarter second at 8000 Hz mono (16000 bytes a second).
     */
    private static final int READ = 4000;

    @Test
    public void run() throws Exception {
        byte[] wav = Files.readAllBytes(Paths.get(System.getProperty("voice")));
        List<byte[]> reads = new ArrayList<>();
        // copyOfRange pads past the end with zeros, so every read is a full 4000 bytes; a
        // 10044-byte file gives reads at 44, 4044 and 8044, the last holding 2000 bytes of voice
        // and 2000 of silence.
        for (int at = 44; at < wav.length; at += READ) {
            reads.add(Arrays.copyOfRange(wav, at, at + READ));
        }
        for (App app : App.ALL) {
            AtomicBoolean recorded = new AtomicBoolean();
            Semaphore silentReads = new Semaphore(0);
            // handed is the number of reads before this one, so a print at handed 3 shows the
            // state after three reads; at 0 nothing has been read, so nothing is printed.
            Host.microphone(reads, handed -> {
                if (recorded.get()) {
                    silentReads.release();
                } else if (handed > 0) {
                    poll(app, "read " + handed);
                }
            });
            Robolectric.buildActivity(app.activity).setup();
            // Waits up to 60 seconds for the recording task to finish; past that, get throws
            // TimeoutException and the run fails.
            app.task().get(60, TimeUnit.SECONDS);
            // From here on, each read releases a permit instead of printing, so the second phase
            // can count silent reads.
            recorded.set(true);
            poll(app, "the last read");

            File file = app.recording();
            System.out.println(app + ": wrote " + file + ", " + file.length() + " bytes");
            // The print runs inside the decoder's media-info query, which happens while the sound
            // is playing.
            Host.loaded(file.getPath(), () -> System.out.println(app + ": playing, isAppPlaying "
                    + app.isAppPlaying() + ", rate " + Host.Pool.last.getPathPlaybacks(file.getPath()).get(0).rate));
            System.out.println(app + ": played, isAppPlaying " + app.isAppPlaying());

            // Runs the work posted to the main thread before listening starts again.
            shadowOf(Looper.getMainLooper()).idle();
            app.startListening();
            // Waits for three silent reads or 10 seconds; the result is not checked, so a timeout
            // only moves on to stopListening.
            silentReads.tryAcquire(3, 10, TimeUnit.SECONDS);
            app.stopListening();
            app.task().get(10, TimeUnit.SECONDS);
            // Idles the main looper again so posted work runs before the task status and wake lock
            // are printed.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(app + ": after startListening and stopListening, task "
                    + app.task().getStatus() + ", wake lock held "
                    + ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }

    private static void poll(App app, String after) {
        System.out.printf("%s: after %s: getAmplitude %.1f, isAppRecording %b, isAppPlaying %b%n",
                app, after, app.getAmplitude(), app.isAppRecording(), app.isAppPlaying());
    }
}

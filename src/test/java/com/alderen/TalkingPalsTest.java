/*
 * Runs every case once for each App in ALL, named by its tag. Each case installs a microphone that
 * hands the given 4000-byte reads and then silence, with a permit released after each read. It
 * then launches the activity and checks the wake lock, the replacement of tasks, the WAV written,
 * playback through the sound pool and the polled amplitude. After each case, end stops listening
 * and waits for the task, so no task from one case is still reading in the next.
 */
package com.alderen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of both apps, through the activity's static methods as the game calls them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = Host.Pool.class)
public class TalkingPalsTest {
    /**
     * "{0}" uses App.toString, so each run is named by the app's tag.
     */
    @Parameters(name = "{0}")
    public static Iterable<App> apps() {
        return App.ALL;
    }

    private final App app;
    /**
     * One permit per read handed, released only after beforeRead returns, so a test that acquires
     * a permit also sees what its callback did.
     */
    private final Semaphore reads = new Semaphore(0);

    public TalkingPalsTest(App app) {
        this.app = app;
    }

    /** A 4000-byte read whose 2000 samples alternate +level and -level: its mean absolute level. */
    private static byte[] read(int level) {
        ByteBuffer read = ByteBuffer.allocate(4000).order(ByteOrder.LITTLE_ENDIAN);
        while (read.hasRemaining()) {
            read.putShort((short) level).putShort((short) -level);
        }
        return read.array();
    }

    /** Android creates the activity while the microphone hands it the reads, then silence. */
    private ActivityController<?> launch(List<byte[]> mic, IntConsumer beforeRead) {
        Host.microphone(mic, handed -> {
            beforeRead.accept(handed);
            reads.release();
        });
        return Robolectric.buildActivity(app.activity).setup();
    }

    /**
     * Waits up to 5 seconds for the current task to end, then idles the main looper so the work
     * posted when it ends has run before the checks.
     */
    private void finish() throws Exception {
        app.task().get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void end() throws Exception {
        // Stops first, so a task still listening from silence ends instead of making finish time
        // out.
        app.stopListening();
        finish();
    }

    @Test
    public void launchHoldsTheScreenDimLockAndListens() throws Exception {
        launch(Collections.emptyList(), handed -> { });
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals(app.tag, shadowOf(lock).getTag());
        // The level is read from the private mFlags field through reflection.
        assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
        assertEquals(AsyncTask.Status.RUNNING, app.task().getStatus());
        // Two reads within 5 seconds show the task keeps reading when only silence comes.
        assertTrue(reads.tryAcquire(2, 5, TimeUnit.SECONDS));
    }

    @Test
    public void pauseLetsTheLockGoTillResumeAndRecreationStopsTheOldTask() throws Exception {
        ActivityController<?> activity = launch(Collections.emptyList(), handed -> { });
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Pause releases the lock, and resume takes the same lock object again.
        activity.pause();
        assertFalse(lock.isHeld());
        activity.resume();
        assertTrue(lock.isHeld());

        AsyncTask<?, ?, ?> first = app.task();
        // Recreating builds a new activity with its own lock: the old lock is let go, the newest
        // is held, and the old task must end within 5 seconds.
        activity.recreate();
        assertFalse(lock.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        first.get(5, TimeUnit.SECONDS);
        // Drops permits from the old task, so the next permit must come from the new task's read.
        reads.drainPermits();
        assertTrue(reads.tryAcquire(5, TimeUnit.SECONDS));
    }

    @Test
    public void captureKeepsTheReadsFromTheFirstLoudOneWhileTheWindowIsLoud() throws Exception {
        // Three-read sums: 125, 375 (dropped), 1375, 1500, 1375 (kept), 375 (ends capture).
        launch(Arrays.asList(read(125), read(250), read(1000), read(250), read(125), read(0)), handed -> { });
        // The amplitude is the sum of the last three reads' mean levels, and capture runs while
        // that sum is above 500.
        finish();
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        kept.write(read(1000));
        kept.write(read(250));
        kept.write(read(125));
        byte[] wav = Files.readAllBytes(app.recording().toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size is the data length plus 36, the rest of the 44-byte header after the first
        // 8 bytes.
        assertEquals(12000 + 36, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        // Header fields in order: 1 channel, 8000 samples a second, 16000 bytes a second (8000 × 1
        // × 2), 2-byte blocks, 16 bits a sample.
        assertEquals(1, header.getShort(22));
        assertEquals(8000, header.getInt(24));
        assertEquals(16000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(12000, header.getInt(40));
        assertArrayEquals(kept.toByteArray(), Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void captureKeepsAVoiceLongerThanItsFirstBuffer() throws Exception {
        // After the last loud read the sums are 2000 and 1000, both above 500, so those two silent
        // reads are kept; the next sum is 0, which ends capture, giving 1326 reads.
        launch(Collections.nCopies(1324, read(1000)), handed -> { });
        finish();
        // 5292000 bytes hold 1323 reads; the two quiet reads after the voice are kept too.
        assertEquals((1324 + 2) * 4000 + 44, app.recording().length());
    }

    @Test
    public void playbackPlaysTheLoadedRecordingOnceAtOneAndAHalf() throws Exception {
        launch(Collections.singletonList(read(1000)), handed -> { });
        finish();
        assertFalse(app.isAppPlaying());
        String path = app.recording().getPath();
        boolean[] playing = new boolean[1];
        // Reporting the load starts playback; the callback records isAppPlaying while the decoder
        // is asked for the duration.
        Host.loaded(path, () -> playing[0] = app.isAppPlaying());
        List<ShadowSoundPool.Playback> played = Host.Pool.last.getPathPlaybacks(path);
        assertEquals(1, played.size());
        // A loop count of 0 plays the sound once.
        assertEquals(0, played.get(0).loop);
        assertEquals(1.5f, played.get(0).rate, 0f);
        assertTrue(playing[0]);
        // Once loaded returns, playback has ended and the app reports neither playing nor
        // recording.
        assertFalse(app.isAppPlaying());
        assertFalse(app.isAppRecording());
    }

    @Test
    public void pollingGivesTheThreeReadSumAndRecordingAboveFiveHundred() throws Exception {
        // Indexed by read - 1 for reads 1 to 5.
        float[] amplitude = new float[5];
        boolean[] recording = new boolean[5];
        IntConsumer poll = read -> {
            amplitude[read - 1] = app.getAmplitude();
            recording[read - 1] = app.isAppRecording();
        };
        // Sums after each read: 250, 375, 500, 625 (125+125+375), then 500 (125+375+0); only 625
        // is above 500, so only the fourth poll sees recording.
        launch(Arrays.asList(read(250), read(125), read(125), read(375), read(0)), handed -> {
            if (handed >= 1 && handed <= 4) {
                poll.accept(handed);
            }
        });
        finish();
        // The fifth poll comes after the task ends and still gives the sum after the silent read,
        // 500.
        poll.accept(5);
        assertArrayEquals(new float[] {250, 375, 500, 625, 500}, amplitude, 0f);
        assertArrayEquals(new boolean[] {false, false, false, true, false}, recording);
    }

    @Test
    public void startListeningReplacesAFinishedOrStoppedTaskAndKeepsAListeningOne() throws Exception {
        launch(Collections.singletonList(read(1000)), handed -> { });
        finish();
        AsyncTask<?, ?, ?> recorded = app.task();
        reads.drainPermits();
        // The first task finished after its recording, so startListening creates a new one, which
        // must then hand a read.
        app.startListening();
        AsyncTask<?, ?, ?> listening = app.task();
        assertNotSame(recorded, listening);
        assertTrue(reads.tryAcquire(5, TimeUnit.SECONDS));
        // A second call while the task is listening keeps the same task.
        app.startListening();
        assertSame(listening, app.task());

        app.stopListening();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(lock.isHeld());
        // After stopListening, a start takes the lock again and replaces the stopped task, and the
        // stopped task must end within 5 seconds.
        app.startListening();
        assertTrue(lock.isHeld());
        assertNotSame(listening, app.task());
        listening.get(5, TimeUnit.SECONDS);
        reads.drainPermits();
        assertTrue(reads.tryAcquire(5, TimeUnit.SECONDS));
    }

    @Test
    public void stopListeningEndsTheTaskAfterTheReadInProgress() throws Exception {
        // Stopping before the third read still lets that read finish, so reads 0, 1 and 2 give
        // three permits and no read follows.
        launch(Collections.emptyList(), handed -> {
            if (handed == 2) {
                app.stopListening();
            }
        });
        finish();
        assertEquals(3, reads.availablePermits());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Only silence was read, so no recording file is written.
        assertFalse(app.recording().exists());
        // Calls stopListening with no task running; the case passes only if that does not throw.
        app.stopListening();
    }
}

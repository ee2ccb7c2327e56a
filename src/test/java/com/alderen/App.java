/*
 * Gives the tests one view of each app's activity: the class to launch, the tag its wake lock
 * carries, the name of the WAV it writes, and calls that forward to the activity's static members.
 * ALL holds one anonymous subclass per activity, and each method there calls the static of the
 * same name on that class. Tests loop over ALL, or take it as parameters, without naming either
 * activity.
 */
package com.alderen;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;

import com.alderen.talkingbunny.TalkingJasperUnityPlayerNativeActivity;
import com.alderen.talkingmouse.TalkingAlfieUnityPlayerNativeActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** What the tests and the example need of each app: its activity's static calls, its wake-lock tag and its file. */
abstract class App {
    /**
     * Passed to Robolectric.buildActivity to create, start and resume the app.
     */
    final Class<? extends Activity> activity;
    /**
     * The test checks the wake lock's tag against this, and toString prints it as the app's name
     * in test names and output.
     */
    final String tag;
    final String file;

    App(Class<? extends Activity> activity, String tag, String file) {
        this.activity = activity;
        this.tag = tag;
        this.file = file;
    }

    /** Where the task writes its recording. */
    File recording() {
        // Tests read the task's output from this path, so it must match the folder and name the
        // activity writes to.
        return new File(Environment.getExternalStorageDirectory(), "TalkingPals/" + file);
    }

    /**
     * Reads the activity's static recordingTask each time it is called, so after startListening or
     * a recreate it returns the newer task, while a reference taken earlier still points at the
     * old one.
     */
    abstract AsyncTask<?, ?, ?> task();

    abstract float getAmplitude();

    abstract boolean isAppRecording();

    abstract boolean isAppPlaying();

    abstract void startListening();

    abstract void stopListening();

    @Override
    public String toString() {
        return tag;
    }

    /**
     * Its order fixes the order of the parameterized runs; Arrays.asList gives a fixed-size list.
     */
    static final List<App> ALL = Arrays.asList(
            new App(TalkingJasperUnityPlayerNativeActivity.class, "TalkingBunny", "talkingbunny_recording.wav") {
                AsyncTask<?, ?, ?> task() { return TalkingJasperUnityPlayerNativeActivity.recordingTask; }
                float getAmplitude() { return TalkingJasperUnityPlayerNativeActivity.getAmplitude(); }
                boolean isAppRecording() { return TalkingJasperUnityPlayerNativeActivity.isAppRecording(); }
                boolean isAppPlaying() { return TalkingJasperUnityPlayerNativeActivity.isAppPlaying(); }
                void startListening() { TalkingJasperUnityPlayerNativeActivity.startListening(); }
                void stopListening() { TalkingJasperUnityPlayerNativeActivity.stopListening(); }
            },
            new App(TalkingAlfieUnityPlayerNativeActivity.class, "TalkingMouse", "talkingmouse_recording.wav") {
                AsyncTask<?, ?, ?> task() { return TalkingAlfieUnityPlayerNativeActivity.recordingTask; }
                float getAmplitude() { return TalkingAlfieUnityPlayerNativeActivity.getAmplitude(); }
                boolean isAppRecording() { return TalkingAlfieUnityPlayerNativeActivity.isAppRecording(); }
                boolean isAppPlaying() { return TalkingAlfieUnityPlayerNativeActivity.isAppPlaying(); }
                void startListening() { TalkingAlfieUnityPlayerNativeActivity.startListening(); }
                void stopListening() { TalkingAlfieUnityPlayerNativeActivity.stopListening(); }
            });
}

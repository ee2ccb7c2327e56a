package com.alderen;

import android.app.Activity;
import android.os.AsyncTask;

import com.alderen.talkingbunny.TalkingJasperUnityPlayerNativeActivity;
import com.alderen.talkingmouse.TalkingAlfieUnityPlayerNativeActivity;

import java.util.Arrays;
import java.util.List;

/** What the tests need of each app: its activity's static calls, its wake-lock tag and its file. */
abstract class App {
    final Class<? extends Activity> activity;
    final String tag;
    final String file;

    App(Class<? extends Activity> activity, String tag, String file) {
        this.activity = activity;
        this.tag = tag;
        this.file = file;
    }

    abstract AsyncTask<?, ?, ?> task();

    abstract void stopListening();

    @Override
    public String toString() {
        return tag;
    }

    static final List<App> ALL = Arrays.asList(
            new App(TalkingJasperUnityPlayerNativeActivity.class, "TalkingBunny", "talkingbunny_recording.wav") {
                AsyncTask<?, ?, ?> task() { return TalkingJasperUnityPlayerNativeActivity.recordingTask; }
                void stopListening() { TalkingJasperUnityPlayerNativeActivity.stopListening(); }
            },
            new App(TalkingAlfieUnityPlayerNativeActivity.class, "TalkingMouse", "talkingmouse_recording.wav") {
                AsyncTask<?, ?, ?> task() { return TalkingAlfieUnityPlayerNativeActivity.recordingTask; }
                void stopListening() { TalkingAlfieUnityPlayerNativeActivity.stopListening(); }
            });
}

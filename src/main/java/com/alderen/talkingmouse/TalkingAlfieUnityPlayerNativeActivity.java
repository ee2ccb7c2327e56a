package com.alderen.talkingmouse;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

/**
 * Static methods share the one task and wake lock set up in onCreate; calling them before it runs
 * hits null.
 */
public class TalkingAlfieUnityPlayerNativeActivity extends UnityPlayerNativeActivity {
    private static final String TAG = "TalkingAlfieUnityPlayerNativeActivity";
	public static RecordingTask recordingTask = null;	
	private static PowerManager.WakeLock mWakeLock;
	private boolean wakeLockHeldAtPause;
	
    @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle myBundle) {
		super.onCreate(myBundle);	
		final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		
 		// The screen-dim lock keeps the screen on while listening.
 		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"TalkingMouse");
		start();
	}
    
    public static void start(){
	if (!mWakeLock.isHeld()){
	    	mWakeLock.acquire();
		}
    // A task still listening from an earlier start is told to stop.
    if (recordingTask != null) {
        recordingTask.setContinueRecording(false);
    }
    recordingTask = new RecordingTask();
    recordingTask.execute();
	}
    
    @Override  
    protected void onResume() {  
        super.onResume();  
        Log.d(TAG, "onResume called!");  
        if (wakeLockHeldAtPause && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }  
      
    @Override  
    protected void onPause() {  
        super.onPause();  
        Log.d(TAG, "onPaused called!");  
        // Another app in front must not keep the screen on: the lock is taken back in onResume.
        wakeLockHeldAtPause = mWakeLock.isHeld();
        if (wakeLockHeldAtPause) {
            mWakeLock.release();
        }
    }  
      
    @Override  
    protected void onStop() {  
        super.onStop();      
    }  
    
   
    public static float getAmplitude(){
    	 return recordingTask.getAmplitude();
    }
    
    public static boolean isAppPlaying(){
   	 return recordingTask.getIsPlaying();
   }
    
    public static boolean isAppRecording(){
	   	 return recordingTask.getIsRecording();
	}
    
   public static void startListening(){
    	
	   if (!mWakeLock.isHeld()){
	    	mWakeLock.acquire();
		}
	    Log.d(TAG, "recording status:" + recordingTask.getStatus());
   		// An AsyncTask executes only once, so a FINISHED task or one told to stop is replaced; a
   		// running one is left alone.
   		if (recordingTask.getStatus() == AsyncTask.Status.FINISHED || !recordingTask.getContinueRecording()){
	   		recordingTask = new RecordingTask();
	   		recordingTask.execute();
   		}
	   		
	}
   
   public static void stopListening(){
	  
	   // Releasing an unheld wake lock throws, hence the check.
	   if (mWakeLock.isHeld()){
		   mWakeLock.release();
		}
	   recordingTask.setContinueRecording(false);
   }
  
}

/*
 * Shows a splash layout for about 1.5 seconds, then opens SmartTVView, unless a touch gets there
 * first. A background thread sleeps in 100 ms steps while _active is true. onTouchEvent clears
 * _active on the first ACTION_DOWN and starts the main screen itself, so the thread's finally
 * block skips its own launch.
 */
package com.briredex.smarttv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

public class SplashActivity extends Activity {
	    protected boolean _active = true;
	    protected int _splashTime = 1500; // time to display the splash screen in ms
	        
	    /** Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.splash1);
	        Thread splashThread = new Thread() {
	            @Override
	            public void run() {
	                try {
	                    int waited = 0;
	                    // Counts only steps taken while still active; with 1500 ms, fifteen full
	                    // steps end the wait.
	                    while(_active && (waited < _splashTime)) {
	                        sleep(100);
	                        if(_active) {
	                            waited += 100;
	                        }
	                    }
	                } catch(InterruptedException e) {
	                    // do nothing
	                } finally {
	                    // Unless a touch has already opened the main screen
	                    if(_active) {
	                        // Reached from finally, so an interrupted sleep also opens the main
	                        // screen at once.
	                        finish();
	                        Intent intent = new Intent(); 
	                        intent.setClass(SplashActivity.this, com.briredex.smarttv.SmartTVView.class);
	                        startActivity(intent);
	                    }
	                }
	            }
	        };
	        splashThread.start();
	    }
	        
	    @Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				_active=false; //on Touch, set to false
				finish();
				// Resolves the main screen by an implicit action string matched through an intent
				// filter, unlike the explicit class the timer path uses.
				startActivity(new Intent("com.briredex.smarttv.SmartTVView"));
				}
			return true; 
			}
		}

/*
 * Main screen of the event app, tying a geofence service, network location updates, an
 * end-of-event alarm and an HTTP trigger handler together. onCreate routes on the launching
 * intent's action and binds to GeofenceService. Once bound, the connection callback either
 * disables tracking or replaces all geofences with one circle around the station and schedules the
 * end alarm. createGeofence is given GEOFENCE_FIRED and this class, and intents with that action
 * arriving in onCreate or onNewIntent go to geofenceFired, which posts the last known location in
 * the background and offers directions. eventBegun and eventStillRunning gate that path by
 * wall-clock time.
 */
package com.briredex.smarttv;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlazo.geofence.BorderEvent;
import com.fenlazo.geofence.CircularGeofenceSpec;
import com.fenlazo.geofence.Geofence;
import com.fenlazo.geofence.GeofenceService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own LocationListener; only onLocationChanged does work, and the three provider
 * callbacks are empty.
 */
public class SmartTVView extends Activity implements LocationListener {

    // The logger tag used for geofence messages.
    private static final String LOG = "Geofence";

    /**
     * Action that disables the geofence service, handled in onServiceConnected or onNewIntent.
     */
    public static final String STOP_TRACKING = "com.briredex.smarttv.STOP_TRACKING";
    /**
     * Action handed to createGeofence and matched in onCreate and onNewIntent; such intents carry
     * the border-event and geofence extras that geofenceFired reads.
     */
    public static final String GEOFENCE_FIRED = "com.briredex.smarttv.GEOFENCE_FIRED";
    /**
     * Set in onServiceConnected and cleared on disconnect; each geofence helper checks it for null
     * and only logs while the binding is not up.
     */
    private GeofenceService mService = null;
    /**
     * Kept so onDestroy can unbind with the same connection object that bindService received.
     */
    private ServiceConnection mServiceConnection = null;
    
    private final static double PENN_STATION_LATITUDE = 40.75037808986;
    private final static double PENN_STATION_LONGITUDE = -73.9932847023;
    /**
     * Radius passed to the circular fence spec together with the centre coordinates above.
     */
    private final static float GEOFENCE_RADIUS = 500;
    /**
     * Epoch-millisecond bound compared with System.currentTimeMillis(); eventBegun needs now to be
     * at or after this value.
     */
    private final static long DECEMBER_FIFTEENTH = 1292389200000L;
    /**
     * eventStillRunning needs now strictly before this value, and registerEventEndAlarm sets its
     * RTC alarm for the same instant.
     */
    private final static long DECEMBER_THIRTYFIRST = 1293796800000L;
    /**
     * Non-null only between onResume and onPause; onLocationChanged checks it before removing
     * updates.
     */
    private LocationManager mLocationManager;
    /**
     * Latest network fix, or null until one arrives; showDirections adds it as the route start.
     */
    private Location mLastLocation;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "registered" flag read below decides which intro and setup views are shown.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        setContentView(R.layout.main);

        // Final so the anonymous ServiceConnection can check the launching action once the bind
        // completes.
        final Intent intent = getIntent();
        Log.i(LOG, "Geofence started with intent " + intent.getAction() + " with extras " + intent.getExtras());
        // Outside the event window the activity finishes; finish() does not return, so the rest of
        // onCreate, including the service bind, still runs.
        if (GEOFENCE_FIRED.equals(intent.getAction())) {
            if (eventBegun() && eventStillRunning()) {
            	Log.d(LOG, "Geofence intent recognized.  Issuing post.");
                geofenceFired(intent.getExtras());
            } else {
                finish();
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // AlarmManager alarms do not survive a device restart, so the end alarm is set again
            // after boot before the screen closes.
            registerEventEndAlarm();
            finish();
        }

        // Created before bindService because the bind needs it; its callback is where
        // service-dependent work happens.
        mServiceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The service is local, so its binder can be cast to the concrete class.
                Log.i(LOG, "Geofence service connected");
                mService = ((GeofenceService.ServiceBinder)service).getService();
                // Stop requests are handled here rather than earlier in onCreate because disabling
                // needs the bound service.
                if (STOP_TRACKING.equals(intent.getAction())) {
                    mService.disable();
                    finish();
                } else if (eventStillRunning()) {
                    doAddGeofence();
                    registerEventEndAlarm();
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                Log.i(LOG, "Geofence service disconnected");
                mService = null;
            }
        };

        Log.d(LOG, "Binding to GeofenceService");
        // BIND_AUTO_CREATE starts the service if it is not running; a false return is only logged,
        // and mService stays null.
        if (!bindService(new Intent(this, GeofenceService.class), mServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.w(LOG, "Failed to bind to GeofenceService");
        }
        
        // Unregistered users get the intro text and lose setupButton1; registered users lose the
        // intro views and setup button instead.
        if(!settings.getBoolean("registered", false))
        {
        	   Button setupButton1 = (Button) findViewById(R.id.setupButton1);
               setupButton1.setVisibility(View.INVISIBLE);
               
               TextView pText = (TextView)findViewById(R.id.personalized_text);
               
               pText.setText(Html.fromHtml(" to a personalized Smart TV<br/> experience taking place in the<br/><b>Penn Station Rotunda</b> from<br/> <b>December 15th - 29th</b> by the<br/> Amtrak waiting area."));

        }
        else
        {
        	TextView tv = (TextView)findViewById (R.id.topText);
        	tv.setVisibility(View.GONE);
            
            TextView tv1 = (TextView)findViewById(R.id.personalized_text);
            tv1.setVisibility(View.GONE);
           
            Button setupButton = (Button) findViewById(R.id.setupButton);
            setupButton.setVisibility(View.GONE);
        	
        	Button directionsButton = (Button) findViewById(R.id.directions_button);
        	directionsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.middle_row )); 
        	
        	// The hereTableRow layout is made visible only in this registered branch.
        	RelativeLayout hereArea = (RelativeLayout)findViewById(R.id.hereTableRow);
        	hereArea.setVisibility(View.VISIBLE);
        }
       
        // Event button
        Button evButton = (Button)findViewById(R.id.event_button);
        // The event and product buttons pass a local asset URL through the "gotourl" extra, which
        // WebActivity loads into its WebView.
        evButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View view) {
				String url = "file:///android_asset/eventDetails.html";
				Intent webIntent = new Intent(view.getContext(), WebActivity.class);
				webIntent.putExtra("gotourl", url);
				startActivity(webIntent);
				
			}
        	
        });
        
     // Product button
        Button pdButton = (Button)findViewById(R.id.product_button);
        pdButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View view) {
				String url = "file:///android_asset/productDetails.html";
				Intent webIntent = new Intent(view.getContext(), WebActivity.class);
				webIntent.putExtra("gotourl", url);
				startActivity(webIntent);
				
			}
        	
        });
        
        // Directions Button
        Button dButton = (Button)findViewById(R.id.directions_button);
        dButton.setOnClickListener(new Button.OnClickListener(){
        	public void onClick(View view) {
                showDirections();
        	}
        });
        
        // Here button
        Button hereButton = (Button)findViewById(R.id.here_button);
        // The "No" button has a null listener, so it only dismisses; "Yes" runs triggerUser.
        hereButton.setOnClickListener(new Button.OnClickListener(){
        	public void onClick(View v) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(SmartTVView.this);
                builder.setMessage("Are you in the Penn Station Rotunda?");
                builder.setNegativeButton("No", null);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                    	// triggerUser does blocking network I/O, so it runs in doInBackground;
                    	// newer Android versions throw NetworkOnMainThreadException for network
                    	// calls on the main thread.
                    	AsyncTask<Object, Object, Object> trigger = new AsyncTask<Object, Object, Object>() {
							@Override
							protected Object doInBackground(Object... params) {
								triggerUser();
								return null;
							}
                    	};
                    	trigger.execute();
                    }
                });
                builder.show();
        	}
        });

        // Facebook button
        Button fButton = (Button)findViewById(R.id.facebook_button);
        // The three share buttons open fixed URLs with ACTION_VIEW, handled by whichever app
        // claims them.
        fButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View view)
			{
				Uri uri = Uri.parse("http://m.facebook.com/sharer.php?&u=http://www.brand.example/smarttv&thumb=6"); 
	        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);   
	        	startActivity(intent);	
			}
        });
        
        // Youtube button
        Button yButton = (Button)findViewById(R.id.youtube_button);
        yButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View view)
			{
				Uri uri = Uri.parse("http://m.youtube.com/profile?user=examplebrandtv&view=favorites"); 
	        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);   
	        	startActivity(intent);	
			}
        });
        
        // Twitter button
        Button tButton = (Button)findViewById(R.id.twitter_button);
        tButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View view)
			{
				Uri uri = Uri.parse("http://twitter.com/share?_&text=Checking+out+Example+SmartTV+at+Penn+Station&url=http://brand.example/smarttv&via=examplebrandtv");
	        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);   
	        	startActivity(intent);	
			}
        });
        
       // Setup button
  
        Button setupButton = (Button)findViewById(R.id.setupButton);
        // Both setup buttons use request code 0; onActivityResult ignores the code and just
        // re-reads the "registered" flag.
        setupButton.setOnClickListener(new Button.OnClickListener(){
			
        	public void onClick(View view) {
			Intent myIntent = new Intent(view.getContext(), SetupActivity.class);
			startActivityForResult(myIntent, 0);
        }

		});
        
        // Second setup button
        
        final Button sb1 = (Button)findViewById(R.id.setupButton1);
        sb1.setOnClickListener(new Button.OnClickListener(){
			
        	public void onClick(View view) {
			Intent myIntent = new Intent(view.getContext(), SetupActivity.class);
			startActivityForResult(myIntent, 0);
        }

		});
        
    }

    /**
     * getIntent() still returns the launching intent here, since setIntent is not called, so the
     * new intent is used directly.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Log.i(LOG, "onNewIntent() called with intent " + intent.getAction() + " with extras "
                + intent.getExtras());
        Log.v(LOG, "compare to getIntent(), which currently returns intent " + getIntent().getAction()
                + " with extras " + getIntent().getExtras());
        // Unlike onCreate, a fired intent outside the event window is ignored without finishing
        // the activity.
        if (GEOFENCE_FIRED.equals(intent.getAction())) {
            if (eventBegun() && eventStillRunning()) {
                geofenceFired(intent.getExtras());
            }
        } else if (STOP_TRACKING.equals(intent.getAction())) {
            mService.disable();
        } else {
            Log.w(LOG, "onNewIntent() called with unexpected intent: " + intent.getAction());
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Zero minimum time and distance, but onLocationChanged unsubscribes after the first fix,
        // so each resume yields at most one update.
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onLocationChanged removes updates but keeps the field set, so removal runs here again
        // before the field is cleared.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
            mLocationManager = null;
        }
    }

    @Override
    protected void onDestroy() {
        Log.v(LOG, "onDestroy()");
        Log.i(LOG, "Unbinding from GeofenceService");
        // Pairs with the bind in onCreate.
        unbindService(mServiceConnection);
        super.onDestroy();
    }
       
    /**
     * PendingIntent.getBroadcast with the same request code and intent yields a matching
     * PendingIntent, and set() replaces an alarm for an equal one, so repeated calls on connect or
     * boot keep a single alarm. RTC does not wake a sleeping device.
     */
    private void registerEventEndAlarm() {
        Log.d(LOG, "Registered event ended alarm.");
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, EventEndBroadcastReceiver.class);
        PendingIntent operation = PendingIntent.getBroadcast(this, 0, intent, 0);
        mgr.set(AlarmManager.RTC, DECEMBER_THIRTYFIRST, operation);
    }
    
    /**
     * Deletes existing fences first so repeated service connections do not stack copies; the fence
     * fires on entry only, and a null result means creation failed and nothing is enabled.
     */
    private void doAddGeofence() {
        if (mService != null) {
            doDeleteAllGeofences();
            CircularGeofenceSpec spec = new CircularGeofenceSpec(PENN_STATION_LATITUDE, PENN_STATION_LONGITUDE, GEOFENCE_RADIUS, Geofence.CROSSING_TYPE_ENTER);
            Geofence geofence = mService.createGeofence(spec, GEOFENCE_FIRED, SmartTVView.class);
            if (geofence != null) {
            	doEnable();
            	Log.d(LOG, "Geofence created successfully.");
            } else {
                Log.w(LOG, "Unable to get geofence params from prefs, not creating geofence");
            }
        } else {
            Log.w(LOG, "GeofenceService did not create a geofence");
        }
    }

    /**
     * Calls enable() whether or not the service is already enabled, then re-checks isEnabled()
     * only to log the outcome.
     */
    private void doEnable() {
        if (mService != null) {
            if (mService.isEnabled()) {
                Log.w(LOG, "Enabling GeofenceService, but it is already enabled.");
            }
            Log.i(LOG, "Enabling GeofenceService");
            mService.enable();
            if (mService.isEnabled()) {
                Log.v(LOG, "GeofenceService successfully enabled");
            } else {
                Log.w(LOG, "GeofenceService enable failed");
            }
        } else {
            Log.w(LOG, "GeofenceService not set, can not enable geofences");
        }
    }

    private void doDeleteAllGeofences() {
    	if (mService != null) {
            if (!mService.getAllGeofences().isEmpty()) {
                Log.i(LOG, "Deleting all (" + mService.getAllGeofences().size() + ") geofences");
                // The catch is inside the loop, so one missing fence does not stop the others from
                // being deleted.
                for (Geofence geofence : mService.getAllGeofences()) {
					try {
						mService.delete(geofence);
					} catch (IllegalArgumentException e) {
						Log.w(LOG, "Attempted to remove geofence for which no such one exists");
					}
				}
            } else {
                Log.i(LOG, "There are no geofences to delete");
            }
        } else {
			Log.w(LOG, "GeofenceService not set, can not delete all geofences");
        }
    }

    /**
     * If either extra is missing, it returns before both the post and the dialog.
     */
    private void geofenceFired(Bundle extras) {
    	Log.d(LOG, "Geofence fired.");
        BorderEvent borderEvent = (BorderEvent)extras.get("fenlazo.intent.extra.EVENT");
        Geofence geofence = (Geofence)extras.get("fenlazo.intent.extra.GEOFENCE");
        if (borderEvent == null || geofence == null) {
            Log.w(LOG, "Geofence fired, but report is incomplete.  Will not notify user: " + extras);
            return;
        }
        // The report goes to the trigger handler off the main thread.
        AsyncTask<Object, Object, Object> report = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
		    	// Get the current location
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// Only enabled providers are considered; getBestProvider may return null, and the
				// last known fix may be stale, since no fresh fix is requested.
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				String bestProvider = locationManager.getBestProvider(criteria, true);
				Location loc = bestProvider == null ? null : locationManager.getLastKnownLocation(bestProvider);
				if (loc == null) {
					Log.w(LOG, "Geofence-triggered post not sent: no location is known.");
					return null;
				}
				// Report the location to the trigger handler
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("http://geofence.example/TriggerHandler.ashx");
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				try {
				    try {
		    				// uniqueID comes from preferences with a default when setup has not
		    				// stored one.
		    				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
							nameValuePairs.add(new BasicNameValuePair("uniqueID", settings.getString("uniqueID","")));
							nameValuePairs.add(new BasicNameValuePair("latitude", Double.toString(loc.getLatitude())));
							nameValuePairs.add(new BasicNameValuePair("longitude", Double.toString(loc.getLongitude())));
					
							// UrlEncodedFormEntity may throw UnsupportedEncodingException, an
							// IOException, which the outer catch handles.
							httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
							// Execute HTTP Post Request
							HttpResponse resp = httpclient.execute(httppost);
				            // The whole body is read before the status check, so failure bodies
				            // get logged too.
				            String response = EntityUtils.toString(resp.getEntity());
				            // Success needs status 200 and a JSON body with a string "method"; for
				            // example a body {"method":"x"} logs success, while a plain "OK" body
				            // throws JSONException and logs failure.
				            if (resp.getStatusLine().getStatusCode() == 200) {
				    			try {
				    			    JSONObject respObj = new JSONObject(response);
				    			    respObj.getString("method");
				    			    Log.d(LOG, "Geofence-triggered post executed.");
				    			} catch (JSONException e) {
				    			    Log.d(LOG, "Geofence-triggered post failed with error." + e.toString());
				    			}
				            } else {
				    			Log.d(LOG, "Geofence-triggered post failed with outcome." + response.toString());
				            }
		    		    
		    			} catch (ClientProtocolException e) {
		    				Log.w(LOG, "Geofence-triggered post failed.", e);
		    			}
		    		} catch (IOException e) {
		    			Log.w(LOG, "Geofence-triggered post failed.", e);
		    		}
				return null;
			}
        };
        // execute() returns at once, so the directions dialog shows while the post is still in
        // flight; the post's outcome only reaches the log.
        report.execute();
        // Cancelable, and only the Ok button acts.
        AlertDialog.Builder nearbyDialog = new AlertDialog.Builder(this);
        nearbyDialog.setMessage("You're really close to the smart TV interactive event!  Would you like directions?");
        nearbyDialog.setCancelable(true);
        nearbyDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        	 public void onClick(final DialogInterface dialog, final int which) {
                 showDirections();
        	 }
        });
        nearbyDialog.show();
    }
    
    /**
     * Starts with the destination only; with a fix of 40.7,-74.0 the URI becomes
     * "...daddr=40.75037808986,-73.9932847023&saddr=40.7,-74.0", otherwise the maps app chooses
     * the start.
     */
    public void showDirections() {
    	String uriString = String.format("http://maps.google.com/maps?daddr=%s,%s", String.valueOf(PENN_STATION_LATITUDE), String.valueOf(PENN_STATION_LONGITUDE)); 
    	if (mLastLocation != null) {
    		String lat = String.valueOf(mLastLocation.getLatitude());
    		String lon = String.valueOf(mLastLocation.getLongitude());
    		uriString = String.format("%s%s%s,%s", uriString, "&saddr=", lat, lon); 
    	}
        final Uri uri = Uri.parse(uriString); 
    	final Intent intent = new Intent(Intent.ACTION_VIEW, uri);   
    	startActivity(intent);	
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	if(settings.getBoolean("registered", false))
           	{
        	TextView tv = (TextView)findViewById (R.id.topText);
        	tv.setVisibility(View.GONE);
            
            TextView tv1 = (TextView)findViewById(R.id.personalized_text);
            tv1.setVisibility(View.GONE);
           
            Button setupButton = (Button) findViewById(R.id.setupButton);
            setupButton.setVisibility(View.GONE);
           
            Button setupButton1 = (Button) findViewById(R.id.setupButton1);
            setupButton1.setVisibility(View.VISIBLE);

         
      	}
    }

	@Override
	public void onLocationChanged(Location location) {
		Log.v("SmartTVView", "onLocationChanged");
		// Keeps this fix and unsubscribes, so mLastLocation holds the first fix after each resume.
		mLastLocation = location;
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
   
   /**
    * Static, so it can be called without an instance; the start bound is inclusive.
    */
   public static boolean eventBegun() {
       if (System.currentTimeMillis() >= DECEMBER_FIFTEENTH) {
           return true;
       } else {
           return false;
       }
   }
    
   /**
    * Strict comparison: at exactly the end instant the event counts as over.
    */
   public static boolean eventStillRunning() {
       if (System.currentTimeMillis() < DECEMBER_THIRTYFIRST) {
           return true;
       } else {
           return false;
       }
   }
   
/**
 * Same post as in geofenceFired with different log labels; it blocks on the network, so the here
 * button calls it from an AsyncTask.
 */
public void triggerUser() {
		
		// Get the current location
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		String bestProvider = locationManager.getBestProvider(criteria, true);
		Location loc = bestProvider == null ? null : locationManager.getLastKnownLocation(bestProvider);
		if (loc == null) {
			Log.w(LOG, "Manually-triggered post not sent: no location is known.");
			return;
		}
		// Report the location to the trigger handler
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://geofence.example/TriggerHandler.ashx");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		try {
		    try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
					nameValuePairs.add(new BasicNameValuePair("uniqueID", settings.getString("uniqueID","")));
					nameValuePairs.add(new BasicNameValuePair("latitude", Double.toString(loc.getLatitude())));
					nameValuePairs.add(new BasicNameValuePair("longitude", Double.toString(loc.getLongitude())));
					
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
					// Execute HTTP Post Request
					HttpResponse resp = httpclient.execute(httppost);
		            String response = EntityUtils.toString(resp.getEntity());
		            if (resp.getStatusLine().getStatusCode() == 200) {
		    			try {
		    			    JSONObject respObj = new JSONObject(response);
		    			    respObj.getString("method");
		    			    Log.d(LOG, "Manually-triggered post executed.");
		    			} catch (JSONException e) {
		    			    Log.d(LOG, "Manually-triggered post failed with error." + e.toString());
		    			}
		            } else {
		    			Log.d(LOG, "Manually-triggered post failed with outcome." + response.toString());
		            }
		    		    
			} catch (ClientProtocolException e) {
				Log.w(LOG, "Manually-triggered post failed.", e);
			}
		} catch (IOException e) {
			Log.w(LOG, "Manually-triggered post failed.", e);
		} 
	}
   
}

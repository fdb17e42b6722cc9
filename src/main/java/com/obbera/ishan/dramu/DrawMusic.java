/*
 * Runs the drawing-music screen. It builds a DrawMusicView, attaches it to the layout's frame, and
 * connects the instrument, play, erase, speed and menu controls to that view's public fields. It
 * also stops the view's playback thread on pause, stop and destroy, and restarts it on resume. A
 * drawing is the view's fing1 list of points. Drawings are saved to and opened from an etdramu
 * folder on external storage using Java serialization. To share a drawing, its points are
 * converted from pixels to density-independent units, turned into a Base64 string and written to
 * Firebase under a random key; an incoming intent extra holding such a key is read back, converted
 * to pixels and replayed.
 */
package com.obbera.ishan.dramu;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Handles both the layout's onClick-named methods and View.OnClickListener; onClick itself only
 * raises the view's play flag.
 */
public class DrawMusic extends Activity
		implements View.OnClickListener {
	RelativeLayout helplayout;
	ImageView brushblue, brushred, brushgreen;
	ImageView speedIndicator;
	Menu menu;
    /**
     * animY, redBrush, blueBrush, greenBrush and speedIndicating loop while the help overlay is
     * shown, and CloseHelpProxy ends them together; the three instrument animators below play only
     * when an instrument is selected.
     */
    ObjectAnimator animY;
    ObjectAnimator redBrush;
    ObjectAnimator blueBrush;
    ObjectAnimator greenBrush;
    ObjectAnimator speedIndicating;
    ObjectAnimator GuitarAnim;
    ObjectAnimator PianoAnim;
    ObjectAnimator TablaAnim;
    
	/**
	 * This class only ever sets these two to null, which happens after releasing them in onPause.
	 */
	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;

	ListView filelisting;
	ArrayAdapter<String> adapter;
	/**
	 * Name of the list item clicked last. The Open path (bgopenSaved) and the Delete button both
	 * read it later, so they act on whichever file was clicked most recently.
	 */
	public String fileName;
	InterstitialAd mInterstitialAd;
	private AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView below, otherwise the platform rejects the window feature
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		 
		// The banner is configured here but added to the master layout only after setContentView,
		// because findViewById needs the inflated layout.
		adView = new AdView(this);
		adView.setAdUnitId(getString(R.string.smartbannerAd_id));
		adView.setAdSize(AdSize.SMART_BANNER);

		
		// The view exists before setContentView and is attached to frameLayout further down;
		// superstop is cleared here and set again in onPause, onStop and onDestroy.
		drawView = new DrawMusicView(this);
		drawView.superstop=false;
		setContentView(R.layout.activity_draw_music);
		
		 // The Firebase client needs the Android context before fromweb or StoreatBackend build
		 // any Firebase reference.
		 Firebase.setAndroidContext(this);

        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.ALIGN_TOP);
        
        RelativeLayout master=findViewById(R.id.relativeLayoutMaster);
		master.addView(adView, adParams);
		//Detect Media max volume
		AudioManager mgr = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Fraction of the music stream's maximum volume, passed to the view; for example, current
		// 9 of max 15 gives 0.6.
		float volume =  streamVolumeCurrent/streamVolumeMax;
		drawView.Svolume=volume;
		// Makes the hardware volume keys adjust the music stream, which is the stream measured
		// above.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		frm=this.findViewById(R.id.frameLayout);
		frm.addView(drawView);
		speedDisplay=findViewById(R.id.speedDisplay);
		rmtmsgtxt=findViewById(R.id.textmsg);
		speedDisplay.setTextColor(Color.WHITE);
		piano = this.findViewById(R.id.inst2);
		tabla = this.findViewById(R.id.inst1);
		guitar = this.findViewById(R.id.inst3);
		speedBar = findViewById(R.id.seekBar1);
		deleteBtn = this.findViewById(R.id.delete);
		playBtn = this.findViewById(R.id.btnplay);
		playBtn.setImageResource(R.drawable.playicon);
		playmusic = this.findViewById(R.id.playmusic);
		helplayout=this.findViewById(R.id.helplayout);
		brushred=this.findViewById(R.id.redbrush);
		brushgreen=this.findViewById(R.id.greenrush);
		brushblue=this.findViewById(R.id.bluebrus);
		speedIndicator=this.findViewById(R.id.speedindicator);
		filelisting=this.findViewById(R.id.list1);
		RecordingPanel=this.findViewById(R.id.recordlayout);
		// Stays hidden until openSavedOption fills the file list it contains.
		RecordingPanel.setVisibility(View.GONE);

		deleteBtn.setColorFilter(Color.WHITE);
		piano.setColorFilter(Color.WHITE);
		guitar.setColorFilter(Color.WHITE);
		tabla.setColorFilter(Color.WHITE);
		playBtn.setColorFilter(Color.WHITE);
		
		
		mInterstitialAd = new InterstitialAd(this);
		
		mInterstitialAd.setAdUnitId(getString(R.string.InterstitialAd_id));
		requestNewInterstitial();
		// When the interstitial closes, the next ad is preloaded and the saved-work list opens, so
		// menu item ins5 reaches the list whether or not an ad was shown.
		mInterstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdClosed()
			{
				requestNewInterstitial();
				openSavedOption();
			}
			
		});

		// The start-up state selects the piano: painttype 2 plus a blue tint on the piano button,
		// matching what selectPiano sets.
		paint = new Paint();
		paint.setColor(Color.BLUE);
		drawView.painttype = 2;
		drawView.lastpainttype = 2;
		piano.setColorFilter(Color.BLUE);
		tabla.setColorFilter(Color.WHITE);
		guitar.setColorFilter(Color.WHITE);
		// The view's SpeedCounter follows the bar live while it is dragged, and again on release;
		// the text display mirrors the same value.
		speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()	{
					public void onStopTrackingTouch(SeekBar seekBar){
						speedDisplay.setText(String.valueOf(seekBar.getProgress()));
						drawView.SpeedCounter=seekBar.getProgress();
					}
					public void onStartTrackingTouch(SeekBar seekBar){
						// IsPlySpeedChng is raised only when a drag starts during playback.
						if(drawView.IsStillPlaying)
						drawView.IsPlySpeedChng=true;
						  }
					public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
						drawView.SpeedCounter=progress;
						speedDisplay.setText(String.valueOf(seekBar.getProgress()));
					}
				});

		// In onCreate the views have not been laid out yet, so getTop() is 0 here and this range
		// is effectively -10 to +10 pixels around the button's position.
		animY = ObjectAnimator.ofFloat(playmusic, "translationY",
		        playmusic.getTop() - 10, playmusic.getTop() + 10);
		animY.setDuration(1000);
		animY.setInterpolator(new BounceInterpolator());
		// A repeat count of 100 means 101 passes in total, unless CloseHelpProxy calls end()
		// first.
		animY.setRepeatCount(100);
		animY.start();
		
		redBrush = ObjectAnimator.ofFloat(brushred, "translationY",
		        brushred.getTop(), brushred.getTop() + 100);
		redBrush.setDuration(5000);
		redBrush.setInterpolator(new LinearInterpolator());
		redBrush.setRepeatCount(100);
		redBrush.start();
		
		blueBrush = ObjectAnimator.ofFloat(brushblue, "translationX",
		        brushblue.getTop(), brushblue.getTop() + 100);
		blueBrush.setDuration(5000);
		blueBrush.setInterpolator(new LinearInterpolator());
		blueBrush.setRepeatCount(100);
		blueBrush.start();
		
		 greenBrush = ObjectAnimator.ofFloat(brushgreen, "translationX",
		        brushgreen.getTop(), brushgreen.getTop() + 100);
		greenBrush.setDuration(5000);
		greenBrush.setInterpolator(new LinearInterpolator());
		greenBrush.setRepeatCount(100);
		greenBrush.start();
		
		speedIndicating= ObjectAnimator.ofFloat(speedIndicator, "translationX",
		        speedIndicator.getTop(), speedIndicator.getTop() + 200);
		speedIndicating.setDuration(2000);
		speedIndicating.setInterpolator(new AccelerateDecelerateInterpolator());
		speedIndicating.setRepeatCount(100);
		speedIndicating.start();
		
		// Each instrument animator has repeat count 1, so it plays twice each time the matching
		// select method starts it.
		GuitarAnim = ObjectAnimator.ofFloat(guitar, "translationY",
		        guitar.getTop() - 10, guitar.getTop() + 10);
		GuitarAnim.setDuration(1000);
		GuitarAnim.setInterpolator(new BounceInterpolator());
		GuitarAnim.setRepeatCount(1);
		
		 TablaAnim = ObjectAnimator.ofFloat(tabla, "translationY",
		        tabla.getTop() - 10, tabla.getTop() + 10);
		TablaAnim.setDuration(1000);
		TablaAnim.setInterpolator(new BounceInterpolator());
		TablaAnim.setRepeatCount(1);
		
		 PianoAnim = ObjectAnimator.ofFloat(piano, "translationY",
		        piano.getTop() - 10, piano.getTop() + 10);
		 PianoAnim.setDuration(1000);
		 PianoAnim.setInterpolator(new BounceInterpolator());
		 PianoAnim.setRepeatCount(1);

        // A TextView must be selected for marquee scrolling, which showRemotMsg relies on for its
        // long padded message text.
        rmtmsgtxt.setSelected(true);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);

	    // Replaces the stored intent so that onResume, which runs next, reads the new intent's
	    // extraValueName rather than the old one.
	    setIntent(intent);
	}

	public void OpenActionList(View v) {		
		openOptionsMenu();
	}

	/**
	 * Canvas and playback view. Its public fields (painttype, SpeedCounter, IsStillPlaying, fing1
	 * and others) are how every control in this activity talks to it.
	 */
	DrawMusicView drawView;

	Paint paint;

	ImageButton tabla;
	ImageButton guitar;

	ImageButton piano;
	ImageButton deleteBtn;
	ImageButton playBtn;
	ImageButton playmusic;
	ImageButton pausebtn;
	
	/**
	 * IsStopped and IsPaused record which lifecycle callbacks ran, so onResume can decide whether
	 * to restart the view's thread.
	 */
	Boolean IsStart=false;
	Boolean IsStopped=false;
	Boolean IsPaused=false;
	String extraValue;
	SeekBar st;
	TextView speedDisplay;
	TextView rmtmsgtxt;
	SeekBar speedBar=null;
	FrameLayout frm;

	/**
	 * Load failures are swallowed; mInterstitialAd.isLoaded() then stays false, and ins5 falls
	 * back to opening the list directly.
	 */
	private void requestNewInterstitial() {
		try	{
			AdRequest adRequest=new AdRequest.Builder().build();
			mInterstitialAd.loadAd(adRequest);
		}catch(Exception exc){
		}
	}
	@Override
	protected void onPause() {
		// Playback is halted and the view's thread is joined before the activity counts as paused,
		// so the thread does not keep running in the background.
		adView.pause();
		super.onPause();
		if (mRecorder != null) {
			 mRecorder.release();
			 mRecorder = null;
		 }

		 if (mPlayer != null) {
			 mPlayer.release();
			 mPlayer = null;
		 }
		 
		// soundPool is static in DrawMusicView; autoPause keeps it loaded so playback can resume,
		// whereas onDestroy releases it.
		if(DrawMusicView.soundPool!=null)
			DrawMusicView.soundPool.autoPause();
		drawView.superstop=true;
		drawView.IsStillPlaying=false;
		IsPaused=true;
		boolean retry = true;
		// setRunning(false) asks the loop to exit. join is retried until it returns without
		// interruption, so this method never returns while the thread is still running.
		if(drawView._thread!=null)
		{
			drawView._thread.setRunning(false);
			while (retry) {
		        try {
		        	drawView._thread.join();
		            retry = false;
		        } catch (InterruptedException e) {

		        }
		    }
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		// Unit sizes are stored only after the view has computed them; before that they are 0 and
		// nothing is written.
		if(drawView!=null && drawView.BasicWidthUnit>0){
			outState.putInt("uwidth",drawView.BasicWidthUnit);
			outState.putInt("uheight",drawView.BasicHeightUnit);
		}
	    super.onSaveInstanceState(outState);
	}
	
	 @Override
	 protected void onRestoreInstanceState(Bundle savedInstanceState){
	   super.onRestoreInstanceState(savedInstanceState);
	   
		if(drawView!=null){
			// getInt returns 0 when a key was never saved, which resets the units to the
			// uncomputed state.
			drawView.BasicWidthUnit=savedInstanceState.getInt("uwidth");
			drawView.BasicHeightUnit=savedInstanceState.getInt("uheight");
		}
	 }

	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
		drawView.superstop=false;
		drawView.IsStillPlaying=false;
		drawView.Isrepeat=false;
		playBtn.setImageResource(R.drawable.playicon);
		// The thread is restarted only after a pause without a stop; after onStop, IsStopped
		// blocks the restart here. Both flags are then cleared for the next cycle.
		if(!IsStopped && IsPaused){
			drawView.startDramuThread();
		}
		IsStopped=false;
		IsPaused=false;
		Intent intent = getIntent();
		if(intent!=null){
		    extraValue = intent.getStringExtra("extraValueName");
			if(extraValue!=null && !extraValue.isEmpty()){
			    // Blanking the extra on the stored intent keeps a later resume from downloading
			    // the same message again.
			    intent.putExtra("extraValueName", ""); 
			    setIntent(intent);
				fromweb(extraValue);
				}
		}
	}
	
	@Override
	protected void onDestroy()
	{		
		adView.destroy();
		super.onDestroy();
			
		drawView.superstop=true;
		// The static pool is released and set to null so no later instance uses a released pool;
		// playMusic's empty soundsMap check reports the cleared map below.
		if(DrawMusicView.soundPool!=null){
			DrawMusicView.soundPool.autoPause();
			DrawMusicView.soundPool.release();
			DrawMusicView.soundPool=null;
		}
		drawView.IsStillPlaying=false;

		if(DrawMusicView.soundsMap!=null){
			DrawMusicView.soundsMap.clear();
		}

		boolean retry = true;		
		if(drawView._thread!=null)
		{
			
		  drawView._thread.setRunning(false);
		 
		  while (retry) {
			    try {
				drawView._thread.join();
				retry = false;
			    } catch (InterruptedException e) {

		 }
		 }
		}
		
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
				
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Setting IsStopped here keeps the following onResume from calling startDramuThread.
		drawView.superstop=true;
		this.IsStopped=true;
		if(DrawMusicView.soundPool!=null)
			DrawMusicView.soundPool.autoPause();
		drawView.IsStillPlaying=false;
		boolean retry = true;		
		if(drawView._thread!=null)
		{
			
		  drawView._thread.setRunning(false);
		 
		  while (retry) {
			    try {
				drawView._thread.join();
				retry = false;
			    } catch (InterruptedException e) {

		 }
		 }
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_draw_music, menu);
		this.menu = menu;
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	 {
	  super.onConfigurationChanged(newConfig);
	  
	 }
	 
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu selection first resets RearrangeTiles. The ifs below are independent checks
		// on the item id.
		drawView.RearrangeTiles=0;
		if (item.getItemId() == R.id.ins1) {
			// Drawing mode toggles only while not playing; the sheet is also erased and the speed
			// reset to 0, and the menu title is updated to name the opposite action.
			if(!drawView.IsStillPlaying){
				speedBar.setProgress(0);
				speedDisplay.setText("0");

				drawView.SuperErace = true;
				
				if(drawView.DrwingModeoff==true){
					drawView.DrwingModeoff=false;
					item.setTitle("Turn Off Drawing Mode");
				}else{
					drawView.DrwingModeoff=true;
					item.setTitle("Turn On Drawing Mode");
				}
			}
		}

		if (item.getItemId() == R.id.ins2) {
			// Opens the rate link from resources with the package name appended; if no activity
			// handles that scheme, the web link is tried instead.
			Uri uri = Uri.parse(getString(R.string.rateapp) + getApplicationContext().getPackageName());
	        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri); 
	        try { 
	            startActivity(goToMarket);
	        } catch (ActivityNotFoundException e) {
	        startActivity(new Intent(Intent.ACTION_VIEW,
	                Uri.parse(getString(R.string.rateappweb) + getApplicationContext().getPackageName())));
	        }
		}
		
		if (item.getItemId() == R.id.ins3) {	
			Uri uri = Uri.parse(getString(R.string.fblike));
	        Intent goTofb = new Intent(Intent.ACTION_VIEW, uri); 
	        startActivity(goTofb); 
	    }

		if (item.getItemId() == R.id.ins4) {
			saveObject();
		}
		// If an interstitial is loaded it is shown, and its onAdClosed opens the list; otherwise
		// the list opens immediately.
		if (item.getItemId() == R.id.ins5) {
			if (mInterstitialAd.isLoaded()) {
				  mInterstitialAd.show();
				}
				else
				{
					openSavedOption();
				}
		}
		// Sharing needs playback paused and at least one tile in MegaTileStore; showInputDialog
		// then collects the message text.
		if (item.getItemId() == R.id.ins6) {
			if(drawView.IsStillPlaying){
				Toast t = Toast.makeText(getApplicationContext(),
					    "Pause Music before sharing.", Toast.LENGTH_LONG);
				t.show();
			}else{
				if(drawView.MegaTileStore.size()<=0){
					Toast t = Toast.makeText(getApplicationContext(),
						    "No Work to Share.", Toast.LENGTH_LONG);
						t.show();
				}else{
					showInputDialog();
				}
			}
		}
		// Returns the superclass result whichever item matched; no branch reports the event as
		// consumed.
		return super.onOptionsItemSelected(item);
	}
	
	
	public  void openSavedOption()
	{
		try{
			// The list is rebuilt from the folder on each call. Opening is refused during
			// playback, and any exception is shown as a toast.
			if(!drawView.IsStillPlaying){
				adapter = new ArrayAdapter<String>(this,
				         android.R.layout.simple_list_item_1, DramuFiles());
				filelisting.setAdapter(adapter);
				filelisting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				    @Override
				    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				    	AlertDialog.Builder adb=new AlertDialog.Builder(DrawMusic.this);
				    	adb.setTitle("Saved Work");
				    	adb.setMessage(parent.getItemAtPosition(position).toString());
				    	// Only recorded here; the Open and Delete buttons read it later.
				    	fileName=parent.getItemAtPosition(position).toString();
				    	adb.setPositiveButton("Open", new DialogInterface.OnClickListener() {
				    	         public void onClick(DialogInterface dialog, int which) {
				    	        	 RecordingPanel.setVisibility(View.GONE);
				    	        	 isBtnPositive = true;
				    	        	 rmtmsgtxt.setText("");
				    	          		// Before API 17 the builder has no setOnDismissListener,
				    	          		// so the file loads directly on click; from API 17 on, the
				    	          		// flag defers loading until the dialog is dismissed.
				    	          		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
	    	        					{   
				    	        			isBtnPositive = false;
	    	        						bgopenSaved();
	    	        					}
				    	         }});
				    	
				    	adb.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
				    	          public void onClick(DialogInterface dialog, int which) {
				    	          }});
				    	
				    	adb.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
				    	          public void onClick(DialogInterface dialog, int which) {
				    	        	  // Deletes the file on disk and removes the same name from
				    	        	  // the adapter, so the visible list matches the folder
				    	        	  // without a rebuild.
				    	        	  File f= new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/etdramu/"+fileName);
				    	        	  f.delete();
				    	        	  adapter.remove(fileName);
			       		                adapter.notifyDataSetChanged();

				    	          }});

				    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
   	        					{
				    		adb.setOnDismissListener(new DialogInterface.OnDismissListener()
   						{
   							@Override
   							public void onDismiss(DialogInterface dialog) {
   							    if (isBtnPositive)
   							    {
   							    	bgopenSaved();
   							    	isBtnPositive = false;
   							    }
   							}
   						});
   	        					}
	    	        			adb.show();
				    }
				});
				
				 Thread.sleep(5);
				// Shows the panel that holds the file list; choosing Open hides it again.
				RecordingPanel.setVisibility(View.VISIBLE);
			}
			else
			{
				Toast t = Toast.makeText(getApplicationContext(),
					    "Pause Music before opening saved work.", Toast.LENGTH_LONG);
					t.show();
			}
			}catch(Exception ex){
				Toast t = Toast.makeText(getApplicationContext(),
			    "Some problem in Opening."+ex.toString(), Toast.LENGTH_LONG);
			t.show();
			}
	}
	
	@SuppressWarnings("unchecked")
	public void bgopenSaved()
	{
		// fing1 is cleared before loading. If loadSerializedObject returns null, the cleared list
		// stays in place and RenderSaved draws an empty sheet.
		drawView.SuperErace = true;

		drawView.fing1.clear();
		ArrayList<DrawMusicView.InputRecreateFing> saved = (ArrayList<DrawMusicView.InputRecreateFing>) loadSerializedObject(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/etdramu/"+fileName));
		if (saved != null) {
			drawView.fing1 = saved;
		}
		drawView.RenderSaved();
	}
	
	/**
	 * Shared by the saved-file dialog and the remote-message dialog. On API 17+ it carries the
	 * Open choice from the button click to the dismiss listener, which clears it after use.
	 */
	public Boolean isBtnPositive=false;
	
	public void showRemotMsg()
	{
		Toast t = Toast.makeText(getApplicationContext(),
		"Tap Play button.", Toast.LENGTH_LONG);
	t.show();
		drawView.SuperErace = true;
		
		drawView.fing1.clear();
		// The last entry's action is shown as the message text, with leading spaces that push it
		// in from the right when the marquee scrolls. That entry is then removed so it is not
		// rendered as a point.
		rmtmsgtxt.setText("                                                                                                                                                                    " + drawView.remoteMsg.get(drawView.remoteMsg.size() - 1).action);
		drawView.remoteMsg.remove(drawView.remoteMsg.size() - 1);
		// fing1 now refers to the received list. remoteMsg gets a fresh list so later messages do
		// not append to the list being rendered.
		drawView.fing1 = drawView.remoteMsg;
		drawView.remoteMsg = new ArrayList<DrawMusicView.InputRecreateFing>();
		drawView.RenderSaved();
	}
	
	public void RmoteMsgDialog()
	{
		CloseHelpProxy();
	
		AlertDialog.Builder adb=new AlertDialog.Builder(this);
    	adb.setTitle("Drawing Music Message");
    	adb.setMessage("Message Received");
    	adb.setPositiveButton("Open", new DialogInterface.OnClickListener() {
    	         public void onClick(DialogInterface dialog, int which)
    	         {
    	        	 isBtnPositive = true;
    	        	 
    	        	 // Same API-level split as in openSavedOption: before API 17 the message opens
    	        	 // on click; from API 17 on, it opens from the dismiss listener.
    	        	 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
					{   
    	        		 isBtnPositive = false;
						showRemotMsg();
					}
    	         }});
    	
    	adb.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
    	          public void onClick(DialogInterface dialog, int which) {
    	          }});
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	{
			adb.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog) {
				    if (isBtnPositive)
				    {
				    	isBtnPositive = false;
				    	showRemotMsg();
				    }
				}
			});
	}
	
		adb.show();
		
	}

	public void fromweb(String extraval)
	{
		CloseHelpProxy();
		Toast t = Toast.makeText(getApplicationContext(),
	   		    "Message will be received depending on the Internet Connectivity.", Toast.LENGTH_LONG);
	   		t.show();
	   		
					// One read of the node at the resource base URL plus the key. There is no
					// lasting listener, so later changes at that node are ignored.
					Firebase ref = new Firebase(getString(R.string.fireserve) + extraval);
					ref.addListenerForSingleValueEvent(new ValueEventListener() {
					  @SuppressWarnings("unchecked")
					  @Override
					  public void onDataChange(DataSnapshot snapshot) {
							Object value = snapshot.getValue();
							// A missing node or a failed decode both give null, and both produce
							// the same toast without opening the dialog.
							ArrayList<InputRecreate> neobj = value == null ? null : (ArrayList<InputRecreate>)stringToObject(value.toString());
							if (neobj == null) {
								Toast t = Toast.makeText(getApplicationContext(),
										"Some problem in receiving Message.", Toast.LENGTH_LONG);
								t.show();
								return;
							}
							// The points are handed to the view in pixels before the dialog
							// appears, so Open only needs to render what the view already holds.
							ConvertDPToPX(neobj);
							RmoteMsgDialog();	    
					  }
					  @Override
					  public void onCancelled(FirebaseError firebaseError)
					  {
						  Toast t = Toast.makeText(getApplicationContext(),
				    			    "Some problem in receiving Message." + firebaseError.getMessage(), Toast.LENGTH_LONG);
				    			t.show();
					   
					  }
					});
					
	}
	
	public void ConvertDPToPX(ArrayList<InputRecreate> objmsg)
	{
		Resources resources=getApplicationContext().getResources();
		
		for (InputRecreate obj : objmsg )
		{
			// applyDimension with DIP multiplies by the display density; for example, 100 dp at
			// density 2.0 becomes 200 px. The objects in the list are changed in place.
			obj.X=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,obj.X,resources.getDisplayMetrics());
			obj.Y=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,obj.Y,resources.getDisplayMetrics());
			drawView.FillReturnMsg(obj.action,obj.X, obj.Y, obj.painttypeInd, obj.sheetcount,obj.speedcounter);
		}
	}
	
	
	
	
	public  ArrayList<String> DramuFiles()
	{
	    ArrayList<String> items = new ArrayList<String>();
	    File folder  = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+  "/etdramu");
	    File[] files = folder.listFiles();
	    // listFiles returns null when the folder is missing or is not a directory; an empty array
	    // then gives an empty list.
	    if (files == null) {
	    	files = new File[0];
	    }

        for(int i =0; i < files.length;i++){
        	 File file = files[i];
        	
                 items.add(file.getName());   
        }
	    
	    // Names written by saveObject begin with date and time digits, so a reverse sort lists the
	    // newest saves first.
	    Collections.sort(items, Collections.reverseOrder());
	    
	    return items;
	}
	
	public void saveObject() {
		try {
				if (!drawView.IsStillPlaying) {
					// Whether there is work to save is judged by MegaTileStore, but the file
					// content is drawView.fing1.
					if(drawView.MegaTileStore.size()<=0){
						Toast t = Toast.makeText(getApplicationContext(),
							    "No Work to Save.", Toast.LENGTH_LONG);
							t.show();
					}else{
							File folder  = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+  "/etdramu");
							boolean success = true;
							if (!folder.exists()) {
								success = folder.mkdir();
							}
							if (success) {
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss",Locale.US);
								// The pattern yyyy-MM-dd HH:mm:ss with dashes and colons removed
								// gives names like yyyyMMdd HHmmss.bin. Locale.US keeps the digits
								// Western regardless of the device locale.
								String fname = sdf.format(new Date())
										.replace("-", "").replace(":", "");
							
								File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/etdramu/"+fname + ".bin");
								try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
									oos.writeObject(drawView.fing1);
									oos.flush();
								} catch (Exception e) {
									file.delete();
									throw e;
								}
								
								Toast t = Toast.makeText(getApplicationContext(),
								   		    "Saved.", Toast.LENGTH_LONG);
								   		t.show();
								// A successful save goes straight on to the share prompt.
								showInputDialog();
							} else {
								Toast t = Toast.makeText(getApplicationContext(),
									    "Some problem in Saving.", Toast.LENGTH_LONG);
									t.show();
							}
					}
				} else {
					Toast t = Toast.makeText(getApplicationContext(),
						    "Pause Music before Saving  work.", Toast.LENGTH_LONG);
						t.show();
				}
			} catch (Exception ex) {
				Toast t = Toast.makeText(getApplicationContext(),
					    "Some problem in Saving."+ ex.toString(), Toast.LENGTH_LONG);
					t.show();
			}
		}


	public static String objectToString(Serializable obj)
	{
	    String s;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// NO_PADDING and NO_WRAP yield one unbroken line without trailing = signs.
			// stringToObject must decode with the same flags.
			ObjectOutputStream oos = new ObjectOutputStream(new Base64OutputStream(baos, Base64.NO_PADDING | Base64.NO_WRAP));
			oos.writeObject(obj);
			// Closing flushes the Base64 stream's final partial group; reading baos before close
			// would lose the last characters. For example, 1 leftover byte encodes as 2
			// characters.
			oos.close();
			s = baos.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			// On failure the caller receives null, and StoreatBackend then passes null to
			// setValue.
			s = null;
		}
	    return s;
	}

	public Object loadSerializedObject(File f) {

	    Object o = null;
	    try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f)) {
	        	@Override
	        	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	        		String name = desc.getName();
	        		// Only ArrayList and InputRecreateFing are resolved. Any other class in the
	        		// stream throws InvalidClassException, which the catch below turns into a
	        		// toast and a null result.
	        		if (!name.equals(ArrayList.class.getName()) && !name.equals(DrawMusicView.InputRecreateFing.class.getName())) {
	        			throw new InvalidClassException(name, "Unexpected class in saved work");
	        		}
	        		return super.resolveClass(desc);
	        	}
	        }) {
	        // try-with-resources closes the file stream whether reading succeeds or fails.
	        o = ois.readObject();
	    } catch (Exception e) {
	    	Toast t = Toast.makeText(getApplicationContext(),
	    		    "Some problem in Opening."+e.toString(), Toast.LENGTH_LONG);
	    		t.show();
	    }

	    return o;
	}
	
	public Object stringToObject(String str) {

	    Object o = null;
	    try {
	  
	        // getBytes uses the default charset, which is enough here because Base64 output is
	        // plain ASCII.
	        ObjectInputStream ins = new ObjectInputStream(new Base64InputStream(new ByteArrayInputStream(str.getBytes()), Base64.NO_PADDING | Base64.NO_WRAP)) {
	        	@Override
	        	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	        		String name = desc.getName();
	        		// Same rule as loadSerializedObject, but for shared messages: only ArrayList
	        		// and InputRecreate may appear in the stream.
	        		if (!name.equals(ArrayList.class.getName()) && !name.equals(InputRecreate.class.getName())) {
	        			throw new InvalidClassException(name, "Unexpected class in message");
	        		}
	        		return super.resolveClass(desc);
	        	}
	        };
	        
	        o=ins.readObject();
	    } catch (Exception e) {
	    	
	    	Toast t = Toast.makeText(getApplicationContext(),
	    		    e.toString(), Toast.LENGTH_LONG);
	    		t.show();
	        e.printStackTrace();
	    }
	    return o;
	}
	
	// Drawing input point, stored in density-independent units for sharing
	public class InputRecreate implements Serializable
	{
		/**
		 * A fixed UID, together with the hand-written stream format below, determines whether
		 * already-shared messages can still be read.
		 */
		private static final long serialVersionUID = 1L;
		public String action;
		public float X;
		public float Y;
		public int painttypeInd;
		public int sheetcount;
		public int speedcounter;
		
		public InputRecreate(){
			
		}
		public InputRecreate(String Action,float x, float y, int painttype, int sheetc,int speedc) 
			{
	
			action=Action;
			X = x;
			Y = y;
			painttypeInd = painttype;
			sheetcount = sheetc;
			speedcounter=speedc;
		}
		
		/**
		 * Writes six fields in a fixed order. action must not be null, because writeUTF does not
		 * accept null.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
		       out.writeUTF(action);
		       out.writeFloat(X);
		       out.writeFloat(Y);
		       out.writeInt(painttypeInd);
		       out.writeInt(sheetcount);
		       out.writeInt(speedcounter);
		   }
		
		/**
		 * Must read in exactly the order writeObject wrote. Any reordering garbles X and Y and the
		 * integer fields of every stored message.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		       action = in.readUTF();
		       X = in.readFloat();
		       Y = in.readFloat();
		       painttypeInd=in.readInt();
		       sheetcount=in.readInt();
		       speedcounter=in.readInt();
		   }
	}
	
	/**
	 * Not registered as a listener here; it always returns false.
	 */
	public boolean onMenuItemClick(MenuItem item) {
		return false;
	}
	public void openpopup() {
	}
	@Override
	public void onClick(View v) {
		// Only raises the play flag and resets RearrangeTiles; unlike playMusic, it changes
		// neither the button icon nor the repeat state.
		drawView.playmusic = 1;
		drawView.RearrangeTiles=0;
	}

	public void playMusic(View v) {
		// The missing-sounds toast is only a warning; execution continues to the toggle below.
		if(DrawMusicView.soundsMap==null || (DrawMusicView.soundsMap!=null && DrawMusicView.soundsMap.isEmpty()))
		{
			Toast t = Toast.makeText(getApplicationContext(),
				    "Please exit and start the App. Sounds are not loaded.", Toast.LENGTH_LONG);
				t.show();
		}
		if (drawView.MegaTileStore.size() != 0)
		{
			// Isrepeat flips on each tap, and the icon flips with it between pause and play.
			// Nothing happens when there are no tiles.
			if (!drawView.Isrepeat) {
				drawView.Isrepeat = true;
				playBtn.setImageResource(R.drawable.pause);
				Toast t = Toast.makeText(getApplicationContext(),
					    "Music", Toast.LENGTH_SHORT);
					t.show();
				
				showBanner();
			} else {
				drawView.Isrepeat = false;
				playBtn.setImageResource(R.drawable.playicon);
			}
			// Each toggle resets the speed to 0 and raises playmusic so the view reacts to the new
			// state.
			speedBar.setProgress(0);
			speedDisplay.setText("0");

			drawView.playmusic = 1;
			drawView.RearrangeTiles=0;
		}
	}

	public void addnewsheet(View v) {		
		// A sheet is added only when tiles exist and nothing is playing; during playback the
		// request just clears IsNewMsheet.
		if(drawView.MegaTileStore.size()!=0){
			if (!drawView.IsStillPlaying) {
				
				drawView.IsNewMsheet = true;
				drawView.addRenderNewSheet();
				Toast t = Toast.makeText(getApplicationContext(),
					    "New Music Sheet Added", Toast.LENGTH_SHORT);
					t.show();
			} else {
				
				drawView.IsNewMsheet = false;
			}
		}
	}

	public void selectViolin(View v) {
		// painttype 1 goes with the tabla button, which is tinted green; the other two buttons
		// revert to white.
		drawView.painttype = 1;
		drawView.RearrangeTiles=0;
		drawView.lastpainttype = 1;
		piano.setColorFilter(Color.WHITE);
		tabla.setColorFilter(Color.GREEN);
		guitar.setColorFilter(Color.WHITE);
		Toast t = Toast.makeText(getApplicationContext(),
			    "Tabla", Toast.LENGTH_SHORT);
			t.show();
		TablaAnim.start();
	}
	
	public void selectSilence(View v) {
		rmtmsgtxt.setText("");
		// The marquee text is always cleared. The sheet is erased only when tiles exist and
		// playback is stopped.
		if (drawView.MegaTileStore.size() != 0 && !drawView.IsStillPlaying) {
			speedBar.setProgress(0);
			speedDisplay.setText("0");

			drawView.SuperErace = true;
			Toast t = Toast.makeText(getApplicationContext(),
				    "Erased", Toast.LENGTH_SHORT);
				t.show();
			drawView.fing1.clear();
			playBtn.setImageResource(R.drawable.playicon);
		}
	}

	public void selectPiano(View v) {
		// painttype 2 goes with the piano button, tinted blue.
		drawView.painttype = 2;
		drawView.RearrangeTiles=0;
		drawView.lastpainttype = 2;
		piano.setColorFilter(Color.BLUE);
		tabla.setColorFilter(Color.WHITE);
		guitar.setColorFilter(Color.WHITE);
		Toast t = Toast.makeText(getApplicationContext(),
			    "Piano", Toast.LENGTH_SHORT);
			t.show();
		PianoAnim.start();
	}

	
	public void selectFlute(View v) {
		// painttype 3 goes with the guitar button, tinted red.
		drawView.painttype = 3;
		drawView.RearrangeTiles=0;
		drawView.lastpainttype = 3;
		piano.setColorFilter(Color.WHITE);
		tabla.setColorFilter(Color.WHITE);
		guitar.setColorFilter(Color.RED);
		Toast t = Toast.makeText(getApplicationContext(),
			    "Guitar", Toast.LENGTH_SHORT);
			t.show();
		GuitarAnim.start();
	}
	
	RelativeLayout RecordingPanel;
	public void CloseHelp(View v) {
		CloseHelpProxy();
	}
	
	public void CloseHelpProxy()
	{
		// end() jumps each help animator to its final value and stops further repeats; unlike
		// cancel(), it leaves the views at the end of their motion.
		animY.end();
		redBrush.end();
		greenBrush.end();
		blueBrush.end();
		speedIndicating.end();
		helplayout.setVisibility(View.INVISIBLE);
		showBanner();
	}
	
	public void showBanner()
	{
		try{
			// Each call starts a new banner ad request.
			adView.setVisibility(AdView.VISIBLE);
			AdRequest adRequesta = new AdRequest.Builder().build();
	        adView.loadAd(adRequesta);
		}catch(Exception exc){
			}
	}
	
	public void hideBanner()
	{
		try{
			// Any exception from hiding the banner is swallowed.
			adView.setVisibility(AdView.GONE);
		}catch(Exception exc){
			}
	}


	public void OnbtnRecordClick(View v)
	{
		RecordingPanel.setVisibility(View.GONE);
	}
	
	public void shareClick(View v)
	{	
		// Same checks as menu item ins6: playback must be paused and MegaTileStore must not be
		// empty.
		if(drawView.IsStillPlaying){
			Toast t = Toast.makeText(getApplicationContext(),
				    "Pause Music before sharing.", Toast.LENGTH_LONG);
			t.show();
		}else{
			if(drawView.MegaTileStore.size()<=0){
				Toast t = Toast.makeText(getApplicationContext(),
					    "No Work to share.", Toast.LENGTH_LONG);
					t.show();
			}else{				
				showInputDialog();
			}
		}
	}
	
	/**
	 * Takes the text typed in the share dialog, uploads the converted drawing under a fresh random
	 * key and offers a share link built from that key.
	 */
	public void StoreatBackend(String msg)
	{
		//Generate unique key
		String uniqK = UUID.randomUUID().toString().replace("-", "");	
		//Add Screen size at End
		drawView.addsizeInfo(msg);
		//Initialize connection
		Firebase ref = new Firebase(getString(R.string.fireserve) + uniqK);
		//Store Data on Cloud
		ref.setValue(objectToString(ConvrtPxToDP()), new Firebase.CompletionListener() 
		{
			// Only errors are reported. shareContent is called right after setValue is issued,
			// without waiting here, so the link is offered before the write is confirmed.
			@Override
		      public void onComplete(FirebaseError firebaseError, Firebase firebase) {
		        if (firebaseError != null) {
		        	Toast t = Toast.makeText(getApplicationContext(),
		    	    firebaseError.getMessage(), Toast.LENGTH_LONG);
		    		t.show();
		        }
		      }
		    });
		//Share content
		shareContent(uniqK);		
	}
	
	/**
	 * Copies each point into a new InputRecreate, leaving the pixel values in fing1 unchanged.
	 */
	public ArrayList<InputRecreate> ConvrtPxToDP()
	{
		Resources resources=getApplicationContext().getResources();
		DisplayMetrics metrics=resources.getDisplayMetrics();
		ArrayList<InputRecreate> newinput=new ArrayList<DrawMusic.InputRecreate>(); 
		for (DrawMusicView.InputRecreateFing obj : drawView.fing1 )
		{
			InputRecreate objnew=new InputRecreate();
			objnew.action=obj.action;
			// densityDpi/160 is the density factor; for example, at 480 dpi a point at x = 300 px
			// is stored as 100 dp.
			objnew.X=obj.X/(metrics.densityDpi/160f);
			objnew.Y=obj.Y/(metrics.densityDpi/160f);
			objnew.painttypeInd= obj.painttypeInd;
			objnew.sheetcount=obj.sheetcount;
			objnew.speedcounter=obj.speedcounter;
			newinput.add(objnew);
		}
		return newinput;
	}
	
	
	public void shareContent(String dmkey)
	{
		// The receiver's link is the share base URL from resources with the storage key appended;
		// fromweb reads from the same key.
		String url=getString(R.string.dramushare) + dmkey;
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, "Drawing Music Message. \n " + url);
		shareIntent.setType("text/plain");
		startActivity(Intent.createChooser(shareIntent, "Share Drawing Music Mesaage."));
	}
	
	protected void showInputDialog() {
		  
		  // inflate the input dialog view
		  LayoutInflater layoutInflater = LayoutInflater.from(this);
		  View promptView = layoutInflater.inflate(R.layout.input_dialog, null);
		  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		  alertDialogBuilder.setView(promptView);
		  
		  final EditText editText = promptView.findViewById(R.id.edittext);

		  // setup a dialog window
		  alertDialogBuilder.setCancelable(false)
		    .setPositiveButton("Share", new DialogInterface.OnClickListener() {
			    // The dialog is not cancelable, so it closes only through Share or Cancel; Share
			    // passes the typed text to StoreatBackend.
			    public void onClick(DialogInterface dialog,int id) {
			    
		    	//Store object at Cloud
		    	StoreatBackend(editText.getText().toString());
			    }
			  }).setNegativeButton("Cancel",
		      new DialogInterface.OnClickListener() {
		 		    public void onClick(DialogInterface dialog,int id) {
		                dialog.cancel();
		            }
		        });
		  
		  // create an alert dialog
		  AlertDialog alert = alertDialogBuilder.create();
		  alert.show();
	}
}

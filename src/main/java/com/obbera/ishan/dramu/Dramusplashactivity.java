/*
 * Shows a full-screen splash, then either forwards straight to DrawMusic or, after a 3000 ms
 * delay, loads fifteen sound samples into the SoundPool and sound map held statically on
 * DrawMusicView. The text after the first '=' of the launch data goes to DrawMusic as the
 * "extraValueName" extra. A background task builds the pool only while DrawMusicView.soundPool is
 * null, then blocks on a zero-permit semaphore until the load listener releases it. That listener
 * shows the interstitial ad if one has arrived, otherwise opens DrawMusic itself; closing the ad
 * also opens DrawMusic.
 */
package com.obbera.ishan.dramu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class Dramusplashactivity extends Activity {

    /**
     * Delay in milliseconds between onCreate and the start of sound loading.
     */
    private static int SPLASH_TIME_OUT = 3000;
    String extraValue;

    InterstitialAd mInterstitialAd;

    /**
     * Starts with zero permits, so the acquire in AsyncSoundLoad waits for the load listener's
     * release; being static, it is shared by every instance of this activity.
     */
    public static final Semaphore semaphore = new Semaphore(0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dramusplashlayout);

        Intent intent = getIntent();
        if (intent != null) {
            extraValue = intent.getDataString();
            if (extraValue != null) {
                // Keeps only the text between the first and second '='. For example, "a?x=abc"
                // gives "abc" and "k=v=w" gives "v". A data string with no '=', or nothing after
                // it, gives no value.
                String[] parts = extraValue.split("=");
                extraValue = parts.length > 1 ? parts[1] : null;
            }
        }

        // When the pool already exists, as AsyncSoundLoad leaves it, nothing waits for loading:
        // with a value DrawMusic opens directly, otherwise the splash closes. The ad and timer
        // setup below still runs in both cases.
        if (DrawMusicView.soundPool == null) {
            //do nothing
        } else {
            // Unlike the null-only checks in the listeners, this also rejects an empty value; data
            // "x==y" splits to "x", "", "y" and gives "", which opens nothing here but would be
            // forwarded there.
            if(extraValue != null && !extraValue.isEmpty()) {
                Intent i = new Intent(Dramusplashactivity.this, DrawMusic.class);
                i.putExtra("extraValueName", extraValue);
                startActivity(i);
            } else {
                finish();
            }
        }


        // Requesting the ad now gives it the 3000 ms delay plus the loading time to arrive before
        // the load listener checks isLoaded.
        mInterstitialAd = new InterstitialAd(this);


        mInterstitialAd.setAdUnitId(getString(R.string.InterstitialAd_id));
        requestNewInterstitial();

        // When an ad was shown, closing it is the hand-off: a fresh ad is requested and DrawMusic
        // opens with the extra, if any.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                Intent i = new Intent(Dramusplashactivity.this, DrawMusic.class);
                if(extraValue != null) {
                    i.putExtra("extraValueName", extraValue);
                }
                startActivity(i);
                finish();
            }
        });

        // On API 11 and later the task goes to the thread-pool executor, so it runs beside other
        // AsyncTasks instead of queuing on the default serial one.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                AsyncSoundLoad asl = new AsyncSoundLoad();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    asl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "go");
                } else {
                    asl.execute("go");
                }
            }
        }, SPLASH_TIME_OUT);


    }

    public class AsyncSoundLoad extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... params) {


            // Stays "no" if anything in the try block throws, since the catch discards the
            // exception.
            String result = "no";
            try {

                if (DrawMusicView.soundPool == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build();
                        // Both branches allow up to 20 simultaneous streams on music audio; the
                        // builder form is used from API 21, where AudioAttributes exist.
                        DrawMusicView.soundPool = new SoundPool.Builder()
                                .setAudioAttributes(audioAttributes)
                                .setMaxStreams(20)
                                .build();
                    } else {
                        DrawMusicView.soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
                    }


                    // Registered before any load call, so no completion can be missed.
                    DrawMusicView.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            // Reacts only to samples whose id is at least 15, matching the fifteen
                            // loads below; the release lets doInBackground return.
                            if (sampleId >= 15) {
                                semaphore.release();
                                if (mInterstitialAd.isLoaded()) {
                                    mInterstitialAd.show();
                                } else {
                                    Intent i = new Intent(Dramusplashactivity.this, DrawMusic.class);
                                    if(extraValue != null) {
                                        i.putExtra("extraValueName", extraValue);
                                    }
                                    startActivity(i);
                                    finish();

                                }
                            }
                        }

                    });

                    // Keys are 1 and 8 through 21, leaving 2 to 7 unmapped; values are the sample
                    // ids that load returns.
                    DrawMusicView.soundsMap = new HashMap<>();

                    DrawMusicView.soundsMap.put(1, DrawMusicView.soundPool.load(getApplicationContext(), R.raw.ht27, 1));

                    DrawMusicView.soundsMap.put(8, DrawMusicView.soundPool.load(getApplicationContext(), R.raw.z1, 1));
                    DrawMusicView.soundsMap.put(9, DrawMusicView.soundPool.load(getApplicationContext(), R.raw.z2, 1));
                    DrawMusicView.soundsMap.put(10, DrawMusicView.soundPool.load(getApplicationContext(), R.raw.z3, 1));
                    DrawMusicView.soundsMap.put(11, DrawMusicView.soundPool.load(getApplicationContext(), R.raw.z4, 1));
                    DrawMusicView.soundsMap.put(12, DrawMusicView.soundPool.load(getApplicationContext(), R.raw.z5, 1));
                    DrawMusicView.soundsMap.put(13, DrawMusicView.soundPool.load(getApplicationContext(), R.raw.z6, 1));
                    DrawMusicView.soundsMap.put(14, DrawMusicView.soundPool.load(getApplicationContext(), R.raw.z7, 1));

                    DrawMusicView.soundsMap.put(15, DrawMusicView.soundPool.load(getApplicationContext(), R.raw.x1, 1));
                    DrawMusicView.soundsMap.put(16, DrawMusicView.soundPool.load(getApplicationContext(), R.raw.x2, 1));
                    DrawMusicView.soundsMap.put(17, DrawMusicView.soundPool.load(getApplicationContext(), R.raw.x3, 1));
                    DrawMusicView.soundsMap.put(18, DrawMusicView.soundPool.load(getApplicationContext(), R.raw.x4, 1));
                    DrawMusicView.soundsMap.put(19, DrawMusicView.soundPool.load(getApplicationContext(), R.raw.x5, 1));
                    DrawMusicView.soundsMap.put(20, DrawMusicView.soundPool.load(getApplicationContext(), R.raw.x6, 1));
                    DrawMusicView.soundsMap.put(21, DrawMusicView.soundPool.load(getApplicationContext(), R.raw.x7, 1));

                    // Block until the load listener signals that the sounds are ready
                    semaphore.acquire();

                }else {
                    finish();
                }

                // Reached once acquire returns after the listener's release, or right after finish
                // when the pool already existed.
                result = "ok";

            } catch (Exception e) {

            }

            return result;
        }


        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Once the pool exists, returning to this splash closes it instead of showing it again.
        if(DrawMusicView.soundPool != null) {
            finish();
        }
    }

    /**
     * Any exception from building or loading the request is swallowed, so no ad is loaded and the
     * load listener opens DrawMusic directly.
     */
    private void requestNewInterstitial() {
        try{
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }catch(Exception e){

        }

    }

}

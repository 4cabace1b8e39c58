/*
 * Shows a full-screen announcement built from the JSON payload that AlarmModule.show passes as the
 * data extra. onCreate keeps the screen on, dismisses the keyguard and takes a wake lock, then
 * setData fills the views, starts alarm audio when asked and wires the close and mute buttons.
 * Close adds event "close" to the payload and emits it under the request type through a freshly
 * built AlarmModule, then ends the screen. One MediaPlayer field is shared by playMusic,
 * playDefault, the mute toggle and onDestroy, which also gives back the locks taken in onCreate.
 */
package com.talderex.maintenance;

import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementRequestActivity extends ReactActivity {


    /**
     * Holds whichever player is current: the URL player, or the default alarm player that replaces
     * it after a failure.
     */
    MediaPlayer mMediaPlayer;
    /**
     * Both come from the launching intent's extras; type is reused as the event name when emitting
     * back to JS.
     */
    String data, type;
    ImageView ivMute;
    KeyguardManager.KeyguardLock keylock;
    /**
     * Acquired without a timeout in onCreate and held until onDestroy releases it.
     */
    PowerManager.WakeLock mWakelock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_announcement);

        //Turn the screen on and disable the keyguard
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard is dismissed and the screen woken so the announcement shows on a locked,
        // sleeping device, until the screen is destroyed.
        keylock = myKM.newKeyguardLock("MyKeyguardLock");
        keylock.disableKeyguard();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, and ON_AFTER_RELEASE keeps it
        // lit briefly after release.
        mWakelock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
        mWakelock.acquire();

        // These extras are set by AlarmModule.show and must be read before setData, which parses
        // data.
        data = getIntent().getExtras().getString("data");
        type = getIntent().getExtras().getString("type");
        // Looked up before setData because the mute listener attached there swaps this view's
        // icon.
        ivMute=findViewById(R.id.ivMute);

        setData();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String currentDateandTime = sdf.format(new Date());
        Log.d("time", "is " + currentDateandTime);

    }


    /**
     * A null or empty audio_url falls back to the device's default alarm sound instead of staying
     * silent.
     */
    private void playMusic(String url) {
        if(url==null || url.isEmpty()){
            playDefault();
            return;
        }

        // The music stream means this sound follows the media volume, not the alarm volume used by
        // playDefault.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mMediaPlayer.setDataSource(url);
            // prepareAsync() buffers a remote URL off the UI thread, and playback starts once it
            // is prepared.
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // An address that can't be played falls back to the default alarm sound, like an empty one.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.release();
                    playDefault();
                    return true;
                }
            });
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            // Each setup failure releases the half-built player and switches to the default sound;
            // playDefault then replaces the field.
            e.printStackTrace();
            mMediaPlayer.release();
            playDefault();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            mMediaPlayer.release();
            playDefault();
        }
        catch (SecurityException e) {
            e.printStackTrace();
            mMediaPlayer.release();
            playDefault();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
            mMediaPlayer.release();
            playDefault();
        }
    }

    /**
     * Plays the system default alarm URI on the alarm stream, prepared synchronously because it is
     * a local source.
     */
    private void playDefault() {

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        mMediaPlayer = new MediaPlayer();

        try {
            mMediaPlayer.setDataSource(this, uri);
        } catch (IOException e) {
            e.printStackTrace();
            // Without a source nothing can be played.
            mMediaPlayer.release();
            mMediaPlayer = null;
            return;
        }

        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // When the alarm volume is zero, the player keeps its source but is neither prepared nor
        // started.
        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

            try {
                mMediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }

            mMediaPlayer.start();
        }
    }

    /**
     * If the payload fails to parse, the views and close button are left unset, but the mute
     * handler below is still attached.
     */
    private void setData() {
        final JSONObject json;
        final AlarmModule module;

        try {
            json = new JSONObject(data);

            // Sound plays only when is_alarm is exactly 1; a missing key reads as 0 and leaves the
            // screen silent.
            if (json.optInt("is_alarm")==1) {
                playMusic(json.optString("audio_url"));
            }


            ReactInstanceManager reactInstanceManager = ((MainApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
            ReactContext context = reactInstanceManager.getCurrentReactContext();
            // Built on the app host's live React context, which also becomes the context every
            // AlarmModule emits through.
            module = new AlarmModule((ReactApplicationContext) context);

            // An absent or empty meeting_datetime hides both the value and its label.
            if(json.optString("meeting_datetime").isEmpty()){
                findViewById(R.id.tvDateTime).setVisibility(View.GONE);
                findViewById(R.id.tvDateTimeTitle).setVisibility(View.GONE);

            }
            // The photo loads only when image_url is present; otherwise ivPhoto keeps what the
            // layout gives it.
            if(!json.optString("image_url").isEmpty()) {
                setPhoto(findViewById(R.id.ivPhoto), json.optString("image_url"));
            }

            ((TextView) findViewById(R.id.tvTitle)).setText(json.optString("name"));
            ((TextView) findViewById(R.id.tvDateTime)).setText(json.optString("meeting_datetime"));
            ((TextView) findViewById(R.id.tvAgenda)).setText(json.optString("desc"));
            ((TextView) findViewById(R.id.tvCreatedBy)).setText(json.optString("created_name"));

            findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The event key goes into the same payload object, so JS receives the
                        // original fields plus event=close.
                        json.put("event","close");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    module.sendEvent(type,json.toString());
                    // From API 21 the task is also removed from recents; older devices only finish
                    // the activity.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                        finishAndRemoveTask();
                    else
                        finish();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Pauses or resumes whichever player is current and swaps the icon to match; with no
        // player it does nothing.
        ivMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        ivMute.setImageResource(R.drawable.ic_volume_off);
                        mMediaPlayer.pause();
                    } else {
                        ivMute.setImageResource(R.drawable.ic_volume_up);
                        mMediaPlayer.start();
                    }
                }
            }
        });

    }

    private void setPhoto(ImageView ivPhoto, String url){
        // Picasso fetches the image in the background and sets it on the view when it arrives.
        Picasso.get().load(url).into(ivPhoto);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Stop
        if(mMediaPlayer!=null){
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
        keylock.reenableKeyguard();
        mWakelock.release();
    }

}

/*
 * Shows a full-screen gatekeeper request built from the JSON payload in the data extra. onCreate
 * dismisses the keyguard and takes a wake lock so the request appears on a locked, sleeping
 * device, then setData fills the title, name, contact and photo and can start sound from
 * audio_url. When is_verify is 1, the accept and reject controls appear. Call, accept, reject and
 * close each write their name into the payload's event field and emit it under the request type
 * through a freshly built AlarmModule; all but call also end the screen. Tapping the photo opens
 * it in a dialog, and onDestroy releases the shared player and both locks.
 */
package com.talderex.maintenance;

import android.app.Dialog;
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
import android.view.Window;
import android.widget.Button;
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

public class GatekeeperRequestActivity extends ReactActivity {


    /**
     * Set back to null whenever the URL player fails, so mute and onDestroy skip it.
     */
    MediaPlayer mMediaPlayer;
    /**
     * Both come from the intent extras set by AlarmModule.show; type is emitted back as the event
     * name.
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
        Log.d("oncreate","test");

        setContentView(R.layout.activity_gate_keeper);

        //Turn the screen on and disable the keyguard
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard is dismissed and the screen woken so the request shows on a locked,
        // sleeping device, until the screen is destroyed.
        keylock = myKM.newKeyguardLock("MyKeyguardLock");
        keylock.disableKeyguard();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP lights the screen at acquire time, and ON_AFTER_RELEASE keeps it
        // lit briefly after release.
        mWakelock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
        mWakelock.acquire();

        // These must be read before setData, which parses data and uses type in every emitted
        // event.
        data = getIntent().getExtras().getString("data");
        type = getIntent().getExtras().getString("type");
        // Looked up before setData because the mute listener swaps this view's icon.
        ivMute=findViewById(R.id.ivMute);
        Log.d(data,type);
        setData();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String currentDateandTime = sdf.format(new Date());
        Log.d("time", "is " + currentDateandTime);

    }


    /**
     * Unlike the announcement screen, a null or empty audio_url leaves this screen silent, with no
     * fallback sound.
     */
    private void playMusic(String url) {
        if(url==null || url.isEmpty()){
            return;
        }

        mMediaPlayer = new MediaPlayer();
        // The music stream means the sound follows the media volume, not the alarm volume.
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
            // An address that can't be played leaves no player behind, so mute does nothing.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.release();
                    // Clearing the field matters because mute and onDestroy check it for null and
                    // would otherwise act on a released player.
                    mMediaPlayer = null;
                    return true;
                }
            });
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            // Every setup failure releases the half-built player and clears the field, leaving the
            // screen silent.
            e.printStackTrace();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        catch (SecurityException e) {
            e.printStackTrace();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Plays the default alarm sound on the alarm stream, prepared synchronously, and only when the
     * alarm volume is above zero.
     */
    private void playDefault() {

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        mMediaPlayer = new MediaPlayer();

        try {
            mMediaPlayer.setDataSource(this, uri);
        } catch (IOException e) {
            // With no source set, the player is released and the field cleared so later null
            // checks skip it.
            e.printStackTrace();
            // Without a source nothing can be played.
            mMediaPlayer.release();
            mMediaPlayer = null;
            return;
        }

        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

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

    private void setData() {
        final JSONObject json;
        final AlarmModule module;

        try {
            // If this parse fails, none of the view or button setup below runs, but the mute
            // handler after the catch is still attached.
            json = new JSONObject(data);

            // Sound plays only when is_alarm is exactly 1; a missing key reads as 0.
            if (json.optInt("is_alarm")==1) {
                playMusic(json.optString("audio_url"));
            }

            ReactInstanceManager reactInstanceManager = ((MainApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
            ReactContext context = reactInstanceManager.getCurrentReactContext();
            // Built on the app host's live React context, which also becomes the shared context
            // that every AlarmModule emits through.
            module = new AlarmModule((ReactApplicationContext) context);

            // An empty or absent image_url hides the photo view, so the full-image tap below
            // cannot be reached.
            if(json.optString("image_url").isEmpty()) {
                findViewById(R.id.ivUserPhoto).setVisibility(View.GONE);
            } else{
                setPhoto(findViewById(R.id.ivUserPhoto), json.optString("image_url"));
            }


            // Only an is_verify of exactly 1 shows the info text and the bottom area with accept
            // and reject; any other value or a missing key hides both.
            if (json.optInt("is_verify")==1) {
                findViewById(R.id.tvInfo).setVisibility(View.VISIBLE);
                findViewById(R.id.layBottom).setVisibility(View.VISIBLE);
            }
            else{
                findViewById(R.id.tvInfo).setVisibility(View.GONE);
                findViewById(R.id.layBottom).setVisibility(View.GONE);
            }



            ((TextView) findViewById(R.id.tvTitle)).setText(json.optString("title"));
            ((TextView) findViewById(R.id.tvName)).setText(json.optString("name"));
            ((TextView) findViewById(R.id.tvNumber)).setText(json.optString("contact"));

            // Emits a call event but keeps the screen open and any sound playing, so accept or
            // reject can still follow.
            findViewById(R.id.ivCall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        // put replaces the key, so pressing call and then accept sends event=call
                        // first and then event=accept on the same payload.
                        json.put("event","call");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    module.sendEvent(type,json.toString());
                }
            });

            // Accept emits its event and then ends the screen, which runs onDestroy and stops the
            // sound.
            findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        json.put("event","accept");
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

            // Reject follows the same order as accept: write the event, emit it, then end the
            // screen.
            findViewById(R.id.btnReject).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        json.put("event","reject");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    module.sendEvent(type,json.toString());
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                        finishAndRemoveTask();
                    else
                        finish();
                }
            });


            // Close takes the same path as reject, but writes event=close.
            findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        json.put("event","close");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    module.sendEvent(type,json.toString());
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                        finishAndRemoveTask();
                    else
                        finish();
                }
            });

            // The dialog shows the same image_url that filled the small photo.
            findViewById(R.id.ivUserPhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  showFullImage(json.optString("image_url"));
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Pauses or resumes the current player and swaps the icon; it does nothing once the field
        // is null.
        findViewById(R.id.ivMute).setOnClickListener(new View.OnClickListener() {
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

    /**
     * Opens the image in a title-less dialog that ignores back presses and outside taps, so only
     * btnClose dismisses it.
     */
    private void showFullImage(String url){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.raw_image_dailog);
        ImageView ivUrl = dialog.findViewById(R.id.dialog_imageview);
        setPhoto(ivUrl, url);
        Button btnClose = dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });
        dialog.show();
    }

    private void setPhoto(ImageView ivPhoto, String url){
        // Picasso loads the image in the background and sets it on the view when it arrives.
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

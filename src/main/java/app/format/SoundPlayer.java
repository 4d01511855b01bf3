/*
 * Plays short feedback sounds through one shared MediaPlayer on the ring stream. The player is
 * created on the first play. A raw resource is loaded only when it differs from the one last
 * prepared, and a completion listener rewinds the player so the same sound can start again without
 * being prepared again. applySoundSettings builds a bit mask from the chosen entries, and the
 * accept, reject and alert methods each play only when their own bit is set.
 */
package app.format;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.milerio.android.TApplication;

import java.io.IOException;
import java.util.Set;

import app.ids.ArrayIds;
import app.ids.RawIds;

/**
 * Play sounds to give user feedback
 *
 */
public class SoundPlayer {

    /**
     * Shared instance. The getInstance methods create it on the first call, and later calls ignore
     * their argument.
     */
    public static SoundPlayer instance;

    /**
     * Player for feedback sounds
     */
    public MediaPlayer player;

    /**
     * Application context
     */
    public Context context;
    /**
     * Current loaded resource
     */
    public int currentResId;

    /**
     * Enabled sounds
     */
    public int enabledSoundMask;

    public SoundPlayer(Context context) {
        this.context = context;

        this.player = null;
        this.currentResId = 0;
        this.enabledSoundMask = 0;
    }

    public static SoundPlayer getInstanceFromActivity(Activity activity) {
        if (instance == null) {
            // Keeps the application context instead of the activity itself.
            instance = new SoundPlayer(activity.getApplicationContext());
        }
        return instance;
    }

    public static SoundPlayer getInstanceFromContext(Context context) {
        if (instance == null) {
            instance = new SoundPlayer(context);
        }
        return instance;
    }

    /**
     * Play a sound
     */
    public boolean play(int resId) {
        // The player is created lazily here. prepareResource relies on it being non-null by the
        // time it is called.
        if (this.player == null) {
            this.player = new MediaPlayer();
            this.player.setAudioStreamType(AudioManager.STREAM_RING);
            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Rewinds at the end, so a later start of the same resource plays from the
                    // beginning; prepareResource skips reloading an unchanged resource.
                    mp.seekTo(0);
                }
            });
        }

        boolean ready = prepareResource(resId);
        if (ready) {
            this.player.start();
        }

        return ready;
    }

    public final boolean playIfFlagSet(int flagToCheck, int resId) {
        // Every bit in flagToCheck must be set. A mask of 0 silences all sounds.
        if ((this.enabledSoundMask & flagToCheck) != flagToCheck) return false;
        return play(resId);
    }

    /**
     * Play the accept feedback sound
     */
    public boolean playAcceptSound(boolean alternative) {
        // Bit 0x02 belongs to the first entry of the settings array, 0x04 to the second and 0x08
        // to the third.
        return playIfFlagSet(0x02, alternative ? RawIds.feedback_sound_alternative : RawIds.feedback_sound);
    }

    /**
     * Play the reject feedback sound
     */
    public boolean playRejectSound(boolean alternative) {
        return playIfFlagSet(0x04, alternative ? RawIds.feedback_sound_alternative : RawIds.feedback_sound);
    }

    /**
     * Play an alert sound
     */
    public boolean playAlertSound(boolean alternative) {
        return playIfFlagSet(0x08, alternative ? RawIds.feedback_sound_alternative : RawIds.feedback_sound);
    }

    /**
     * Prepare a resource to play it
     */
    public final boolean prepareResource(int resId) {
        boolean success = false;
        // The resource already prepared is reused without reloading.
        if (this.currentResId == resId) return true;

        // The player is reset before a new data source is set, and currentResId is cleared so that
        // a failed load is not treated as loaded.
        if (this.player != null) this.player.reset();
        this.currentResId = 0;

        final AssetFileDescriptor inputFile = this.context.getResources().openRawResourceFd(resId);
        // The descriptor is closed in the finally block whether prepare succeeds or fails.
        // MediaPlayer does not need it to stay open after setDataSource returns.
        try {
            try {
                this.player.setDataSource(inputFile.getFileDescriptor(), inputFile.getStartOffset(), inputFile.getLength());
                this.player.prepare();
                success = true;
            } catch (Throwable e) {
                // Any failure is logged and leads to a false result, so play skips start().
                TApplication.logException("Error while reading resource " + resId, e); //$NON-NLS-1$
            }
        } finally {
            try {
                inputFile.close();
            } catch (IOException e) {
                TApplication.logException("Error while closing resource " + resId, e); //$NON-NLS-1$
            }
        }

        if (success) {
            this.currentResId = resId;
        }
        return success;
    }

    public void applySoundSettings(final Set<String> settings) {

        // The mask is rebuilt from nothing on each call. A null set leaves it at 0, which silences
        // every sound.
        this.enabledSoundMask = 0;

        String[] availableSettings;
        int flagMask = 0;

        if (settings != null) {
            availableSettings = this.context.getResources().getStringArray(ArrayIds.audio_feedback_entryb);
            flagMask = 0x02;

            for (int index = 0; index < availableSettings.length; index++) {
                // The entry at index n gets bit 0x02 shifted left by n. For example, a set holding
                // entries 0 and 2 gives 0x02 + 0x08 = 0x0A, so accept and alert sounds play but
                // reject sounds do not.
                flagMask = index == 0 ? 0x02 : flagMask * 0x02;
                if (settings.contains(availableSettings[index])) {
                    this.enabledSoundMask += flagMask;

                }
            }
        }
    }

}

/*
 * Plays alarm clips from a fixed bundled set together with vibration, with the actual playback
 * done on a background handler thread. playSound first runs stopSound and then posts the sound id
 * and a loop mode. stopSound drops queued requests, cancels vibration, stops the current stream
 * and restores any raised music volume. handleMessage looks the id up, plays it with SoundPool in
 * the chosen mode and starts a vibration pattern picked by sound id and mode. The stream id and
 * the saved volume carry state from handleMessage to the next stopSound.
 */
package com.talvovia.icookie.api;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;

import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.MediaUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.model.AlarmSound;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class AlarmSoundService implements Handler.Callback {

	private static AlarmSoundService instance = null;

	/**
	 * Creates the instance on the first call and returns that same one afterwards, so the context
	 * passed then is the one kept and later contexts are ignored.
	 */
	public static AlarmSoundService getInstance(Context context) {
		if (instance == null)
			instance = new AlarmSoundService(context);
		return instance;
	}

	private Context context;
	private ArrayList<AlarmSound> sounds;
	private SoundPool soundPool;
	private Vibrator vibrator;
	/**
	 * Static, so the playing stream id is shared by every instance; 0 means nothing is playing.
	 * handleMessage sets it, and stopSound reads and clears it.
	 */
	private static int lastStreamId = 0;
	/**
	 * True only between a raiseVolume and the next stopSound, which uses it to decide whether
	 * savedVolume must be written back.
	 */
	private AtomicBoolean volumeChanged;
	private int savedVolume;
	private HandlerThread handlerThread;
	private Handler handler;

	/**
	 * Loads every clip up front, then starts a background-priority looper thread whose Handler
	 * hands each message to handleMessage.
	 */
	public AlarmSoundService(Context context) {
		this.context = context;
		this.loadSounds();
		this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
		this.volumeChanged = new AtomicBoolean();
		this.handlerThread = new HandlerThread("HandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
		this.handlerThread.start();
		this.handler = new Handler(handlerThread.getLooper(), this);
	}

	/**
	 * Playback is asynchronous: the sound id travels in obj and the loop mode in arg1, and the
	 * caller returns before anything is heard. Because stopSound runs first, two quick calls leave
	 * only the last one playing.
	 */
	public synchronized void  playSound(String sound, int loop) {
		stopSound();
		CookieLogger.error(CookieLogger.LogTag.SEARCH,"playSound() "+ sound + ", loop = " + loop);
		Message message = handler.obtainMessage();
		message.arg1 = loop;
		message.obj = sound;
		handler.sendMessage(message);
	}

	public synchronized void stopSound() {

		CookieLogger.error(CookieLogger.LogTag.SEARCH,"stopSound() = LastStreamId = " + lastStreamId +", VolumeChanged = " + volumeChanged.get());

		// A sound still queued for the background thread is dropped, so it cannot start after this.
		handler.removeCallbacksAndMessages(null);
		this.vibrator.cancel();

		// Stopping is skipped when no stream was started, as in mode 31 or after a failed play.
		if (lastStreamId != 0) {
			this.soundPool.stop(lastStreamId);
			lastStreamId = 0;
		}

		// The saved level is written back only when raiseVolume ran, so a sound played without
		// raising volume leaves the user's setting untouched.
		if (volumeChanged.get() == true) {
			AudioManager audioManager =
					(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					savedVolume, 0);

			volumeChanged.set(false);
		}
	}

	/**
	 * Matches ignore case. An unknown id yields the no-alarm title, and Call_From_Cookie yields 0
	 * because that is the title it is registered with.
	 */
	public int getSoundTitleResId(String soundId) {
		for (AlarmSound sound : this.sounds) {
			if (sound.getSoundId().equalsIgnoreCase(soundId))
				return sound.getTitleResId();
		}
		return R.string.no_alarm;
	}

	/**
	 * Called first in the constructor, so the list exists before any message can reach
	 * handleMessage.
	 */
	private void loadSounds() {
    /*
    Sounds that we have.
      soundId				    - resId
      Sound_No                  - none
      Sound_Default             - alarm_sound_linkloss
      Sound_Car                 - linkloss_car_alarm
      Sound_Squeeze_Toy         - linkloss_squeeze_toy_2
      Sound_Boathorn            - linkloss_boathorn
      Sound_Button9             - linkloss_button_9
      woop_soundbible           - linkloss_woop_soundbible
      Cookie_Connect            - cookie_connect
      Call_From_Cookie          - call_from_cookie
	*/

		this.soundPool = new SoundPool(255, AudioManager.STREAM_MUSIC, 100);

		// Each entry pairs an id with a title string, the sample id returned by SoundPool.load and
		// the clip's duration. Sound_No has -1 for both, so it has no loaded sample.
		this.sounds = new ArrayList<AlarmSound>();
		this.sounds.add(new AlarmSound("Sound_No", R.string.no_alarm, -1, -1));
		this.sounds.add(new AlarmSound("Sound_Default", R.string.alarm_main, this.soundPool.load(this.context, R.raw.alarm_sound_linkloss, 1), MediaUtils.getAudioDuration(this.context, R.raw.alarm_sound_linkloss)));
		this.sounds.add(new AlarmSound("Sound_Car", R.string.car_sound, this.soundPool.load(this.context, R.raw.linkloss_car_alarm, 2), MediaUtils.getAudioDuration(this.context, R.raw.linkloss_car_alarm)));
		this.sounds.add(new AlarmSound("Sound_Squeeze_Toy", R.string.toy_sound, this.soundPool.load(this.context, R.raw.linkloss_squeeze_toy_2, 3), MediaUtils.getAudioDuration(this.context, R.raw.linkloss_squeeze_toy_2)));
		this.sounds.add(new AlarmSound("Sound_Boathorn", R.string.boat_sound, this.soundPool.load(this.context, R.raw.linkloss_boathorn, 4), MediaUtils.getAudioDuration(this.context, R.raw.linkloss_boathorn)));
		this.sounds.add(new AlarmSound("Sound_Button9", R.string.buble_sound, this.soundPool.load(this.context, R.raw.linkloss_button_9, 5), MediaUtils.getAudioDuration(this.context, R.raw.linkloss_button_9)));
		this.sounds.add(new AlarmSound("woop_soundbible", R.string.siren, this.soundPool.load(this.context, R.raw.linkloss_woop_soundbible, 6), MediaUtils.getAudioDuration(this.context, R.raw.linkloss_woop_soundbible)));
		this.sounds.add(new AlarmSound("Cookie_Connect", R.string.alarm_main, this.soundPool.load(this.context, R.raw.cookie_connect, 7), MediaUtils.getAudioDuration(this.context, R.raw.cookie_connect)));
		this.sounds.add(new AlarmSound("Call_From_Cookie", 0, this.soundPool.load(this.context, R.raw.call_from_cookie, 8), MediaUtils.getAudioDuration(this.context, R.raw.call_from_cookie)));
	}

	/**
	 * Saves the music volume before unmuting and maxing it, so stopSound can put it back.
	 */
	private void raiseVolume() {
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		savedVolume = audioManager.getStreamVolume
				(AudioManager.STREAM_MUSIC);

		audioManager.setStreamMute(AudioManager.STREAM_MUSIC,
				false);

		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				audioManager.getStreamMaxVolume(
						AudioManager.STREAM_MUSIC), 0);

		volumeChanged.set(true);
	}

	/**
	 * Modes in arg1: 20 raises the volume and loops without end, 30 and 32 raise the volume and
	 * play once, 31 plays nothing, and any other value goes to SoundPool as its loop count. A
	 * failed play returns before any vibration starts. An id not in the list skips playback but
	 * still reaches the vibration step.
	 */
	@Override
	public synchronized boolean handleMessage(Message msg) {
		// Runs on the background handler thread, never at the same time as playSound or stopSound.
		final String sound = (String) msg.obj;
		final int loop = msg.arg1;

		AlarmSound alarmSound = null;

		// Same case-insensitive match as getSoundTitleResId, and the first match wins.
		for (AlarmSound s : sounds) {
			if(s.getSoundId().equalsIgnoreCase(sound)) {
				alarmSound = s;
				break;
			}
		}

		CookieLogger.verbose(CookieLogger.LogTag.SEARCH,"AlarmSoundService - sound = " + sound +", AlarmSound = " + alarmSound + ", loop = " + loop);

		if (alarmSound != null) {
			if (loop == 20) {
				raiseVolume();
				lastStreamId = this.soundPool.play(alarmSound.getSoundPoolId(), 1, 1, 1, -1, 1); // -1 = Loop forever

			} else if (loop == 30 || loop == 32) {
				raiseVolume();
				lastStreamId = this.soundPool.play(alarmSound.getSoundPoolId(), 1, 1, 1, 0, 1); // 0 = Play once.
			} else if (loop == 31) {
				//Vibration Mode
				//No Action
				CookieLogger.debug(CookieLogger.LogTag.SEARCH,"AlarmSoundService - CallAlertType is vibrate");
				lastStreamId = 0; // SoundPool Id should be 0.
			} else {
				// Example: loop 2 plays the clip three times, because SoundPool counts repeats
				// after the first play.
				lastStreamId = this.soundPool.play(alarmSound.getSoundPoolId(), 1, 1, 1, loop, 1);
			}

			// A stream id of 0 means SoundPool did not start the sound, except in mode 31, where 0
			// is set on purpose.
			if (lastStreamId == 0 && loop != 31) {
				CookieLogger.error(CookieLogger.LogTag.SEARCH, "AlarmSoundService - play error! soundId = " + alarmSound.getSoundId());
				return false;
			}
		}

		// Vibration is chosen by sound id first and by mode second.
		if (sound.equalsIgnoreCase("Cookie_Connect")) {
			long[] pattern = {0, 200, 0, 200}; // OFF/ON/OFF/ON
			this.vibrator.vibrate(pattern, -1 /* Not repeat */);

		} else if (sound.equalsIgnoreCase("Call_From_Cookie")) {
			// 1.5 s on, 1.5 s off, repeated from the start until stopSound cancels it. It is
			// skipped in play-once mode 30.
			long[] customVibrate = {0, 1500, 1500};

			if (loop != 30) {
				this.vibrator.vibrate(customVibrate, 0 /* repeat */ );

			}

		} else {
			// Modes below 1 (0 or a negative loop count) get a single run: 1 s on, 200 ms off, 1 s
			// on, then 1 s off.
			if (loop < 1) {
				long[] pattern = {0 /* no delay */, 1000, 200, 1000, 1000};
				this.vibrator.vibrate(pattern, -1 /* Not repeat */);
			} else {
				// Read as wait 0, on 500 ms, off 1 s, on 1 s, off 1 s, on 500 ms. Only mode 20
				// repeats it from index 0 until stopSound cancels it, which matches its endless
				// sound.
				long[] pattern = {0 /* no delay */, 500, 1000, 1000, 1000, 500};
				if (loop == 20) {
					this.vibrator.vibrate(pattern, 0 /* repeat */);
				} else {
					this.vibrator.vibrate(pattern, -1 /* Not repeat */);
				}
			}
		}

		// Returning false lets the Handler run its own handleMessage, which this plain Handler
		// does not override.
		return false;
	}
}

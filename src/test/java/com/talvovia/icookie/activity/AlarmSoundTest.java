/*
 * Checks picking an alarm sound for a stored, disconnected cookie. CookieInfoActivity is opened on
 * the alarm tab, AlarmSoundActivity is driven, and its result is fed back to the info screen. The
 * test then checks the sound is stored in the database and shown on the label. Two tests cover the
 * disconnect-sound and connect-sound rows. The third calls AlarmSoundService directly and holds
 * its sound thread with latches, so queued play and stop calls are handled in a fixed order. The
 * service's SoundPool and Handler are private fields, read by reflection.
 */
package com.talvovia.icookie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovia.icookie.AppTestBase;
import com.talvovia.icookie.R;
import com.talvovia.icookie.api.AlarmSoundService;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.CookieDevice;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Job 11: choosing an alarm sound from the alarm tab of the cookie settings. */
public class AlarmSoundTest extends AppTestBase {

    /**
     * Used both as the database key and as the Extra_Address the info screen loads.
     */
    private static final String MAC = "00:11:22:33:44:77";

    private CookieInfoActivity info;

    @Before
    public void openAlarmTab() {
        startCookieService();
        CookieDevice cookie = new CookieDevice(MAC, "iCookie2_4477", null);
        cookie.setState(ConnectionState.DISCONNECTED);
        CookieDatabase.getInstance(app).insertCookie(cookie);
        info = Robolectric.buildActivity(CookieInfoActivity.class,
                new Intent(app, CookieInfoActivity.class).putExtra("Extra_Address", MAC)).setup().get();
        // Lets tasks the info screen posted during setup with up to 100 ms delay run before the
        // alarm tab is tapped.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        info.findViewById(R.id.radio_alarm).performClick();
    }

    /**
     * Builds a fresh row from the adapter and reads its CheckedTextView, so the result follows the
     * adapter's current selection rather than a view on screen. Assumes each row holds
     * android.R.id.text1 as a CheckedTextView.
     */
    private static boolean checked(ListView list, int position) {
        return ((CheckedTextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).isChecked();
    }

    /**
     * Taps save, checks the screen finishes with RESULT_OK, and returns its result intent so the
     * caller can inspect it or pass it back to the info screen.
     */
    private static Intent save(AlarmSoundActivity sounds) {
        shadowOf(sounds).clickMenuItem(R.id.action_save);
        assertTrue(sounds.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sounds).getResultCode());
        return shadowOf(sounds).getResultIntent();
    }

    @Test
    public void tappedSoundIsPreviewedSavedAndStoredForTheDisconnectAlarm() throws Exception {
        info.findViewById(R.id.lin_alarm_sound).performClick();
        Intent request = shadowOf(info).getNextStartedActivity();
        assertEquals(AlarmSoundActivity.class.getName(), request.getComponent().getClassName());
        // A cookie just stored opens the picker with Sound_Default as its current sound.
        assertEquals("Sound_Default", request.getStringExtra("Extra_Alarm_Sound"));

        AlarmSoundActivity sounds = Robolectric.buildActivity(AlarmSoundActivity.class, request).setup().get();
        ListView list = (ListView) sounds.findViewById(R.id.listview);
        ListAdapter adapter = list.getAdapter();
        // Six sounds are listed, and the one at position 0 is checked on opening, matching
        // Sound_Default.
        assertEquals(6, adapter.getCount());
        assertTrue(checked(list, 0));

        // Tapping position 1 moves the check off row 0 and starts a preview. Per the assertions
        // below, that row is the car alarm, saved as Sound_Car.
        list.performItemClick(adapter.getView(1, null, list), 1, 1);
        assertTrue(checked(list, 1));
        assertFalse(checked(list, 0));
        // The pool is read reflectively so its shadow can report what was played; the preview is
        // polled for with waitFor rather than asserted at once.
        Field pool = AlarmSoundService.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        SoundPool soundPool = (SoundPool) pool.get(AlarmSoundService.getInstance(app));
        waitFor(() -> shadowOf(soundPool).wasResourcePlayed(R.raw.linkloss_car_alarm));

        Intent result = save(sounds);
        assertEquals("Sound_Car", result.getStringExtra("Extra_Alarm_Sound"));
        // receiveResult hands the intent to the info screen as an activity result. The screen
        // stores it as the link-loss sound and updates the disconnect label.
        shadowOf(info).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals("Sound_Car", CookieDatabase.getInstance(app).getCookie(MAC).getAppLinkLossSound());
        assertEquals(info.getString(R.string.car_sound),
                ((TextView) info.findViewById(R.id.text_app_alarm_disconnect)).getText().toString());
    }

    @Test
    public void connectSoundNeedsTheConnectAlarmAndOnlyASavedPickIsStored() {
        // the connect-sound row does nothing while the connect alarm is off
        info.findViewById(R.id.lin_con_alarm_sound).performClick();
        // Null here means the tap started no activity at all.
        assertNull(shadowOf(info).getNextStartedActivity());

        // Turning on the connect alarm is what lets the same row open the picker.
        info.findViewById(R.id.btn_use_app_alarm).performClick();
        info.findViewById(R.id.lin_con_alarm_sound).performClick();
        Intent request = shadowOf(info).getNextStartedActivity();
        assertEquals("Sound_Default", request.getStringExtra("Extra_Alarm_Sound"));

        // saving without a tap returns the sound it was opened with
        AlarmSoundActivity sounds = Robolectric.buildActivity(AlarmSoundActivity.class, request).setup().get();
        assertEquals("Sound_Default", save(sounds).getStringExtra("Extra_Alarm_Sound"));

        // backing out stores nothing; a saved pick is stored as the connect sound
        shadowOf(info).receiveResult(request, Activity.RESULT_CANCELED, null);
        // A canceled result with null data leaves the stored connect sound at Sound_Default.
        assertEquals("Sound_Default", CookieDatabase.getInstance(app).getCookie(MAC).getAppConnectSound());
        // The info screen stores whatever sound the returned intent names; no picker screen is
        // needed to build that result.
        shadowOf(info).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("Extra_Alarm_Sound", "Sound_Boathorn"));
        assertEquals("Sound_Boathorn", CookieDatabase.getInstance(app).getCookie(MAC).getAppConnectSound());
        assertEquals(info.getString(R.string.boat_sound),
                ((TextView) info.findViewById(R.id.text_app_alarm_connect)).getText().toString());
    }

    @Test
    public void stopDropsASoundStillQueuedAndPutsBackTheUsersVolume() throws Exception {
        AlarmSoundService sounds = AlarmSoundService.getInstance(app);
        SoundPool pool = ReflectionHelpers.getField(sounds, "soundPool");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A known user level of 3 lets the test check that stopSound restores exactly that level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        // two looping alarms in a row: only the second plays, and stopping it gives back the user's level
        whileSoundThreadBusy(sounds, () -> {
            sounds.playSound("Sound_Car", 20);
            sounds.playSound("Sound_Boathorn", 20);
        });
        // The car sound was queued behind the boat horn while the thread was held, and only the
        // later call was played.
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.linkloss_car_alarm));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.linkloss_boathorn));
        sounds.stopSound();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // stopped before the sound thread got to it: it never starts
        whileSoundThreadBusy(sounds, () -> {
            sounds.playSound("Sound_Car", 20);
            sounds.stopSound();
        });
        // Together with the restored volume, shows a stop issued before the queued play ran
        // cancels it without touching the level.
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.linkloss_car_alarm));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Runs calls while the sound thread is held busy, then waits until it has handled what they queued. */
    private static void whileSoundThreadBusy(AlarmSoundService sounds, Runnable calls) throws Exception {
        // Reads the service's handler so tasks can be posted on the sound thread itself.
        Handler handler = ReflectionHelpers.getField(sounds, "handler");
        CountDownLatch busy = new CountDownLatch(1), free = new CountDownLatch(1), done = new CountDownLatch(1);
        // The first task signals busy and then blocks on free, holding the thread so every task
        // the calls post waits behind it.
        handler.post(() -> {
            busy.countDown();
            try {
                free.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // Waiting for busy first guarantees the thread is held before calls run. Otherwise a
        // queued task might run between the two calls.
        busy.await();
        calls.run();
        free.countDown();
        // The handler runs posts in order, so done counts down only after every task the calls
        // queued has run. The 10 s cap turns a hang into a failed assertion.
        handler.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}

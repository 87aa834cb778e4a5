/*
 * Lets the user pick an alarm sound for a cookie and hands the chosen key back to the calling
 * screen. onCreate looks up the cookie by the "Extra_Address" extra, builds a fixed list of sounds
 * and shows them in a list. The row marked at the start comes from the "Extra_Alarm_Sound" extra.
 * A tap selects a sound and plays a preview. The save action returns the adapter's selected key
 * under that same extra with RESULT_OK and closes the screen.
 */
package com.talvovia.icookie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talvovia.icookie.MediaUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.adapter.SoundListAdapter;
import com.talvovia.icookie.api.AlarmSoundService;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.AlarmSound;
import com.talvovia.icookie.model.CookieDevice;

import java.util.ArrayList;

/**
 * The Class AlarmSoundActivity.
 */
public class AlarmSoundActivity extends ServiceAlertActivity {

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_sound);
        getActionBar().setTitle(R.string.app_alarm_sound);

        String address = getIntent().getStringExtra("Extra_Address");
        cookie = CookieDatabase.getInstance(this).getCookie(address);

        // Order matters: loadSounds fills the sounds field that setupListView then gives to the
        // adapter, so swapping these calls would give the adapter null.
        loadSounds();
        setupListView();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.action_save:
                Intent data = new Intent();
                // The key sent back is whatever the adapter holds as selected: the one that came
                // in through the extra, or the last row tapped.
                data.putExtra("Extra_Alarm_Sound", adapter.getSelectedSound());
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void setupListView() {
        listView = (ListView) findViewById(R.id.listview);

        adapter = new SoundListAdapter(this);
        adapter.setSounds(sounds);

        // The same extra name carries the current key in and the chosen key out, as seen in
        // onOptionsItemSelected.
        String soundKey = getIntent().getStringExtra("Extra_Alarm_Sound");
        adapter.setSelectedSound(soundKey);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // set new selection
                AlarmSound sound = adapter.getSound(position);
                // A tap changes the selection at once, before any save, so leaving without
                // pressing save discards it.
                adapter.setSelectedSound(sound.getKey());
                // Forces the list to redraw its rows so they reflect the newly selected key.
                adapter.notifyDataSetInvalidated();

                // play selected sound
                AlarmSoundService.getInstance(AlarmSoundActivity.this).playSound(sound.getKey(), 0);
            }
        });
    }

    /**
     * Load all sound files here
     */
    private void loadSounds() {
        // Each entry pairs a key, a label string, 0, and the duration measured from its raw audio
        // resource. The key, not the list position, is what goes back to the caller, so the order
        // here only sets the display order.
        sounds = new ArrayList<>();
        sounds.add(new AlarmSound("Sound_Default", R.string.alarm_main, 0, MediaUtils.getAudioDuration(
                this, R.raw.alarm_sound_linkloss)));
        sounds.add(new AlarmSound("Sound_Car", R.string.car_sound, 0, MediaUtils.getAudioDuration(this,
                R.raw.linkloss_car_alarm)));
        sounds.add(new AlarmSound("Sound_Squeeze_Toy", R.string.toy_sound, 0, MediaUtils.getAudioDuration(
                this, R.raw.linkloss_squeeze_toy_2)));
        sounds.add(new AlarmSound("Sound_Boathorn", R.string.boat_sound, 0, MediaUtils.getAudioDuration(this,
                R.raw.linkloss_boathorn)));
        sounds.add(new AlarmSound("Sound_Button9", R.string.buble_sound, 0, MediaUtils.getAudioDuration(this,
                R.raw.linkloss_button_9)));
        sounds.add(new AlarmSound("woop_soundbible", R.string.siren, 0, MediaUtils.getAudioDuration(
                this, R.raw.linkloss_woop_soundbible)));
    }

    /**
     * Updates arriving through onTxPower are ignored on this screen.
     */
    @Override
    public void onTxPower(String deviceAddress, int txPower) {
    }

    /**
     * Holds the sound list and the current selection, and is the only source for the value
     * returned on save.
     */
    private SoundListAdapter adapter;

    private ListView listView;

    private CookieDevice cookie;

    private ArrayList<AlarmSound> sounds;
}

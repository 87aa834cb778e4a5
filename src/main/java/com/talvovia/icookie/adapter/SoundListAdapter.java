/*
 * Adapts a list of AlarmSound to single-choice rows: each row shows the sound's title resource and
 * is checked when its key equals selectedSound. The selection is only a stored key, so
 * setSelectedSound does not refresh the list, while setSounds does.
 */
package com.talvovia.icookie.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.talvovia.icookie.model.AlarmSound;

import java.util.ArrayList;

/**
 * Lists alarm sounds by title and checks the row whose key is selected.
 */
public class SoundListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    /**
     * setSounds replaces this reference rather than copying it; the list starts empty, so getCount
     * is 0 before any sounds are set.
     */
    private ArrayList<AlarmSound> sounds = new ArrayList<>();

    /**
     * Key of the checked sound; null, or a key that is not in the list, leaves every row
     * unchecked.
     */
    private String selectedSound;

    public SoundListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setSounds(ArrayList<AlarmSound> sounds) {
        this.sounds = sounds;
        notifyDataSetChanged();
    }

    public void setSelectedSound(String key) {
        // Visible check marks change only when the list is next refreshed.
        selectedSound = key;
    }

    public String getSelectedSound() {
        return selectedSound;
    }

    public AlarmSound getSound(int position) {
        return sounds.get(position);
    }

    @Override
    public int getCount() {
        return sounds.size();
    }

    @Override
    public Object getItem(int position) {
        return getSound(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when setSounds replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        AlarmSound sound = getSound(position);
        CheckedTextView textView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
        textView.setText(sound.getTitleResId());
        // equals is called on the sound's key, so a null selectedSound matches no row.
        textView.setChecked(sound.getKey().equals(selectedSound));
        return convertView;
    }
}

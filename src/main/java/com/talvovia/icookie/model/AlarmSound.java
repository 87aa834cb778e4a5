package com.talvovia.icookie.model;

/**
 * One selectable alarm sound: its stored key, title string, SoundPool id and length in ms.
 */
public class AlarmSound {
    private String soundId;
    private int titleResId;
    private int soundPoolId;
    private int duration;

    public AlarmSound(String soundId, int titleResId, int soundPoolId, int duration) {
        this.soundId = soundId;
        this.titleResId = titleResId;
        this.soundPoolId = soundPoolId;
        this.duration = duration;
    }

    public String getSoundId() {
        return soundId;
    }

    // The key stored in the settings is the sound id.
    public String getKey() {
        return soundId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getSoundPoolId() {
        return soundPoolId;
    }
}

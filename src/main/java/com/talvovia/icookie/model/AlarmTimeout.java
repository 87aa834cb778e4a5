package com.talvovia.icookie.model;

/**
 * CookieDevice stores these as name() strings, defaulting to S5.
 */
public enum AlarmTimeout {
    OFF,
    S5, // 5초 알림음
    S30  // 30초 알림음
}

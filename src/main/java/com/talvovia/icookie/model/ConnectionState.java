package com.talvovia.icookie.model;

/**
 * CookieDevice.setState(String) parses these by name, so the names are the accepted text forms.
 */
public enum ConnectionState {
    UNKNOWN,         // cookie 의 연결 끊김 상태를 알 수 없음.
    RESTARTED,       // 서비스 중지 후 재시작
    CONNECTED,       // 블루투스 연결 상태
    CONNECTING,      // 블루투스 연결 중
    DISCONNECTED,    // 블루투스 연결 끊김 상태
    DISCONNECTING,   // 블루투스 연결 끊는 중
    CALL_APP,        // 쿠키전화 상태
    ERROR,           // 블루투스 오류
    SEARCH_COOKIE    // 쿠키 찾기 블루투스 낮은 전력 스캔 상태
}

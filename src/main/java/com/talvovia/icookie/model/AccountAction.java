/*
 * Account operations: create, name change, password change and reset.
 */
package com.talvovia.icookie.model;

/**
 * 계정 관리
 */
public enum AccountAction {
    CREATE,
    NAME,
    PASSWORD,
    RESET
}

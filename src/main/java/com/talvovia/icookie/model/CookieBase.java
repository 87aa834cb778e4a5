package com.talvovia.icookie.model;

import java.util.Comparator;

/**
 * Natural order is by address; rankComparator gives a separate order by rank.
 */
public class CookieBase implements Comparable {
    public static Comparator<CookieBase> rankComparator = new Comparator<CookieBase>() {
        public int compare(CookieBase obj1, CookieBase obj2) {
            return compareRank(obj1, obj2);
        }

        // Highest rank first: ranks 5 and 2 sort as 5, then 2.
        public int compareRank(CookieBase obj1, CookieBase obj2) {
            // 내림차순
            return Integer.compare(obj2.getRank(), obj1.getRank());
        }
    };
    private String address;
    private String deviceName;
    private int rank;

    @Override
    public int compareTo(Object other) {
        // Throws ClassCastException if other is not a CookieBase.
        return compareByAddress((CookieBase) other);
    }

    public CookieBase(String address, String deviceName) {
        // Nulls become empty strings, so equals and compareByAddress never see a null field.
        if (address == null) {
            this.address =  "";
        } else {
            this.address = address;
        }
        if (deviceName == null) {
            this.deviceName = "";
        } else {
            this.deviceName = deviceName;
        }
    }

    public CookieBase(String address, String deviceName, int rank) {
        this(address, deviceName);
        this.rank = rank;
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }

    /**
     * Equality is based on device address and name.
     */
    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof CookieBase)) return false;

            CookieBase other = (CookieBase) obj;
            // Both address and device name must match, ignoring case.
            if (!this.address.equalsIgnoreCase(other.address) ||
                    !this.deviceName.equalsIgnoreCase(other.deviceName)) return false;
        }

        return true;
    }

    public int compareByAddress(CookieBase other) {
        return address.compareTo(other.address);
    }
}

package com.talvovia.icookie.model;

import java.util.Comparator;

/**
 * Natural order is by name; rankComparator gives a separate order by rank.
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
    private String name;
    private String address;
    private int rank;

    @Override
    public int compareTo(Object other) {
        // Throws ClassCastException if other is not a CookieBase.
        return compareByName((CookieBase) other);
    }

    public CookieBase(String name, String address) {
        // Nulls become empty strings, so equals and compareByName never see a null field.
        if (name == null) {
            this.name =  "";
        } else {
            this.name = name;
        }
        if (address == null) {
            this.address = "";
        } else {
            this.address = address;
        }
    }

    public CookieBase(String name, String address, int rank) {
        this(name, address);
        this.rank = rank;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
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
            // Both name and address must match, ignoring case.
            if (!this.name.equalsIgnoreCase(other.name) ||
                    !this.address.equalsIgnoreCase(other.address)) return false;
        }

        return true;
    }

    public int compareByName(CookieBase other) {
        return name.compareTo(other.name);
    }
}

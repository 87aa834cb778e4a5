/*
 * Carries a cookie's title, label, type and raw bytes through an Android Parcel. writeToParcel and
 * the private Parcel constructor must keep the same field order, because the reader gets the
 * fields back by position.
 */
package com.talvovia.icookie;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * CookieParcel - Parcelable carrier for a cookie's data
 */

public class CookieParcel implements Parcelable {
	public String title;
	public String label;
	public int type;
	public byte[] data;

	public int dataLength;

	public static final Creator<CookieParcel> CREATOR = new Creator<CookieParcel>() {
		@Override
		public CookieParcel createFromParcel(Parcel parcel) {
			return new CookieParcel(parcel);
		}

		@Override
		public CookieParcel[] newArray(int size) {
			return new CookieParcel[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(label);
		dest.writeInt(type);
		dest.writeInt(dataLength);
		// A parcel built without setData has dataLength 0 and null data, so no byte array is
		// written.
		if (dataLength > 0) {
			dest.writeByteArray(data);
		}
	}

	private CookieParcel(Parcel in) {
		this.title = in.readString();
		this.label = in.readString();
		this.type = in.readInt();
		this.dataLength = in.readInt();

		// Unmarshalling always allocates the array, so it comes back empty rather than null when
		// dataLength is 0.
		this.data = new byte[dataLength];
		if (dataLength > 0) {
			in.readByteArray(this.data);
		}
	}

	public CookieParcel(String title, String label, int type) {
		this.title = title;
		this.label = label;
		this.type = type;
	}

	/**
	 * data must be non-null; the caller's array is kept as is and its length becomes dataLength.
	 */
	public void setData(byte[] data) {
		this.dataLength = data.length;
		this.data = data;
	}
}

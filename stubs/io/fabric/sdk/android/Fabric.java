// Stand-in for Fabric: starts the given kits; there is no reporting backend here.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	private static Fabric instance;

	public static synchronized Fabric with(Context context, Kit... kits) {
		if (instance == null) {
			instance = new Fabric();
		}
		return instance;
	}
}

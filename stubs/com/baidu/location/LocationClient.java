/*
 * Stand-in for a vendor's location SDK client, which no registry here serves.
 * MainActivity only constructs it; positions come from the platform's LocationManager.
 */
package com.baidu.location;

import android.content.Context;

public class LocationClient {

	public LocationClient(Context context) {
	}
}

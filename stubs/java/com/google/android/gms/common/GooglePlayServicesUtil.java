/*
 * STAND-IN for Google Play services' GooglePlayServicesUtil. The licence text is the Play
 * services app's own, and that app is not here: there is none.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil
{
	public static String getOpenSourceSoftwareLicenseInfo(Context context)
	{
		return null;
	}
}

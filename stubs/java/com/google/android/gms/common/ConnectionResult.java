/*
 * STAND-IN for Google Play services' ConnectionResult (the Play services app is not here).
 */
package com.google.android.gms.common;

public class ConnectionResult
{
	private final int errorCode;

	public ConnectionResult(int errorCode)
	{
		this.errorCode = errorCode;
	}

	@Override
	public String toString()
	{
		return "ConnectionResult{errorCode=" + errorCode + "}";
	}
}

// Stand-in for the AdView ad SDK (an ad service, not rebuilt here): only what HitPPGame calls.
package com.adview;

public class AdViewTargeting
{
	public enum UpdateMode { EVERYTIME }

	private static UpdateMode updateMode;

	public static void setUpdateMode(UpdateMode mode)
	{
		updateMode = mode;
	}
}

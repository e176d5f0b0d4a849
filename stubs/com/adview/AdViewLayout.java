// Stand-in for the AdView ad SDK (an ad service, not rebuilt here): an empty footer view that
// shows and fetches no ads; only what HitPPGame calls.
package com.adview;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdViewLayout extends FrameLayout
{
	private AdViewInterface adViewInterface;

	public AdViewLayout(Activity context, String key)
	{
		super(context);
	}

	public void setAdViewInterface(AdViewInterface adViewInterface)
	{
		this.adViewInterface = adViewInterface;
	}
}

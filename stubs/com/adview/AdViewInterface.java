// Stand-in for the AdView ad SDK (an ad service, not rebuilt here): only what HitPPGame calls.
package com.adview;

public interface AdViewInterface
{
	void onClickAd();

	void onDisplayAd();
}

/*
 * Runs the menu screen as a fullscreen activity without a title bar, whose layout holds a
 * MainView. It gives the view a back-reference to itself and fills the view's public volume,
 * selection index and name fields from a private preferences file. SavePara writes those same
 * three keys back, and MainView calls it both when the volume panel is confirmed and just before
 * starting the game. The Back key first closes the settings overlay, then steps back one menu
 * stage. A result from the game activity unlocks the view's touches again.
 */
package com.fenvonix.HitPP;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class HitPP extends Activity
{
	private MainView myView;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
    	// Window features must be requested before setContentView adds content, so both calls come
    	// first.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		myView = findViewById(R.id.myMain);
		// Must be set before any touch arrives, because MainView calls myAct.SavePara and
		// myAct.startActivityForResult.
		myView.myAct = HitPP.this;
		// Runs after the view lookup because it writes into the view's fields; absent keys give
		// volume 3, index 0 and name "XXX".
		GetPara();
	}

    public void GetPara()
        {
            SharedPreferences settings = this.getSharedPreferences("com.fenvonix.HitPP", MODE_PRIVATE);

            myView.g_nVol = settings.getInt("g_nVol", 3);
            myView.g_nSelIndex = settings.getInt("g_nSelIndex", 0);
            myView.DRName = settings.getString("DRName", "XXX");
        }

    public void SavePara()
        {
            SharedPreferences settings = this.getSharedPreferences("com.fenvonix.HitPP", MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();

            editor.putInt("g_nVol", myView.g_nVol);
            editor.putInt("g_nSelIndex", myView.g_nSelIndex);
            editor.putString("DRName", myView.DRName);

            editor.commit();
        }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	// Returning true consumes Back; only stage 0 with the overlay closed falls through to
        	// the default, which ends the activity.
        	if(myView.nStage == 0)
        	{
            	if(myView.bSet)
            	{
                	myView.bSet=false;
                	myView.invalidate();
                	return true;
            	}
        	}
        	else if(myView.nStage > 0)
        	{
        		myView.nStage--;
        		myView.invalidate();
        		return true;
        	}
        }
            
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data)
    {
        if (requestCode == 0) 
            {
            	// Request code 0 is the one MainView uses to launch HitPPGame; ActRet clears
            	// nStart so the menu takes taps again.
            	myView.ActRet();
            }

    }	
    
    @Override
    public void onDestroy()
        {
            super.onDestroy();
            
            System.gc();
        }
}

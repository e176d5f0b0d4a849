/*
 * Runs the game screen as a fullscreen activity: a GameView plus a footer holding an ad layout.
 * onCreate copies the choices that MainView put into the launching Intent (gender flag, selection
 * index, name, volume) into the view. It then hands the view this activity and loads the best
 * score and six tool flags from the same preferences file the menu uses. Lifecycle events are
 * forwarded to the view: pause goes to GamePause and destroy to myDes. The Back key opens the
 * view's exit dialog instead of closing the activity. SavePara writes the score and flags back
 * under the keys GetPara reads.
 */
package com.fenvonix.HitPP;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.adview.AdViewInterface;
import com.adview.AdViewLayout;
import com.adview.AdViewTargeting;

public class HitPPGame extends Activity implements AdViewInterface
{
	private GameView myView;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.game);
		
        LinearLayout footer = findViewById(R.id.adLayout2);

        AdViewTargeting.setUpdateMode(AdViewTargeting.UpdateMode.EVERYTIME);
        // The activity acts as the ad callback through AdViewInterface; both of its callback
        // methods are left empty.
        AdViewLayout adViewLayout = new AdViewLayout(this, "YOUR_ADVIEW_KEY");
        adViewLayout.setAdViewInterface(this);
        footer.addView(adViewLayout);
        footer.invalidate();
        
		myView = findViewById(R.id.myGame);
	     Intent my = getIntent();
	    // The extra keys must match those MainView.TimerProc puts in. Absent extras fall back to
	    // true, 0 and 3, while DRName becomes null because getStringExtra has no default.
	    myView.bGirl = my.getBooleanExtra("bGirl", true);
	    myView.g_nSelIndex = my.getIntExtra("g_nSelIndex", 0);
	    myView.DRName = my.getStringExtra("DRName");
	    myView.g_nVol = my.getIntExtra("g_nVol", 3);
	    myView.myAct = HitPPGame.this;
	    
	    GetPara();
	}
		
    @Override
    protected void onPause() 
    	{

            // Pauses the view's game first, then lets the framework finish the pause.
            myView.GamePause();
            super.onPause();  
    	}

	@Override
	public void onDestroy()
		{
			super.onDestroy();
			
			myView.myDes();
			
			System.gc();
		}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
			{	
				// Consuming Back here means the activity only ends through whatever the exit
				// dialog does.
				myView.ExitDlgShow();
				return true;
			}
		
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public void onClickAd()
        {
        }


    @Override
    public void onDisplayAd()
        {
        }
    
    
    public void GetPara()
    {
        SharedPreferences settings = this.getSharedPreferences("com.fenvonix.HitPP", MODE_PRIVATE);

        myView.g_nBestSco = settings.getInt("g_nBestSco", 0);

        // The keys are "nToolFlag0" through "nToolFlag5"; -1 is returned for any slot never saved.
        for(int i = 0; i < 6; i++)
        	myView.nToolFlag[i] = settings.getInt("nToolFlag"+String.valueOf(i), -1);
        
        // A -1 in slot 0 marks a first launch; only that slot is set to 0, while slots 1 to 5 stay
        // at -1.
        if(myView.nToolFlag[0] == -1)		//第一次启动游戏初始化
        	myView.nToolFlag[0] = 0;
    }

    public void SavePara()
    {
        SharedPreferences settings = this.getSharedPreferences("com.fenvonix.HitPP", MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("g_nBestSco", myView.g_nBestSco);
        
        for(int i = 0; i < 6; i++)
        	editor.putInt("nToolFlag"+String.valueOf(i), myView.nToolFlag[i]);
        
        // commit writes synchronously on the calling thread and returns whether the write
        // succeeded.
        editor.commit();
    }
}

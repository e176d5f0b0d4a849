/*
 * Draws the three menu pages and turns taps into state changes. Stage 0 shows a title with a
 * three-frame animated sprite and an optional volume overlay. Stage 1 picks a gender, and stage 2
 * picks a character frame, edits a name and starts the game. Hit rectangles are written in 480x320
 * design coordinates and scaled in place once, on the first size change, when every bitmap is also
 * pre-rendered at screen size. A Handler loop ticks every 250 ms to advance the sprite and,
 * through TimerProc, to launch HitPPGame once nStart is 1. The public fields are shared with
 * HitPP, which loads and saves them and steps nStage back on Back.
 */
package com.fenvonix.HitPP;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class MainView extends View
{
    /**
     * All of these are built by LoadPic on the first onSizeChanged and are never rebuilt.
     */
    private Bitmap bitBack,bitM2,bitM3,bitPT,bitVol,bitBar,bitMSel,bitGSel;
    private int m_nScreenWidth,m_nScreenHeight;
    
    private Rect rstDst = new Rect();
    private Rect rstSrc = new Rect();
    /**
     * These rectangles use 480x320 coordinates until LoadPic rescales them in place, which happens
     * only once, because a second pass would scale them again.
     */
    private Rect rstStart = new Rect(25, 155, 150, 205);
    private Rect rstSet = new Rect(25, 235, 150, 285);
    private Rect rstOK = new Rect(194, 195, 284, 228);
    private Rect rstSub = new Rect(132, 137, 187, 184);
    private Rect rstAdd = new Rect(293, 137, 348, 184);
    /**
     * Only left, top and bottom are scaled; right is rewritten on every draw from the current
     * volume.
     */
    private Rect rstBar = new Rect(190, 155, 290, 165);
    private Rect rstS1 = new Rect(40, 76, 200, 306);
    private Rect rstS2 = new Rect(280, 76, 440, 306);
    private Rect rstGameStart = new Rect(326, 176, 456, 231);
    private Rect rstGameRe = new Rect(326, 257, 456, 312);
    private Rect rstName = new Rect(319, 37, 449, 92);
    private Rect rstLast = new Rect(16, 250, 86, 320);
    private Rect rstNext = new Rect(210, 250, 280, 320);
    
    private int nTxtx,nTxty;		//显示文字坐标
    private int nPTx,nPTy,nPTW,nPTH;		//PT坐标，单动画大小
    private int nVolx,nVoly,nVolWidth,nVolHeight;
    private int nMSelx,nMSely,nMSelW,nMSelH;
    private int nGSelW,nGSelH;
    private Dialog myDlgName = null;
    
    private Paint txtPaint = new Paint();
    private RefreshHandler myTimer = new RefreshHandler();
    /**
     * Touch lock: 0 means idle, 1 means start requested, 2 means the game activity has been
     * launched. Any nonzero value blocks taps and dims the screen until ActRet resets it.
     */
    private int nStart;
    /**
     * Each timer tick advances it, wrapping back to 0 after 2.
     */
    private int nPTOrder;	//PT动画次序,0~2
    
    /**
     * The +/- buttons clamp it to 0..10, and the bar shows nVolWidth*g_nVol/10 pixels.
     */
    public int g_nVol;
    public String DRName = new String();
    public boolean bSet;
    public HitPP myAct;
    public boolean bGirl;
    /**
     * Menu page 0..2; taps move it forward and HitPP moves it back on Back.
     */
    public int nStage;
    /**
     * Frame index into the selection strip: 0..4 when bGirl is true, otherwise 0..2.
     */
    public int g_nSelIndex;
    private boolean bLoad;
    
    public MainView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            bLoad = true;
            bSet = false;
            nStage = 0;
            g_nSelIndex = 0;
            nStart = 0;
        }

    public void ActRet()
    {
        // Called from HitPP.onActivityResult; postInvalidate also removes the dimming drawn while
        // nStart was nonzero.
        nStart = 0;
        this.postInvalidate();
    }
    
    /**
     * Invoked by RefreshHandler for every delivered message; nFlag is the message's what value.
     */
    private void TimerProc(int nFlag)
    {
        if(nStart == 1)
        {
            // Saving first means the next launch of the menu restores the choices made here.
            myAct.SavePara();
            
            Intent my = new Intent();
            
            my.putExtra("bGirl", bGirl);
            my.putExtra("g_nSelIndex", g_nSelIndex);
            my.putExtra("g_nVol", g_nVol);
            my.putExtra("DRName", DRName);
            
            my.setClass(this.getContext(),HitPPGame.class);
            // Request code 0 is the value HitPP.onActivityResult checks before calling ActRet.
            myAct.startActivityForResult(my, 0);

          	// Moving to 2 right away keeps later ticks from launching the game a second time while
          	// the lock stays on.
          	nStart = 2;
        }
        
        // Only message 100 reschedules itself, so this branch is what keeps the animation loop
        // running.
        if(nFlag == 100)
    	{
        	nPTOrder++;
        	if(nPTOrder > 2)
        		nPTOrder = 0;
        		
            this.postInvalidate();
        	myTimer.sleep(250,100);
    	}
    }
    
    @Override
    public void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            if(nStage == 0)
            {
                canvas.drawBitmap(bitBack,0,0,null);
                
                // The sprite strip holds three frames side by side; for example, with nPTOrder 1
                // and nPTW 70, the source spans x 70..140.
                rstSrc.left = nPTOrder*nPTW;
                rstSrc.right = rstSrc.left + nPTW;
                rstSrc.top = 0;
                rstSrc.bottom = nPTH;
                rstDst.left = nPTx;
                rstDst.right = rstDst.left + nPTW;
                rstDst.top = nPTy;
                rstDst.bottom = rstDst.top + nPTH;
                canvas.drawBitmap(bitPT,rstSrc,rstDst,null);
                
                if(bSet)
                {
                    // Alpha 192 darkens the title behind the volume panel while leaving it
                    // visible.
                    canvas.drawARGB(192, 0, 0, 0);
                    canvas.drawBitmap(bitVol,nVolx,nVoly,null);
                    
                    Rect rstSrc = new Rect();
                    // nVolWidth holds the bar width here, since LoadPic's last assignment to it is
                    // the bar size. At 480 width the bar is 100 pixels, so volume 3 gives nW 30;
                    // source and destination are both cut to 30, so the bar is cropped rather than
                    // stretched.
                    int nW = nVolWidth*g_nVol/10;
                    
                    rstSrc.top = 0;
                    rstSrc.bottom = nVolHeight;
                    rstSrc.left = 0;
                    rstSrc.right = nW;
                    
                    rstBar.right = rstBar.left + nW;
                    canvas.drawBitmap(bitBar,rstSrc,rstBar,null);
                }
            }
            else if(nStage == 1)
            {
                canvas.drawBitmap(bitM2,0,0,null);
            }
            else if(nStage == 2)
            {
                canvas.drawBitmap(bitM3,0,0,null);
                
                if(bGirl)
                {
                    
                    // The bGirl strip holds five frames of width nMSelW. Subtracting half the
                    // width centres the chosen frame on nMSelx.
                    rstSrc.left = g_nSelIndex*nMSelW;
                    rstSrc.right = rstSrc.left + nMSelW;
                    rstSrc.top = 0;
                    rstSrc.bottom = nMSelH;
                    rstDst.left = nMSelx-nMSelW/2;
                    rstDst.right = rstDst.left + nMSelW;
                    rstDst.top = nMSely;
                    rstDst.bottom = rstDst.top + nMSelH;
                    canvas.drawBitmap(bitMSel,rstSrc,rstDst,null);
                }
                else
                {
                    // The other strip holds three frames of width nGSelW and is centred the same
                    // way.
                    rstSrc.left = g_nSelIndex*nGSelW;
                    rstSrc.right = rstSrc.left + nGSelW;
                    rstSrc.top = 0;
                    rstSrc.bottom = nGSelH;
                    rstDst.left = nMSelx-nGSelW/2;
                    rstDst.right = rstDst.left + nGSelW;
                    rstDst.top = nMSely;
                    rstDst.bottom = rstDst.top + nGSelH;
                    canvas.drawBitmap(bitGSel,rstSrc,rstDst,null);
                }
                
                canvas.drawText(DRName, nTxtx, nTxty, txtPaint);
            }
            
            // Dims the whole page while a start is pending or the game is running.
            if(nStart != 0)
                canvas.drawARGB(192, 0, 0, 0);
        }

    @Override
    public boolean onTouchEvent(MotionEvent event)
        {
            // Only ACTION_DOWN acts; every other action skips to the final return true.
            int nCode = event.getAction();

            if(nCode == MotionEvent.ACTION_DOWN)
            {
                if(nStart != 0)					//按键响应锁
                    return true;

                int xx = (int)event.getX();
                int yy = (int)event.getY();
                
                if(nStage == 0)
                {
                	// While the overlay is open, only OK, minus and plus respond, so taps on Start
                	// or Set beneath it are ignored.
                	if(bSet)
                	{
                    	if(rstOK.contains(xx, yy))
                    	{
                    		// The new volume is persisted only here; changes made with minus and
                    		// plus alone stay in memory.
                    		myAct.SavePara();
                    		bSet=false;
                    		invalidate();
                    	}
                    	else if(rstSub.contains(xx, yy))
                    	{
                    		g_nVol--;
                    		if(g_nVol < 0)
                    			g_nVol = 0;
                    		invalidate();
                    	}
                    	else if(rstAdd.contains(xx, yy))
                    	{
                    		g_nVol++;
                    		if(g_nVol > 10)
                    			g_nVol = 10;
                    		invalidate();
                    	}
                	}
                	else if(rstSet.contains(xx, yy))		//设置
                	{
                		bSet=true;
                		invalidate();
                	}
                	else if(rstStart.contains(xx, yy))		//开始游戏
                	{
                		nStage = 1;
                		invalidate();
                	}
                }
                else if(nStage == 1)			//选择性别页
                {
                    if(rstS1.contains(xx, yy))		//我是男的
                    {
                        bGirl = false;
                        if(g_nSelIndex > 2)		//只有三个可选
                            g_nSelIndex = 0;
                        nStage = 2;
                        invalidate();
                    }
                    else if(rstS2.contains(xx, yy))
                    {
                        // The index is left as it is, since any value from the three-frame strip
                        // is also valid in the five-frame one.
                        bGirl = true;
                        nStage = 2;
                        invalidate();
                    }
                }
                else if(nStage == 2)
                {
                    if(rstLast.contains(xx, yy))
                    {
                        // Wraps around: with bGirl, 0 goes to 4, otherwise 0 goes to 2; Next wraps
                        // the other way back to 0.
                        g_nSelIndex--;
                        if(bGirl)
                        {
                            if(g_nSelIndex < 0)
                                g_nSelIndex = 4;
                        }
                        else
                            {
                                if(g_nSelIndex < 0)
                                    g_nSelIndex = 2;
                            }
                        invalidate();
                    }
                    else if(rstNext.contains(xx, yy))
                    {
                        g_nSelIndex++;
                        if(bGirl)
                         {
                             if(g_nSelIndex > 4)
                                 g_nSelIndex = 0;
                         }
                         else
                             {
                                 if(g_nSelIndex > 2)
                                     g_nSelIndex = 0;
                             }
                        invalidate();
                    }
                    else if(rstGameStart.contains(xx, yy))
                    {
                    	// Only sets the lock; the launch itself happens in TimerProc on the next
                    	// tick, up to 250 ms later.
                    	nStart = 1;
                    	invalidate();
                    }
                    else if(rstGameRe.contains(xx, yy))
                    {
                    	// Going back to the title keeps bGirl, the index and the name.
                    	nStage = 0;
                    	invalidate();
                    }
                    else if(rstName.contains(xx, yy))
                    {
        				if(myDlgName != null)
        				{
        					myDlgName = null;
                		}
              			 Context mContext = this.getContext();      			 
              			 myDlgName = new Dialog(mContext);
              			 // The dialog uses the mydlg layout and is pre-filled with the current
              			 // name.
              			 myDlgName.setContentView(R.layout.mydlg);
              			 myDlgName.setTitle("请输入你讨厌的人姓名");
                    		 		
              			 EditText edTemp = myDlgName.findViewById(R.id.edname);
              			 edTemp.setText(DRName);
                    		 
              			 Button btnTemp = myDlgName.findViewById(R.id.btnok);
              			 btnTemp.setOnClickListener(new OnClickListener()
              			 {
              			 	@Override
              			 	public void onClick(View arg0)
              			 	{
              			 		EditText edTemp = myDlgName.findViewById(R.id.edname);
              			 		// DRName changes only through this button and is not persisted
              			 		// until SavePara runs.
              			 		DRName = edTemp.getText().toString();
              			 		myDlgName.dismiss();
              			 		postInvalidate();
              			 	}
                   		 });
              			myDlgName.show();
                    }
                }
            }
            // 我们在onTouchEvent()方法中, 如果返回值为true, 系统会继续监听down, move, up事件,
          // 如果为false, 系统将不再监听暂时的move, up事件, 当然down事件会被监听
            return true;
        }

    @Override    
    public void onSizeChanged(int w, int h, int oldw, int oldh) 
    { 
         super.onSizeChanged(w, h, oldw, oldh);
         
         // The bLoad gate means later size changes neither rescale the rectangles nor rebuild the
         // bitmaps.
         if(bLoad)
         {
             m_nScreenWidth = w;
             m_nScreenHeight = h;
            
             LoadPic();
              
         	 // Starts the animation loop, with the first tick after 500 ms.
         	 myTimer.sleep(500,100);
             
             bLoad = false;
         }
    }
    
    private void LoadPic()
    {
    	Resources r = this.getContext().getResources();
   	 	Drawable dra;
   		
        // Positions and sizes scale from the 480x320 design; on an 800x480 screen, text size is
        // 480*24/320 = 36 and nTxtx is 800*330/480 = 550.
        txtPaint.setTextSize(m_nScreenHeight*24/320);
        txtPaint.setARGB(255, 255, 255, 255);
        txtPaint.setAntiAlias(true);
        
        nTxtx = m_nScreenWidth*330/480;
        nTxty = m_nScreenHeight*73/320;
        
        nPTx = m_nScreenWidth*130/480;
        nPTy = m_nScreenHeight*8/320;

        nVolx = m_nScreenWidth*120/480;
        nVoly = m_nScreenHeight*80/320;

        nMSelx = m_nScreenWidth*135/480;
        nMSely  = m_nScreenHeight*24/320;
        
    	// Multiplying before dividing keeps integer precision; rstStart.left 25 on an 800-pixel
    	// width becomes 20000/480 = 41.
    	rstStart.left = rstStart.left*m_nScreenWidth/480;
    	rstStart.right = rstStart.right*m_nScreenWidth/480;
    	rstStart.top = rstStart.top*m_nScreenHeight/320;
    	rstStart.bottom = rstStart.bottom*m_nScreenHeight/320;

        rstSet.left = rstSet.left*m_nScreenWidth/480;
        rstSet.right = rstSet.right*m_nScreenWidth/480;
        rstSet.top = rstSet.top*m_nScreenHeight/320;
        rstSet.bottom = rstSet.bottom*m_nScreenHeight/320;

        rstOK.left = rstOK.left*m_nScreenWidth/480;
	    rstOK.right = rstOK.right*m_nScreenWidth/480;
	    rstOK.top = rstOK.top*m_nScreenHeight/320;
	    rstOK.bottom = rstOK.bottom*m_nScreenHeight/320;

	    rstSub.left = rstSub.left*m_nScreenWidth/480;
	    rstSub.right = rstSub.right*m_nScreenWidth/480;
	    rstSub.top = rstSub.top*m_nScreenHeight/320;
	    rstSub.bottom = rstSub.bottom*m_nScreenHeight/320;

	    rstAdd.left = rstAdd.left*m_nScreenWidth/480;
	    rstAdd.right = rstAdd.right*m_nScreenWidth/480;
	    rstAdd.top = rstAdd.top*m_nScreenHeight/320;
	    rstAdd.bottom = rstAdd.bottom*m_nScreenHeight/320;

        rstBar.left = rstBar.left*m_nScreenWidth/480;
        rstBar.top = rstBar.top*m_nScreenHeight/320;
        rstBar.bottom = rstBar.bottom*m_nScreenHeight/320;

        rstS1.left = rstS1.left*m_nScreenWidth/480;
        rstS1.right = rstS1.right*m_nScreenWidth/480;
        rstS1.top = rstS1.top*m_nScreenHeight/320;
        rstS1.bottom = rstS1.bottom*m_nScreenHeight/320;

        rstS2.left = rstS2.left*m_nScreenWidth/480;
        rstS2.right = rstS2.right*m_nScreenWidth/480;
        rstS2.top = rstS2.top*m_nScreenHeight/320;
        rstS2.bottom = rstS2.bottom*m_nScreenHeight/320;

        rstGameStart.left = rstGameStart.left*m_nScreenWidth/480;
        rstGameStart.right = rstGameStart.right*m_nScreenWidth/480;
        rstGameStart.top = rstGameStart.top*m_nScreenHeight/320;
        rstGameStart.bottom = rstGameStart.bottom*m_nScreenHeight/320;

        rstGameRe.left = rstGameRe.left*m_nScreenWidth/480;
        rstGameRe.right = rstGameRe.right*m_nScreenWidth/480;
        rstGameRe.top = rstGameRe.top*m_nScreenHeight/320;
        rstGameRe.bottom = rstGameRe.bottom*m_nScreenHeight/320;
        
        rstName.left = rstName.left*m_nScreenWidth/480;
        rstName.right = rstName.right*m_nScreenWidth/480;
        rstName.top = rstName.top*m_nScreenHeight/320;
        rstName.bottom = rstName.bottom*m_nScreenHeight/320;

        rstLast.left = rstLast.left*m_nScreenWidth/480;
        rstLast.right = rstLast.right*m_nScreenWidth/480;
        rstLast.top = rstLast.top*m_nScreenHeight/320;
        rstLast.bottom = rstLast.bottom*m_nScreenHeight/320;

        rstNext.left = rstNext.left*m_nScreenWidth/480;
        rstNext.right = rstNext.right*m_nScreenWidth/480;
        rstNext.top = rstNext.top*m_nScreenHeight/320;
        rstNext.bottom = rstNext.bottom*m_nScreenHeight/320;
        
    	// Full-screen backgrounds are opaque RGB_565, while sprites and overlays below use
    	// ARGB_4444 to keep transparency.
    	bitBack = Bitmap.createBitmap(m_nScreenWidth,m_nScreenHeight, Bitmap.Config.RGB_565);  
    	Canvas can = new Canvas(bitBack);
    	dra = r.getDrawable(R.drawable.main);
    	dra.setBounds(0, 0, m_nScreenWidth, m_nScreenHeight);
    	dra.draw(can);
    	
    	bitM2 = Bitmap.createBitmap(m_nScreenWidth,m_nScreenHeight, Bitmap.Config.RGB_565);  
    	Canvas canx1 = new Canvas(bitM2);
    	dra = r.getDrawable(R.drawable.m2);
    	dra.setBounds(0, 0, m_nScreenWidth, m_nScreenHeight);
    	dra.draw(canx1);

    	bitM3 = Bitmap.createBitmap(m_nScreenWidth,m_nScreenHeight, Bitmap.Config.RGB_565);  
    	Canvas canx2 = new Canvas(bitM3);
    	dra = r.getDrawable(R.drawable.m3);
    	dra.setBounds(0, 0, m_nScreenWidth, m_nScreenHeight);
    	dra.draw(canx2);
        
    	nPTW = m_nScreenWidth*70/480;
    	nPTH = m_nScreenHeight*44/320;
    	// Three frames wide, matching nPTOrder's range of 0..2.
    	bitPT = Bitmap.createBitmap(nPTW*3,nPTH, Bitmap.Config.ARGB_4444);  
    	Canvas can1 = new Canvas(bitPT);
    	dra = r.getDrawable(R.drawable.pt);
    	dra.setBounds(0, 0, nPTW*3,nPTH);
    	dra.draw(can1);
    	nPTOrder = 0;
    	
    	// These fields first size the volume panel and are then overwritten with the bar size,
    	// which is the value onDraw reads.
    	nVolWidth = m_nScreenWidth*240/480;
        nVolHeight = m_nScreenHeight*160/320;
    	bitVol = Bitmap.createBitmap(nVolWidth,nVolHeight, Bitmap.Config.ARGB_4444);  
    	Canvas can12 = new Canvas(bitVol);
    	dra = r.getDrawable(R.drawable.end);
    	dra.setBounds(0, 0, nVolWidth,nVolHeight);
    	dra.draw(can12);
    	
        nVolWidth = m_nScreenWidth*100/480;
        nVolHeight = m_nScreenHeight*10/320;
        bitBar = Bitmap.createBitmap(nVolWidth,nVolHeight, Bitmap.Config.ARGB_4444);  
        Canvas can2 = new Canvas(bitBar);
        dra = r.getDrawable(R.drawable.hp1);
        dra.setBounds(0, 0, nVolWidth,nVolHeight);
        dra.draw(can2);
        
    	nMSelW = m_nScreenWidth*146/480;
    	nMSelH = m_nScreenHeight*220/320;
    	// Five frames, matching the 0..4 index range used when bGirl is true.
    	bitMSel = Bitmap.createBitmap(nMSelW*5,nMSelH, Bitmap.Config.ARGB_4444);  
    	Canvas can22 = new Canvas(bitMSel);
    	dra = r.getDrawable(R.drawable.msel);
    	dra.setBounds(0, 0, nMSelW*5,nMSelH);
    	dra.draw(can22);
    	
    	nGSelW = m_nScreenWidth*91/480;
    	nGSelH = m_nScreenHeight*220/320;
    	// Three frames, matching the 0..2 index range used when bGirl is false.
    	bitGSel = Bitmap.createBitmap(nGSelW*3,nGSelH, Bitmap.Config.ARGB_4444);  
    	Canvas can23 = new Canvas(bitGSel);
    	dra = r.getDrawable(R.drawable.gsel);
    	dra.setBounds(0, 0, nGSelW*3,nGSelH);
    	dra.draw(can23);
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Removing the pending message 100 breaks the self-rescheduling loop in TimerProc.
        myTimer.removeMessages(100);		//停止PT动画
    }
    
    /**
     * Created by the no-argument Handler constructor while the view is built, so messages run on
     * that thread's looper.
     */
    class RefreshHandler extends Handler 				// 刷新处理
    {

        @Override
        public void handleMessage(Message msg)	// 刷新界面
            {
            	TimerProc(msg.what);
            }

		public void sleep(int delayMillis,int nWhat)	// 多少毫秒后刷新
		{    
			this.removeMessages(0);
			// Queues a message whose what is nWhat; handleMessage passes it to TimerProc after
			// delayMillis.
			sendMessageDelayed(obtainMessage(nWhat), delayMillis);
		}
    }
}

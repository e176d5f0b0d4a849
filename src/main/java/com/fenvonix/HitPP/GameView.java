/*
 * Runs a single-screen swipe game on a SurfaceView: a background thread redraws the scene in a
 * loop, while touch events and a Handler created with the view update the same game fields. The
 * first size report does the one-time setup. It scales layout rectangles from a 480x320 design to
 * the real screen, builds the bitmaps, starts the music, and then NewGame begins stage 0. A
 * release turns the last move sample into a per-tick step and a speed, then starts 33 ms ticks in
 * which TimerProc moves the hand and scores when it crosses the target area. nNextFlag switches
 * between play (0), the stage-result fade (1, 2) and the game-end fade (100, 101), and
 * onTouchEvent routes taps according to it.
 */
package com.fenvonix.HitPP;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The owner must set myAct, g_nVol, bGirl, g_nSelIndex and DRName before the first onSizeChanged,
 * because LoadMusic and LoadPic read them then and scoring calls myAct.SavePara.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable{

	/**
	 * Times of the previous and latest touch samples; -1 in lHandOldTime means no move has been
	 * sampled since the press.
	 */
	private long lHandOldTime,lHandTime;
	/**
	 * nDisx and nDisy are the hand's step per tick. nDisTime first holds the milliseconds between
	 * the last two samples, then the swipe speed in pixels per second along the dominant axis.
	 */
	private int nDisy,nDisx,nDisTime,nMaxSco,nHandOldx,nHandOldy,nHandTempx,nHandTempy;
	/**
	 * Selected tool, 0 to 5; it picks the hand frame in the bitHand strip and the bitZhang image.
	 */
	private int nHandSel;
	public int nStage,g_nVol,g_nSelIndex,g_nBestSco;
	public boolean bGirl,bGamePause;
	private int nBoyW,nBoyH,nHandW,nHandH,nZhangW,nZhangH,nJiangStd,nMyT1x,nMyT1y;
	private int nMyT2x,nMyT2y,nMyT3x,nMyT3y,nPenx,nPeny,nHandStep,nStageSco,nJiangCnt,nJiangx,nJiangy;
	/**
	 * nNextCnt is the alpha used while an overlay fades in. nPGTimer counts the steps of the
	 * figure's shake, and nRedCnt accumulates the mark's alpha within a stage.
	 */
	private int nPGTimer,nPGdis,nPGdisStd,nRedCnt,nNextx,nNexty,nGameStep,nNextFlag,nNextCnt;
	/**
	 * 0 makes the next TimerProc tick return without rescheduling, which ends a flight; a release
	 * sets it to 1.
	 */
	private int nTimerFlag;
	private boolean bToolSel;
	private int nZRx,nZhangCnt,nTipx,nTipy,nStageStd,nTotalSco;
	public String DRName=new String();
	/**
	 * Only element 0 is read: true when the projected throw path hits rstPG, and cleared once that
	 * swipe scores.
	 */
	private boolean[] bArySnd=new boolean[10];
	/**
	 * Per tool: -1 locked, 0 unlocked, 1 awarded.
	 */
	public int[] nToolFlag=new int[6];	
	private boolean bPGTimerEn,bDown,bJiang;
	private int m_nScreenWidth, m_nScreenHeight,nGameEndx,nGameEndy;
	private int nHandx,nHandy;

	private long lastTime;
	private Bitmap bitBack,bitPen,bitHand,bitHitPG,bitZR,bitLock,bitJiang,bitNext,bitGameEnd;
	private Bitmap[] bitZhang=new Bitmap[6];
	private Rect rstSrc=new Rect();
	private Rect rstDst=new Rect();
	private Paint txtPaint=new Paint();
	/**
	 * These rectangles are in 480x320 design coordinates and LoadPic scales them in place, so that
	 * scaling must run only once.
	 */
	private Rect rstPG=new Rect(93,154,183,234);
	private Rect rstZR=new Rect(447,0,479,140);
	private Rect rstZR2=new Rect(281,0,313,140);
	private int nFps;
	private Rect[] rstTool=new Rect[6];								
	private Rect rstNext1=new Rect(182,174,302,224);
	private Rect rstNext2=new Rect(182,226,302,276);
	
	private Rect rstEnd1=new Rect(102,244,232,289);
	private Rect rstEnd2=new Rect(250,244,380,289);
	private Rect rstWi=new Rect(250,190,380,235);
	
	private String strTip=new String();
	private Thread DraThread = null;
	/**
	 * Volatile because the draw thread reads these flags while the UI thread sets them.
	 */
	private volatile boolean m_bRun = false,m_bLoading=true;
	private RefreshHandler myTimer=new RefreshHandler();
	private int nFrameCnt;
	private int sndG1,sndG2,sndG3,sndG12,sndG13,sndB1,sndB2,sndB3,sndHand;
	private MediaPlayer myPlayer;
	private SoundPool mySound;
	private float fVol,fMusicVol;
	public HitPPGame myAct;
	private AlertDialog ExitDlg;
   
	public GameView(Context context, AttributeSet attrs) {
      super(context,attrs);
      
	  // Tool slots in design coordinates, scaled later with the other rectangles.
	  rstTool[0]=new Rect(320,46,382,87);
	  rstTool[1]=new Rect(401,46,463,87);
	  rstTool[2]=new Rect(320,120,382,161);
	  rstTool[3]=new Rect(400,120,462,161);
	  rstTool[4]=new Rect(320,193,382,234);
	  rstTool[5]=new Rect(401,193,463,234);
	  // Every tool starts locked except tool 0.
	  for(int i=0;i<6;i++)nToolFlag[i]=-1;
	  nToolFlag[0]=0;
	  nFrameCnt=0;
      // Registering the callback lets surfaceCreated and surfaceDestroyed start and stop the draw
      // thread.
      SurfaceHolder holder = getHolder();
      holder.addCallback(this);
		
      setFocusable(true);
      
      // The positive button ends the game through myExit; the negative one closes the dialog and
      // restarts the music that ExitDlgShow paused.
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setMessage("你真的要退出吗?")
    	       .setCancelable(false)
    	       .setPositiveButton("退出", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                myExit();
    	           }
    	       })
    	       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	               if(!myPlayer.isPlaying())myPlayer.start();
    	           }
    	       });
      
      ExitDlg = builder.create();
	  
   }
   
   /**
    * Handles each delayed message of kind 1 while a thrown hand is in flight. While paused it only
    * reschedules every 40 ms, so the flight resumes from where it stopped.
    */
   private void TimerProc(int nFlag)
	{
		int xx;
		boolean bTemp=false;
	    if(nTimerFlag==0)return;
		if(bGamePause){myTimer.sleep(40,nFlag);return;}
		if(nFlag==1)
		{
			// Flight continues while either coordinate is still inside the screen, and it stops
			// without rescheduling once both are outside.
			if(nHandx>0&&nHandx<m_nScreenWidth)bTemp=true;
			if(nHandy>0&&nHandy<m_nScreenHeight)bTemp=true;
			if(bTemp)
			{
				nHandx+=nDisx;
				nHandy+=nDisy;
				// Scores only when the projected path hit the target, only during play, and only
				// once the hand is left of rstPG.right and below rstPG.top; clearing bArySnd[0]
				// below limits this to one score per swipe.
				if(bArySnd[0]&&nNextFlag==0&&nHandx<rstPG.right&&nHandy>rstPG.top)
				{
					// Stage points are the swipe speed divided by 80, capped per stage by nMaxSco.
					// For example, 3000/80 gives 37 points. A value above nJiangStd marks the
					// current tool as awarded (flag 1).
					xx=nDisTime/80;
					if(xx>nMaxSco)xx=nMaxSco;
					nStageSco+=xx;
					nTotalSco+=xx;
					if(xx>nJiangStd){nJiangCnt++;bJiang=true;nToolFlag[nHandSel]=1;}
					// The mark's alpha adds up over hits and is clamped at 255. With nRedCnt at -1
					// after a stage starts, a 3000 px/s hit gives -1+37=36, and DrawFace fades it
					// by 4 per frame.
					xx=nDisTime/80;xx+=nRedCnt;if(xx>255)xx=255;nRedCnt=xx;
					nZhangCnt=xx;
					// The stage target is 1000 plus 100 per step. Steps 0 to 4 unlock the next
					// tool and show the stage result, while step 5 shows the game end.
					if(nStageSco>nStageStd)
					{
						if(nGameStep<5)
						{
							if(nToolFlag[nGameStep+1]==-1)nToolFlag[nGameStep+1]=0;
							nNextFlag=1;
						}
						else
						{
							nNextFlag=100;
						}
						nNextCnt=0;
						if(g_nBestSco<nTotalSco)g_nBestSco=nTotalSco;
						myAct.SavePara();
					}
					strTip="得分:"+String.valueOf(nStageSco)+"/"+String.valueOf(nStageStd)+"       总分:"+String.valueOf(nTotalSco);
					// The speed band picks the clip: above 24000 px/s, above 12000, or slower,
					// from one of two sets chosen by bGirl.
					if(bGirl)
					{
						if(nDisTime>24000)mySndPlay(0);
						else
						if(nDisTime>12000)mySndPlay(1);
						else
						mySndPlay(2);
					}else
					{
						if(nDisTime>24000)mySndPlay(3);
						else
						if(nDisTime>12000)mySndPlay(4);
						else
						mySndPlay(5);					
					}
					// Starts the figure's shake unless one is already running; RunCall advances
					// it.
					if(!bPGTimerEn){nPGTimer=0;bPGTimerEn=true;}
					bArySnd[0]=false;
				}
				// Schedules the next tick in 33 ms, replacing any pending one.
				myTimer.sleep(33,1);
			}
		}
	}

   private void myExit()
   {
	   myPlayer.stop();
	   myAct.finish();
   }
   
   /**
    * While paused, TimerProc only idles, the frame is dimmed, and the next press in onTouchEvent
    * resumes play and music.
    */
   public void GamePause()
   {
	   if(myPlayer.isPlaying())myPlayer.pause();
	   bGamePause=true;
   }
   
   public void myDes()
   {
	  // Bitmaps, the player and the sounds must not be used after this. The draw thread is
	  // already stopped, and no flight tick is left to run.
	  myTimer.removeMessages(1);
	  bitBack.recycle();
	  bitPen.recycle();
	  bitHand.recycle();
	  bitHitPG.recycle();
	  bitZR.recycle();
	  bitLock.recycle();
	  bitJiang.recycle();
	  bitNext.recycle();
	  bitGameEnd.recycle();
	  for(int i=0;i<6;i++)bitZhang[i].recycle();
	  bitBack=null;
	  bitPen=null;
	  bitHand=null;
	  bitHitPG=null;
	  bitZR=null;
	  bitLock=null;
	  bitJiang=null;
	  bitNext=null;
	  bitGameEnd=null;
	  for(int i=0;i<6;i++)bitZhang[i]=null;
	  myPlayer.release();
	  mySound.release();
   }
   
   public void ExitDlgShow()
   {
	   // The dialog's cancel button restarts the music paused here.
	   ExitDlg.show();
       if(myPlayer.isPlaying())myPlayer.pause();
   }
   
   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
   {
   }

   @Override
   public void surfaceCreated(SurfaceHolder holder) 
   {
	  // A new draw thread is made for each surface. m_bRun is set before start so its loop runs.
	  DraThread = null;
	  DraThread = new Thread(this);
	  m_bRun = true;
	  DraThread.start();
   }

   @Override
   public void surfaceDestroyed(SurfaceHolder holder) 
   {
	   // The draw loop exits after finishing its current frame, which is waited for here.
	   m_bRun = false;
	   try{DraThread.join();}catch(InterruptedException e){}
   }

	@Override
   public void run() 
   {
		SurfaceHolder	myFace = getHolder();
		Canvas c=null;
		
		while(m_bRun)
		{
			try
			{
			    // lockCanvas can return null, for example while the surface is going away. No
			    // frame is drawn then, and finally posts only a non-null canvas.
			    c = myFace.lockCanvas(null);
				// Drawing happens under the holder's lock, and nothing is drawn until setup has
				// cleared m_bLoading.
				synchronized (myFace)
				{
					if(!m_bLoading&&c!=null)
					{
					    DrawFace(c);
					    nFrameCnt++;
					    // Frame rate is measured over each batch of 181 frames. For example, 181
					    // frames in 3000 ms gives 60.
					    if(nFrameCnt>180)
					    {
					    	long lNow=System.currentTimeMillis();
					    	nFps=(int)(nFrameCnt*1000/(lNow-lastTime));
					    	nFrameCnt=0;
					    	lastTime=lNow;
					    }
					}
				}
			} finally
			{
				if (c != null)
				{   
				    myFace.unlockCanvasAndPost(c);
				}
			}
			// The shake advances once per loop pass, so its speed follows the loop rate.
			RunCall();
		}	   
		
   }
   
   /**
    * Advances the figure shake by one step. Starting from nPGTimer 0, the offset runs -1, -2, -1,
    * 0, +1, +2, +1, 0 in units of nPGdis, then snaps to 0 and stops on the ninth step.
    */
   private void RunCall()
   {
		if(bPGTimerEn)
		{
			if(nPGTimer>7)
			{
				nPenx=0;
				bPGTimerEn=false;
			}else
			if(nPGTimer>5)nPenx-=nPGdis;else
			if(nPGTimer>1)nPenx+=nPGdis;else
			nPenx-=nPGdis;
			nPGTimer++;
		}
	
   }
   
   /**
    * Drawing order sets layering: background, the shaken figure, the fading mark, the hand, the
    * tool panel, the tip text, any result overlay, and last the pause dim.
    */
   private void DrawFace(Canvas c)
   {
	    c.drawBitmap(bitBack,0,0,null);
	    rstSrc.left=0;rstSrc.right=rstSrc.left+nBoyW;
	    rstSrc.top=0;rstSrc.bottom=nBoyH;
	    rstDst.left=nPenx;rstDst.top=nPeny;
	    rstDst.right=rstDst.left+nBoyW;rstDst.bottom=rstDst.top+nBoyH;
	    c.drawBitmap(bitPen,rstSrc,rstDst,null);
	    // The mark fades 4 alpha per frame until it reaches 0 or below; the tool panel sets it to
	    // -1 to hide it at once.
	    if(nZhangCnt>0)
	    {
	    txtPaint.setAlpha(nZhangCnt);
	    c.drawBitmap(bitZhang[nHandSel], rstPG.left+nPenx, rstPG.top, txtPaint);
	    nZhangCnt-=4;
	    }
	    // bitHand is a strip of six frames, each nHandW wide, and nHandSel picks the frame.
	    rstSrc.left=nHandSel*nHandW;rstSrc.right=rstSrc.left+nHandW;
	    rstSrc.top=0;rstSrc.bottom=nHandH;
	    // The hand frame is centred on the touch or flight position.
	    rstDst.left=nHandx-nHandW/2;rstDst.right=rstDst.left+nHandW;
	    rstDst.top=nHandy-nHandH/2;rstDst.bottom=rstDst.top+nHandH;
	    c.drawBitmap(bitHand,rstSrc,rstDst,null);
	    if(bToolSel)
	    {
	      c.drawBitmap(bitZR,nZRx,0,null);
	      for(int i=0;i<6;i++)
	      {
	    	  // Locked tools show a lock and awarded ones show the award mark; unlocked tools show
	    	  // nothing extra.
	    	  if(nToolFlag[i]==-1)
	    	  {
	    		  c.drawBitmap(bitLock,rstTool[i].left,rstTool[i].top,null);
	    	  }
	    	  else
	    	  if(nToolFlag[i]==1)
	    	  {
	    		  c.drawBitmap(bitJiang,rstTool[i].left,rstTool[i].top,null);
	    	  }
	      }
	    }
	    txtPaint.setAlpha(255);
		c.drawText(strTip,nTipx,nTipy,txtPaint);
	    // The overlay fades in by 12 alpha per frame. From 0 it passes 255 after 22 frames (264),
	    // then stays fully drawn in state 2 and waits for a tap.
	    if(nNextFlag==1)
	    {
	      txtPaint.setAlpha(nNextCnt);
	      c.drawBitmap(bitNext,nNextx,nNexty,txtPaint);
	      if(bJiang)c.drawBitmap(bitJiang,nJiangx,nJiangy,txtPaint);
	      nNextCnt+=12;
	      if(nNextCnt>255)nNextFlag=2;
	    }else
	    if(nNextFlag==2)
	    {
	      c.drawBitmap(bitNext,nNextx,nNexty,null);
	      if(bJiang)c.drawBitmap(bitJiang,nJiangx,nJiangy,null);
	    }else
	    if(nNextFlag==100)
	    {
	      txtPaint.setAlpha(nNextCnt);
	      c.drawBitmap(bitGameEnd,nGameEndx,nGameEndy,txtPaint);
	      nNextCnt+=12;
	      if(nNextCnt>255)nNextFlag=101;
	    }else
	    if(nNextFlag==101)
	    {
	      c.drawBitmap(bitGameEnd,nGameEndx,nGameEndy,null);
	      txtPaint.setAlpha(255);
	      // Awards earned out of the six tools, the total score and the best score are written
	      // onto the end screen.
	      String str=String.valueOf(nJiangCnt)+"/6";
	      c.drawText(str,nMyT1x,nMyT1y,txtPaint);
	      str=String.valueOf(nTotalSco);
	      c.drawText(str,nMyT2x,nMyT2y,txtPaint);
	      str=String.valueOf(g_nBestSco);
	      c.drawText(str,nMyT3x,nMyT3y,txtPaint);
	    }
	    if(bGamePause)c.drawARGB(192,0,0,0);
   }
   
   @Override   
   public void onSizeChanged(int w, int h, int oldw, int oldh)
   {
	    super.onSizeChanged( w, h, oldw, oldh);
	 
	    // Setup runs only on the first size report, so later size changes do not rescale the
	    // in-place rectangles again. m_bLoading is cleared last so the draw thread never sees
	    // missing bitmaps.
	    if(m_bLoading)
	    {
	      m_nScreenWidth=w;m_nScreenHeight=h;
	      LoadPic();
	      LoadMusic();
	      NewGame();
	      m_bLoading=false;
	    }
   }

   
   @Override   
   public boolean onTouchEvent(MotionEvent event)
   {
	    int xx,yy,nCode=event.getAction();
	    
	    // While paused, every event is consumed, and only a press resumes.
	    if(bGamePause)
	    {
	      if(nCode==MotionEvent.ACTION_DOWN)
	      {
	         bGamePause=false;
	         if(!myPlayer.isPlaying())
	         myPlayer.start();
	      }
	      return true;
	    }

	   // With the tool panel open, a press outside rstZR2 picks an unlocked tool under it and
	   // returns the hand to its start. A press inside rstZR2 only closes the panel, and a press
	   // elsewhere leaves it open.
	   if(bToolSel)
	   {
		    if(nCode==MotionEvent.ACTION_DOWN)
		    {	 
			   xx=(int)event.getX();
		       yy=(int)event.getY();
		       if(!rstZR2.contains(xx,yy))
		       {
				  for(int i=0;i<6;i++)
				  {
					if(nToolFlag[i]==-1)continue;
					if(rstTool[i].contains(xx,yy))
					{
						nHandSel=i;nZhangCnt=-1;
						nHandx=m_nScreenWidth*2/3;nHandy=m_nScreenHeight*2/3;
						bToolSel=false;
						break;
					}
				  }
		       }
		       else
		       {
		    	  bToolSel=false;
		       }
		    }
		    return true;
	   }
	    
	   // Taps are ignored while an overlay is still fading in.
	   if(nNextFlag==1||nNextFlag==100)
	   {
	   }else
	   if(nNextFlag==2)
	   {
		    if(nCode==MotionEvent.ACTION_DOWN)
		    {
		      xx=(int)event.getX();
		      yy=(int)event.getY();
		      if(rstNext1.contains(xx,yy))
		      {
		    	// Replays the same step; that stage's points are taken back off the total first.
		    	nTotalSco-=nStageSco;
				nNextFlag=0;
				NextGame();
		      }else
		      if(rstNext2.contains(xx,yy))
		      {
				nNextFlag=0;
				// Moves on to the next step, held at 5 as the last one.
				nGameStep++;
				if(nGameStep>5)nGameStep=5;
				NextGame();
		      }        	   
		    }
	   }else
	   if(nNextFlag==101)
	   {
		    // In the end state every action is hit-tested, not only presses.
		    xx=(int)event.getX();
		    yy=(int)event.getY();	
		    
		   if(rstEnd1.contains(xx,yy))
		   {
			   NewGame();
		   }else
		   if(rstEnd2.contains(xx,yy))
		   {
			   // Locks all tools but the first and clears the best score before saving and
			   // restarting.
			   for(int i=0;i<6;i++)nToolFlag[i]=-1;nToolFlag[0]=0;
			   g_nBestSco=0;	    	  
			   myAct.SavePara();
			   NewGame();
		   }else
		   if(rstWi.contains(xx,yy))
		   {
			   
		   }
	   }else
	   {
		   if(nCode==MotionEvent.ACTION_DOWN)
		   {
		      xx=(int)event.getX();
		      yy=(int)event.getY();
		      // A press in rstZR opens the tool panel; any other press starts a swipe at the touch
		      // point.
		      if(rstZR.contains(xx,yy))bToolSel=true;else
		      {
		        nHandx=xx;nHandy=yy;
		        // No move sample yet, so a tap without a move throws nothing.
		        lHandOldTime=-1;
		        lHandTime=System.currentTimeMillis();
		        bDown=true;
		        // Stops any flight still running, because its next tick sees 0 and returns.
		        nTimerFlag=0;
		      }
		    }else
		    if(nCode==MotionEvent.ACTION_MOVE)
		    {
		      	if(bDown)
		      	{
		      	   xx=(int)event.getX();
		      	   yy=(int)event.getY();
			       // Only the last two samples are kept, so the throw follows the final move
			       // segment, not the whole swipe.
			       nHandOldx=nHandx;nHandOldy=nHandy;  
			       lHandOldTime=lHandTime;
				   nHandTempx=xx;
				   nHandTempy=yy;
				   nHandx=xx;nHandy=yy;
				   
			       lHandTime=System.currentTimeMillis();
		      	}
		    }else
		    if(nCode==MotionEvent.ACTION_UP)
		    {
		      // A release scores nothing unless at least one move was sampled after the press.
		      if(bDown&&lHandOldTime!=-1)
		      {
		    	  nDisTime=(int)(lHandTime-lHandOldTime);
		    	  xx=nHandTempx-nHandOldx;yy=nHandTempy-nHandOldy;
		    	  int nAbsx=Math.abs(xx),nAbsy=Math.abs(yy);
		    	  // Clamping to 1 keeps the divisions below from dividing by zero.
		    	  if(nAbsx<1)nAbsx=1;if(nAbsy<1)nAbsy=1;
		    	  if(nDisTime<1)nDisTime=1;
		    	  // The per-tick step is normalized so the dominant axis moves exactly nHandStep
		    	  // pixels and the other axis keeps the swipe's slope. For example, with a 480 wide
		    	  // screen (nHandStep=80), dx=30 and dy=-60 give nDisy=-80 and nDisx=80*30/60=40.
		    	  if(nAbsx<nAbsy)
		    	  {
		    		  if(yy>0)nDisy=nHandStep;else nDisy=0-nHandStep;
		    		  nDisx=nHandStep*nAbsx/nAbsy;
		    		  if(xx<0)nDisx=0-nDisx;    		    
		    		  // Speed along the dominant axis; for example, 60 px in 20 ms gives
		    		  // 60*1000/20 = 3000 px/s.
		    		  nDisTime=nAbsy*1000/nDisTime; 		    		    
		    	  }else
		    	  {
		    		  if(xx>0)nDisx=nHandStep;else nDisx=0-nHandStep;
		    		  nDisy=nHandStep*nAbsy/nAbsx;
		    		  if(yy<0)nDisy=0-nDisy;   
		    		  nDisTime=nAbsx*1000/nDisTime; 	
		    	  }
		    	  // Projects the throw from the release point in quarter steps (20 px for
		    	  // nHandStep 80) until it leaves the screen. A hit on rstPG arms scoring and
		    	  // plays the hit sound.
		    	  xx=nHandx;yy=nHandy;
		    	  do
		    	  {
		    		  if(rstPG.contains(xx,yy))
		    		  {
		    			  bArySnd[0]=true;
		    			  mySndPlay(6);
		    			  break;
		    		  }
		    		  else
		    		  {xx+=nDisx/4;yy+=nDisy/4;}
		    	  }while(xx>=0&&xx<=m_nScreenWidth&&yy>=0&&yy<=m_nScreenHeight);
		    	  // Shake size grows with speed. For example, on a 480 wide screen nPGdisStd is 5
		    	  // and 3000 px/s gives 5*3000/5000 = 3 px.
		    	  nPGdis=nPGdisStd*nDisTime/5000;
		    	  nTimerFlag=1;
				  myTimer.sleep(33,1);
		      }
		      bDown=false;
		    } 
	    }
	    return true;
   }

   
   /**
    * Resets the total and the award count, but tools already unlocked stay unlocked.
    */
   private void NewGame()
   {
	   nGameStep=0;nTotalSco=0;nHandSel=0;nJiangCnt=0;
	   NextGame();
   }
   
   private void NextGame()
   {
		// Thresholds grow with the step: step 0 needs 1000 with a per-hit cap of 1200, and step 5
		// needs 1500 with a cap of 2700.
		nStageStd=nGameStep*100+1000;
		nStageSco=0;
		// nJiangStd is computed from nHandSel before the next line overwrites it, so it uses the
		// tool chosen in the previous stage. Swapping these lines changes the award threshold.
		nJiangStd=nHandSel*100+600;
		nMaxSco=nGameStep*300+1200;
		
	    // Each stage starts with the tool that matches its step.
	    nHandSel=nGameStep;
	    nZhangCnt=0;
	    nHandx=m_nScreenWidth*2/3;nHandy=m_nScreenHeight*2/3;
	    nHandOldx=-1;nHandOldy=-1;lHandOldTime=-1;
	    nTimerFlag=0;
	    for(int i=0;i<10;i++)bArySnd[i]=false;
	    nPenx=0;nPeny=0;
	    // Mark alpha restarts just below zero, so nothing is drawn until the first hit.
	    nRedCnt=-1;
	    bToolSel=false;
	    bDown=false;
	    strTip="得分:"+String.valueOf(nStageSco)+"/"+String.valueOf(nStageStd)+"       总分:"+String.valueOf(nTotalSco);
	    bJiang=false;
	    nNextFlag=0;
	    bGamePause=false;
   }
	

   private void LoadMusic()
   {
	   Context cont;
	   cont=getContext();
	   // Volume setting is scaled by 1/30; for example, 15 gives 0.5 for both music and effects.
	   fMusicVol=(float)g_nVol/30;
	   fVol=(float)g_nVol/30;
	   myPlayer=null;
	   myPlayer=MediaPlayer.create(cont,R.raw.mp3back);
	   if(myPlayer!=null)
	   {
		   myPlayer.setLooping(true);
		   myPlayer.setVolume(fMusicVol,fMusicVol);
		   myPlayer.start();
	   }
	   // Up to six effect streams play at once, all loaded and played at priority 3.
	   mySound=new SoundPool(6,AudioManager.STREAM_MUSIC,0);
	   if(mySound!=null)
	   {
		    sndG1=mySound.load(cont,R.raw.wavg1,3);
		    sndG2=mySound.load(cont,R.raw.wavg2,3);
		    sndG3=mySound.load(cont,R.raw.gvol,3);
		    sndB2=mySound.load(cont,R.raw.wavb1,3);
		    sndB1=mySound.load(cont,R.raw.wavb2,3);
		    sndB3=mySound.load(cont,R.raw.wavb3,3);
		    sndG12=mySound.load(cont,R.raw.g12,3);
		    sndG13=mySound.load(cont,R.raw.g13,3);
		    sndHand=mySound.load(cont,R.raw.wavhand,3);
	   }
   }
   
   /**
    * Plays effect 0 to 6. Choices 1 and 2 pick one of three clips at random because
    * Math.random()*3 truncates to 0, 1 or 2, and choice 6 plays the hand sound at half the music
    * volume.
    */
   private void mySndPlay(int nFlag)
   {
	   if(nFlag==0)
	   {
		   mySound.play(sndG1,fVol,fVol,3,0,1f);
	   }else
	   if(nFlag==1)
	   {
		   int nTemp=(int)(Math.random()*3);
		   if(nTemp==0)mySound.play(sndG2,fVol,fVol,3,0,1f);else
		   if(nTemp==1)mySound.play(sndG12,fVol,fVol,3,0,1f);else
		   mySound.play(sndG13,fVol,fVol,3,0,1f);
	   }
	   else
	   if(nFlag==2)
	   {
		   int nTemp=(int)(Math.random()*3);
		   if(nTemp==0)mySound.play(sndG3,fVol,fVol,3,0,1f);else
		   if(nTemp==1)mySound.play(sndG12,fVol,fVol,3,0,1f);else
		   mySound.play(sndG13,fVol,fVol,3,0,1f);
	   }else
	   if(nFlag==3)
	   {
		   mySound.play(sndB1,fVol,fVol,3,0,1f);
	   }else
	   if(nFlag==4)
	   {
		   mySound.play(sndB2,fVol,fVol,3,0,1f);
	   }else
	   if(nFlag==5)
	   {
		   mySound.play(sndB3,fVol,fVol,3,0,1f);
	   }else
	   if(nFlag==6)
	   {
		   mySound.play(sndHand,fMusicVol/2,fMusicVol/2,3,0,1f);
	   }
   }
   
   private void LoadPic()
   {
	   Resources r;
	   Drawable dra;
	   Canvas c;
	   int nW,nH;
	   r=getContext().getResources();
	   // Text size is 16 at 320 px high and scales with the screen height.
	   txtPaint.setTextSize(m_nScreenHeight*16/320);
	   txtPaint.setAntiAlias(true);
	   txtPaint.setARGB(255, 255, 0, 255);
	   // For example, a 720 wide screen gives a flight step of 720*80/480 = 120 px per tick.
	   nHandStep=m_nScreenWidth*80/480;
	   nPGdisStd=m_nScreenWidth*5/480;
	   nMyT1x=m_nScreenWidth*328/480;nMyT1y=m_nScreenHeight*108/320;
	   nMyT2x=m_nScreenWidth*296/480;nMyT2y=m_nScreenHeight*137/320;
	   nMyT3x=m_nScreenWidth*312/480;nMyT3y=m_nScreenHeight*165/320;
	   nZRx=m_nScreenWidth*281/480;
	   nTipx=m_nScreenWidth*240/480;nTipy=m_nScreenHeight*306/320;
	   nJiangx=m_nScreenWidth*228/480;nJiangy=m_nScreenHeight*160/320; 
	   // Scaling in place: on a 960 wide screen, rstPG's 93 to 183 becomes 186 to 366.
	   rstPG.left=rstPG.left*m_nScreenWidth/480;
	   rstPG.right=rstPG.right*m_nScreenWidth/480;
	   rstPG.top=rstPG.top*m_nScreenHeight/320;
	   rstPG.bottom=rstPG.bottom*m_nScreenHeight/320;
	   rstZR.left=rstZR.left*m_nScreenWidth/480;
	   rstZR.right=rstZR.right*m_nScreenWidth/480;
	   rstZR.top=rstZR.top*m_nScreenHeight/320;
	   rstZR.bottom=rstZR.bottom*m_nScreenHeight/320;
	   rstZR2.left=rstZR2.left*m_nScreenWidth/480;
	   rstZR2.right=rstZR2.right*m_nScreenWidth/480;
	   rstZR2.top=rstZR2.top*m_nScreenHeight/320;
	   rstZR2.bottom=rstZR2.bottom*m_nScreenHeight/320;
	   rstNext1.left=rstNext1.left*m_nScreenWidth/480;
	   rstNext1.right=rstNext1.right*m_nScreenWidth/480;
	   rstNext1.top=rstNext1.top*m_nScreenHeight/320;
	   rstNext1.bottom=rstNext1.bottom*m_nScreenHeight/320;
	   rstNext2.left=rstNext2.left*m_nScreenWidth/480;
	   rstNext2.right=rstNext2.right*m_nScreenWidth/480;
	   rstNext2.top=rstNext2.top*m_nScreenHeight/320;
	   rstNext2.bottom=rstNext2.bottom*m_nScreenHeight/320;
	   rstEnd2.left=rstEnd2.left*m_nScreenWidth/480;
	   rstEnd2.right=rstEnd2.right*m_nScreenWidth/480;
	   rstEnd2.top=rstEnd2.top*m_nScreenHeight/320;
	   rstEnd2.bottom=rstEnd2.bottom*m_nScreenHeight/320;
	   rstEnd1.left=rstEnd1.left*m_nScreenWidth/480;
	   rstEnd1.right=rstEnd1.right*m_nScreenWidth/480;
	   rstEnd1.top=rstEnd1.top*m_nScreenHeight/320;
	   rstEnd1.bottom=rstEnd1.bottom*m_nScreenHeight/320;
	   rstWi.left=rstWi.left*m_nScreenWidth/480;
	   rstWi.right=rstWi.right*m_nScreenWidth/480;
	   rstWi.top=rstWi.top*m_nScreenHeight/320;
	   rstWi.bottom=rstWi.bottom*m_nScreenHeight/320;
	   for(int i=0;i<6;i++)
	   {
		   rstTool[i].left=rstTool[i].left*m_nScreenWidth/480;
		   rstTool[i].right=rstTool[i].right*m_nScreenWidth/480;
		   rstTool[i].top=rstTool[i].top*m_nScreenHeight/320;
		   rstTool[i].bottom=rstTool[i].bottom*m_nScreenHeight/320;
	   }
	   // The background is drawn once into an offscreen bitmap, with DRName baked in, so later
	   // changes to DRName do not show.
	   bitBack=Bitmap.createBitmap(m_nScreenWidth,m_nScreenHeight, Bitmap.Config.RGB_565);	   			
	   c=new Canvas(bitBack);
	   dra=r.getDrawable(R.drawable.m4);	   
	   dra.setBounds(0,0,m_nScreenWidth,m_nScreenHeight);
	   dra.draw(c);
	   c.drawText(DRName,m_nScreenWidth*260/480,m_nScreenHeight*62/320,txtPaint);
	   
	   // The figure fills the left half of the screen at full height.
	   nBoyW=m_nScreenWidth*240/480;nBoyH=m_nScreenHeight*320/320;
	   nH=nBoyH;nW=nBoyW;
	   if(!bGirl)
	   {
	      bitPen=Bitmap.createBitmap(nW,nH,Bitmap.Config.ARGB_4444);	   			
	      c=new Canvas(bitPen);
	      if(g_nSelIndex==0)dra=r.getDrawable(R.drawable.hg0);else
	      if(g_nSelIndex==1)dra=r.getDrawable(R.drawable.hg1);else
	      dra=r.getDrawable(R.drawable.hg2);
	      dra.setBounds(0,0,nW,nH);
	      dra.draw(c);
	   }else
	   {
	      bitPen=Bitmap.createBitmap(nW,nH,Bitmap.Config.ARGB_4444);
	      c=new Canvas(bitPen);
	      if(g_nSelIndex==0)dra=r.getDrawable(R.drawable.hm0);else
	      if(g_nSelIndex==1)dra=r.getDrawable(R.drawable.hm1);else
	      if(g_nSelIndex==2)dra=r.getDrawable(R.drawable.hm2);else
	      if(g_nSelIndex==3)dra=r.getDrawable(R.drawable.hm3);else
	      dra=r.getDrawable(R.drawable.hm4);
	      dra.setBounds(0,0,nW,nH);
	      dra.draw(c);		   
	   }		   
	   // The hand strip is six frames wide, matching the six tools.
	   nHandW=m_nScreenWidth*85/480;nHandH=m_nScreenHeight*100/320;
	   nW=nHandW*6;
	   nH=nHandH;
	   bitHand=Bitmap.createBitmap(nW,nH,Bitmap.Config.ARGB_4444);
	   c=new Canvas(bitHand);
	   dra=r.getDrawable(R.drawable.hand);
	   dra.setBounds(0,0,nW,nH);
	   dra.draw(c);
	   
	   nW=m_nScreenWidth*90/480;nH=m_nScreenHeight*80/320;
	   bitHitPG=Bitmap.createBitmap(nW,nH,Bitmap.Config.ARGB_4444);
	   c=new Canvas(bitHitPG);
	   dra=r.getDrawable(R.drawable.hitpg);
	   dra.setBounds(0,0,nW,nH);
	   dra.draw(c);
	   nW=m_nScreenWidth*199/480;nH=m_nScreenHeight*271/320;
	   bitZR=Bitmap.createBitmap(nW,nH,Bitmap.Config.ARGB_4444);
	   c=new Canvas(bitZR);
	   dra=r.getDrawable(R.drawable.zr);
	   dra.setBounds(0,0,nW,nH);
	   dra.draw(c);
	   nW=m_nScreenWidth*62/480;nH=m_nScreenHeight*41/320;	   
	   bitLock=Bitmap.createBitmap(nW,nH,Bitmap.Config.ARGB_4444);
	   c=new Canvas(bitLock);
	   dra=r.getDrawable(R.drawable.lock);
	   dra.setBounds(0,0,nW,nH);
	   dra.draw(c);
	   nW=m_nScreenWidth*24/480;nH=m_nScreenHeight*16/320;	   
	   bitJiang=Bitmap.createBitmap(nW,nH,Bitmap.Config.ARGB_4444);
	   c=new Canvas(bitJiang);
	   dra=r.getDrawable(R.drawable.jiang);
	   dra.setBounds(0,0,nW,nH);
	   dra.draw(c);
	   nZhangW=m_nScreenWidth*90/480;nZhangH=m_nScreenHeight*80/320;
	   nW=nZhangW;nH=nZhangH;
	   bitZhang[0]=Bitmap.createBitmap(nW,nH,Bitmap.Config.ARGB_4444);
	   c=new Canvas(bitZhang[0]);
	   dra=r.getDrawable(R.drawable.zhang);
	   dra.setBounds(0,0,nW,nH);
	   dra.draw(c);
	   
	   bitZhang[1]=Bitmap.createBitmap(nW,nH,Bitmap.Config.ARGB_4444);
	   c=new Canvas(bitZhang[1]);
	   dra=r.getDrawable(R.drawable.zhang2);
	   dra.setBounds(0,0,nW,nH);
	   dra.draw(c);
	   
	   bitZhang[2]=Bitmap.createBitmap(nW,nH,Bitmap.Config.ARGB_4444);
	   c=new Canvas(bitZhang[2]);
	   dra=r.getDrawable(R.drawable.zhang3);
	   dra.setBounds(0,0,nW,nH);
	   dra.draw(c);
	   
	   bitZhang[3]=Bitmap.createBitmap(nW,nH,Bitmap.Config.ARGB_4444);
	   c=new Canvas(bitZhang[3]);
	   dra=r.getDrawable(R.drawable.zhang4);
	   dra.setBounds(0,0,nW,nH);
	   dra.draw(c);
	   
	   bitZhang[4]=Bitmap.createBitmap(nW,nH,Bitmap.Config.ARGB_4444);
	   c=new Canvas(bitZhang[4]);
	   dra=r.getDrawable(R.drawable.zhang3);
	   dra.setBounds(0,0,nW,nH);
	   dra.draw(c);
	   
	   bitZhang[5]=Bitmap.createBitmap(nW,nH,Bitmap.Config.ARGB_4444);
	   c=new Canvas(bitZhang[5]);
	   dra=r.getDrawable(R.drawable.zhang6);
	   dra.setBounds(0,0,nW,nH);
	   dra.draw(c);
	   nW=m_nScreenWidth*267/480;nH=m_nScreenHeight*310/320;
	   bitNext=Bitmap.createBitmap(nW,nH,Bitmap.Config.ARGB_4444);
	   c=new Canvas(bitNext);
	   dra=r.getDrawable(R.drawable.sco);
		   dra.setBounds(0,0,nW,nH);
		   dra.draw(c);
	   // Centres the result image: subtraction binds before the shift, so 480 wide gives
	   // (480-267)>>1 = 106.
	   nNextx=m_nScreenWidth-nW>>1;nNexty=m_nScreenHeight-nH>>1;
	   nW=m_nScreenWidth*340/480;nH=m_nScreenHeight*280/320;
	   bitGameEnd=Bitmap.createBitmap(nW,nH,Bitmap.Config.ARGB_4444);
	   c=new Canvas(bitGameEnd);	   
	   dra=r.getDrawable(R.drawable.endgame);
	   dra.setBounds(0,0,nW,nH);
	   dra.draw(c);
	   nGameEndx=m_nScreenWidth*70/480;nGameEndy=m_nScreenHeight*20/320;
	   // Text drawn after setup is white; the magenta colour was used only for the name baked into
	   // the background.
	   txtPaint.setARGB(255, 255, 255, 255);
   }

   class RefreshHandler extends Handler 
   {
	   /**
	    * Every message goes to TimerProc with its what code; only code 1 moves the hand.
	    */
	   public void handleMessage(Message msg)
	   {
		   TimerProc(msg.what);
	   }
       // Replaces any pending tick of the same kind with a new delayed one
       public void sleep(int delayMillis,int nWhat)
       {
    	   this.removeMessages(nWhat);
    	   sendMessageDelayed(obtainMessage(nWhat),delayMillis);
       } 
   };
}

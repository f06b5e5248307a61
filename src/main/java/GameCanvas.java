/*
 * Runs the game's drawing loop on its own thread and routes each frame either to a pause screen, a
 * short logo intro, or the GameScreen. run() requests a repaint about every 70 ms until stop() is
 * called, then asks the MIDlet to destroy itself. paint() follows the intro states 0, 10, 1, 20
 * and then 2, and after that sets state to -100, so every later frame goes to GameScreen. The key
 * handlers record codes in fields that paint() hands on and then resets. The static paused flag is
 * set from hideNotify() or from the MIDlet.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
	public static final Font font = Font.getFont( 0, 0, 8 );	
	/**
	 * Pending key press, given to GameScreen for exactly one frame and then reset.
	 */
	private int keyCode;
	public int lastKey, lastKeyReleased;
	public int frameCount;
	private GameScreen screen;
	private boolean stopped; //flag for thread finish
	private int state = 0;
	private Image img;
	public static boolean paused;

	public GameCanvas()
	{
		screen = new GameScreen(this);
		// 0x0FFFFFFF is the reset value for all key fields; the reset checks in paint compare
		// against it.
		keyCode = 0x0FFFFFFF;
		lastKey = 0x0FFFFFFF;
		lastKeyReleased = 0x0FFFFFFF;
		frameCount = 0;
		stopped = false;
	}
	
	public final void stop()
	{
		stopped = true;
	}
	
	public final void run()
	{
		try{
		// Loop until stop() is called to end the game
		while( !stopped ) 
		{
			// repaint only queues a paint, so the loop yields until 70 ms have passed since just
			// before the request.
			long endTime = System.currentTimeMillis() + 70;
			repaint();            
			
			while (endTime > System.currentTimeMillis()) 
			{                
				try { 
					Thread.yield();
				} catch (Exception ex) { }
			}
		}
		}catch(Exception e){}

		// If here, the game loop has been exited, so clean up
		Gamelet.instance.notifyDestroyed();
	}

	//the canvas paint
	public final void paint( Graphics g )
	{
		// Clip to the screen
		g.setClip( 0, 0, 240, 320 );

		if( paused )
		{
			// Pause the game 
			g.setFont( font );
			g.setColor( 0x00000000 );
			// Fill the canvas with black
			g.fillRect( 0, 0, 240, 320 );
			g.setColor( 0x00FFFFFF );
			g.drawString("游戏暂停中",64,64,Graphics.BOTTOM|Graphics.HCENTER);
                        
                        
			GameCanvas.drawLabel(g,"继续",0x00FFFFFF);
			// While paused, only key code -6 resumes play and restarts sound; every paused frame
			// clears all key fields, so presses made during the pause never reach the game.
			if( this.keyCode == -6 )
			{
				SoundPlayer.resumeCurrent();
				paused = false;
			}
			//回复参数
			keyCode = 0x0FFFFFFF;
			lastKeyReleased = 0x0FFFFFFF;
			lastKey = 0x0FFFFFFF;
		}
		else
		{
			if(state < 0)
			{
				screen.changeState();
				// The press is handed over and cleared in the same frame, so GameScreen sees each
				// press once.
				screen.keyCode = this.keyCode;
				keyCode = 0x0FFFFFFF;
				
				screen.paint(g);
				//timer
				frameCount++;
				
				// Reset the keystates       
				if( lastKeyReleased != 0x0FFFFFFF )
				{
					lastKeyReleased = 0x0FFFFFFF;
					lastKey = 0x0FFFFFFF;
				}
				System.gc();
			}
			else
			{
				switch(state)
				{
					case 0: //载入LOGO图片
						// Logo sheet with no preload: the first readImage gives the picture cut
						// into two drawn pieces, and the second is kept in img for the slide-in.
						SpriteSheet s = new SpriteSheet('l',0, 0);
						img = s.readImage();
						screen.fillScreen(g, 0xffffff);
						GameScreen.drawClippedImage(g, img, 62, 59,0, 0,116,77 );
						GameScreen.drawClippedImage(g, img, 27, 195,116, 0,61,77 );

						img = s.readImage();
						s.close();
						state = 10;
						break;
					case 1:
						//画白底
						g.setColor(0xffffff);
						g.fillRect(117,193,123,127);
						// screen.frame counts 5 down to 0, sliding the image left 25 px per frame
						// from x=242 to 117.
						g.drawImage(img, 117+screen.frame*25, 193, 20 );

						screen.frame--;
						if(screen.frame<0)
							state = 20;
						break;
					case 2:
						//画白底
						g.setColor(0xffffff);
						g.fillRect(117,193,123,127);
						g.drawImage(img, 117, 193, 20 );
						screen.animStep++;
						// After 10 more frames the logo image is dropped, and the negative state
						// sends all later paints to GameScreen.
						if(screen.animStep == 10)
						{
							img = null;
							System.gc();
							screen.nextState = 7;
							keyCode = 0x0FFFFFFF;
							state = -100;//转场状态
						}
						break;
					case 10:
						screen.frame = 5;
						screen.init();
						state = 1;
						break;
					case 20:
						screen.loadResources();
						state = 2;
						break;
				}
			}
		}
	}
	
	public static void drawLabel( Graphics g, String str, int color )
	{
                g.setColor( color );
		g.drawString( str, 2, 127, Graphics.BOTTOM|Graphics.LEFT );		
	}
	
	public static void drawRightLabel( Graphics g, String str, int color )
	{
    g.setColor( color );
		g.drawString( str, 126, 127, Graphics.BOTTOM|Graphics.RIGHT );		
	}
	
	//keyboard handler
	public final void keyPressed( int keyCode )
	{
		this.keyCode = keyCode;
		lastKey = keyCode;
		// Pressing a key restarts frameCount, so it counts the frames since the last press.
		frameCount = 0;
	}
	
	public final void keyReleased( int keyCode )
	{
		this.lastKeyReleased = keyCode;
	}

	public final void showNotify()
	{

	}

	public final void hideNotify()
	{
		// Losing the display pauses the game; only key -6 in paint clears the flag.
		paused = true;
	}
}

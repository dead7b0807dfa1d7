/*
 * Drives the game from run(), which steps the current GameScreen twice, paints, restarts music
 * when a track change is pending and sleeps out an 80 ms frame. Key events are folded into static
 * bit masks that scenes poll and consume. Hiding the canvas shows a pause screen that waits for
 * any key, except while an SMS payment is in progress, whose result returns through updateSmsPay.
 * An optional full-screen effect of growing or shrinking black squares is drawn over the scene on
 * each paint.
 */
import com.PayCanvas;
import com.SmsPay;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements SmsPay, Runnable
{
	private boolean isRunning = true;
	private long frameTimeTotal;
	static private volatile boolean paused = false;
	static private boolean pauseScreenShown = false;
	private GameScreen currentScene;
	private GameScreen nextScene;
	static private boolean skipFrameDelay = false;
	static public int keyState;
	static public int fadeTick;
	static public int fadeTotal;
	static public int pressedKeyState;
	static public int shortPressTicks;
	static public int longPressTicks;
	static public int frameCount;
	public boolean shaking = false;
	private int shakeParams[] = new int[5];
	private static GameCanvas instance;
	PayCanvas payCanvas;
	private byte hideTimer;
	public boolean shakeForever = false;
	
	private GameCanvas()
	{
		this.setFullScreenMode(true);
	}
	
	/**
	 * Creates the canvas once, building the payment canvas and loading the splash scene's images
	 * and the saved settings before the first frame.
	 */
	static public GameCanvas getInstance()
	{
		if (instance == null)
		{
			instance = new GameCanvas();
			PurchaseMenu.loadConfig();
			instance.payCanvas = new PayCanvas(Midlet.instance, instance, "63", PurchaseMenu.appName, "01", "2012_s1", 240, 320, false, true);
			instance.currentScene = SplashScreen.getInstance();
			instance.currentScene.loadImages();
			PurchaseMenu.canSendSms();
			GameData.loadPurchases();
		}
		
		return instance;
	}
	
	static public void setBusy(boolean update)
	{
		skipFrameDelay = update;
	}
	
	protected final void hideNotify()
	{
		// While an SMS is being sent, losing focus does not pause, so play resumes without waiting
		// for a key.
		if (PurchaseMenu.sendingSms == false)
		{
			paused = true;
			pauseScreenShown = true;
		}
		
		SoundSettings.stopMusic();
		keyState = 0;
	}
	
	protected final void showNotify()
	{
		paused = false;
		keyState = 0;
	}
	
	public final void dial(String url)
	{
		try {
			// platformRequest returning true means the MIDlet must exit before the request is
			// served, so the loop is stopped; otherwise the pause screen is shown.
			if(((MIDlet)Midlet.instance).platformRequest(url))
			{
				requestStop();
			}else{
				hideNotify();
				// Nothing calls showNotify when the canvas stays shown, so the loop must run on to
				// the pause screen, which any key leaves.
				showNotify();
			}
		} catch (Exception e1) {return;}
	}
	
	public final void requestStop()
	{
		SoundSettings.stopMusic();
		
		isRunning = false;
	}
	
	private void updateFrame()
	{
		// A shown pause screen swallows frames until any key is down; resuming forces redraws and
		// re-queues the current track so run() restarts the music stopped on hide.
		if (pauseScreenShown == true)
		{
			if (keyState == 0)return;
			
			pauseScreenShown = false;
			GameMenu.needsRedraw = true;
			GameScene.refreshView();
			SoundSettings.setTrack(SoundSettings.trackNumber);
			keyState = 0;
		}

		frameCount++;
		
		// Scenes are swapped between frames, so the old scene's images are released before the new
		// scene loads its own.
		if (nextScene != null)
		{
			if (currentScene != null)
			{
				currentScene.unload();
				currentScene = null;
			}
			
			currentScene = nextScene;
			nextScene = null;
			currentScene.loadImages();
		}
		
		currentScene.update();
 	}
	
	/**
	 * After mask 16 is released, bit 0x4000 stays set for the next four calls: four calls see the
	 * bit and the fifth clears it.
	 */
	public final void updateHoldState()
	{
		if (isKeyDown(16))
		{
			hideTimer = 4;
			
			return;
		}
		else
		{
			if (hideTimer > 0)
			{
				hideTimer--;
				keyState |= 0x4000;
				
				return;
			}
		}
		
		keyState &= ~0x4000;
	}
	
	private int mapKeyCode(int keyCode)
	{
		// Digits, star, pound and the codes -6 and -7 (matched by absolute value, so either sign
		// passes) keep their raw code; any other key becomes a game action, so keyToMask handles
		// both forms.
		if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || Math.abs(keyCode) == Math.abs(-6) || Math.abs(keyCode) == Math.abs(-7) || keyCode == KEY_POUND || keyCode == KEY_STAR)
			return keyCode;
		
		return getGameAction(keyCode);
	}
	
	/**
	 * Clearing keyState stops a key held during the switch from acting in the new scene.
	 */
	public final void setScreen(GameScreen next)
	{
		nextScene = next;
		keyState = 0;
	}
	
	public final void reset()
	{
		System.gc();
		frameTimeTotal = 0;
	}
	
	/**
	 * Sets cell size 30 and row count 319 / 30 + 1 = 11, so 11 rows of 30 px cover the 320 px
	 * height. It also stores the direction (-1 grows squares from nothing, 1 shrinks full ones), a
	 * random sweep pattern and a phase that starts at 0.
	 */
	public final void setFrame(int duration)
	{
		shakeParams[0] = 30;
		shakeParams[1] = 319 / shakeParams[0] + 1;
		shakeParams[2] = duration;
		shakeParams[3] = (ByteUtils.randomRange(0, 7));
		shakeParams[4] = 0;
		
		shaking = true;
		
		if (shakeParams[2] == -1)
		{
			shakeForever = true;
		}
		else
		{
			shakeForever = false;
		}
	}
	
	/**
	 * Each key maps to one bit so several held keys can share keyState; unknown codes give 0 and
	 * change nothing.
	 */
	private static int keyToMask(int keyCode)
	{
		switch (keyCode)
		{
		case -7:
			return 8192;
		case -6:
			return 4096;
		case UP:
		case KEY_NUM2:
			return 8;
		case LEFT:
		case KEY_NUM4:
			return 2;
		case RIGHT:
		case KEY_NUM6:
			return 1;
		case DOWN:
		case KEY_NUM8:
			return 4;
		case FIRE:
		case KEY_NUM5:
			return 16;
		case KEY_POUND:
			return 2048;
		case KEY_STAR:
			return 1024;
		case KEY_NUM0:
			return 512;
		case KEY_NUM1:
			return 32;
		case KEY_NUM3:
			return 64;
		case KEY_NUM7:
			return 128;
		case KEY_NUM9:
			return 256;
		default:
			if (Math.abs(keyCode) == Math.abs(-6))
				return 4096;
			else if (Math.abs(keyCode) == Math.abs(-7))
				return 8192;
			else
				return 0;
		}
	}
	 
	public final void keyPressed(int keyCode)
	{
		int keyMask = keyToMask(mapKeyCode(keyCode));
		
		keyState |= keyMask;
		// pressedKeyState snapshots everything held at the latest press; any release clears it
		// whole.
		pressedKeyState = keyState;
	}
	
	public final void keyReleased(int keyCode)
	{
		int mask = keyToMask(mapKeyCode(keyCode));
		keyState &= ~mask;
		pressedKeyState = 0;
		
		// A release after 1 to 13 ticks, or after at least 25, sets progress flags depending on
		// the GameState mode; both counters reset on every release.
		if (shortPressTicks > 0 && shortPressTicks <= 13)
		{
			if (GameState.skillGroupA)
			{
				GameState.resetObjectFlags();
				GameData.progressA[118] = 1;
			}else if (GameState.skillGroupB){
				GameData.progressA[97] = 1;
			}
		}
		
		if (longPressTicks >= 25)
		{
			if (GameState.skillGroupA)
			{
				GameState.checkQuestFlags();
			}
			else if (GameState.skillGroupB)
			{
				GameData.progressA[98] = 1;
			}
		}
		
		shortPressTicks = 0;
		longPressTicks = 0;
	}
	
	static public boolean isKeyDown(int keyMask)
	{
		if ((keyState & keyMask) != 0)return true;
		return false;
	}
	
	static public boolean isPressed(int keyMask)
	{
		// Clearing the bit makes a held key act once until it is pressed again.
		if (isKeyDown(keyMask))
		{
			keyState &= ~keyMask;
			return true;
		}
		
		return false;
	}
	
	public final void run()
	{
		while (isRunning == true)
		{
			// While paused the loop spins without updating, painting or sleeping.
			if (paused == true)continue;
			
			long startTime = System.currentTimeMillis();
			
			updateFrame();
			updateFrame();
			
			repaint();
			serviceRepaints();
			
			if (SoundSettings.trackChanged == true)
			{
				SoundSettings.play();
				SoundSettings.trackChanged = false;
			}
			
			// The frame budget is 80 ms: a 30 ms frame sleeps 50 ms and adds 80 to frameTimeTotal,
			// while a 120 ms frame sleeps nothing and adds 120.
			if (skipFrameDelay == false)
			{
				long endTime = System.currentTimeMillis() - startTime;
				if (endTime > 80)
					frameTimeTotal += endTime;
				else
					frameTimeTotal += 80;
				
				if (endTime < 80)
					try { Thread.sleep(80 - endTime); } catch (Exception e) { }
			}
		}
		
		Midlet.instance.destroyApp(true);
		Midlet.instance = null;
	}
	
	public final void updateSmsPay(int state)
	{
		// State 1 grants the purchase; state 0 returns to menu state 0 or requests exit, depending
		// on entryMode. Every state ends the SMS wait and re-queues music.
		if (state == 1)
		{
			PurchaseMenu.getInstance().completePurchase();
		}
		else if (state == 0)
		{
			if (PurchaseMenu.getInstance().mode == 0)
				PurchaseMenu.getInstance().setMenuState(0);
			else
				PurchaseMenu.getInstance().closeRequested = true;
		}
		
		PurchaseMenu.sendingSms = false;
		SoundSettings.setTrack(SoundSettings.trackNumber);
	}
	
	protected final void paint(Graphics g)
	{
		g.setFont(UiStyle.font);
		
		if (pauseScreenShown == true)
		{
			if (isRunning == true)
			{
				UiDraw.fillRect(g, 0, 0, 0, 240, 320);
				UiDraw.drawText(g, "游戏暂停", 120, 160 - UiStyle.lineHeight, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
				UiDraw.drawText(g, "按任意键继续", 120, 160, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
			}

			return;
		}
		
		currentScene.draw(g);
		
		if (shaking == true || shakeForever == true)
		{
			// grid of 30px cells whose squares grow or shrink in one of eight sweep patterns
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			int size = 0;
			int value;
			
			for (int col = 0; col < 8; col ++)
			{
				for (int row = 0; row < shakeParams[1]; row ++)
				{
					// size restarts at 0 for direction -1 and at 30 for direction 1. Each pattern
					// then adds a cell distance minus the phase, times the direction, and clamps
					// the result to 0..30.
					switch (shakeParams[2])
					{
					case -1:
						size = 0;
						break;
					case 1:
						size = shakeParams[0];
						break;
					}

					switch (shakeParams[3]) {
					case 0:
						// With direction 1, phase 10 and row 3 this gives 30 + (3 - 10) = 23, a 23
						// px square.
						value = size + (row - shakeParams[4]) * shakeParams[2];
						
						if (value < 0)
							size = 0;
						else if (value > shakeParams[0])
							size = shakeParams[0];
						else
							size = value;
						
						break;
					case 1:
						value = size + (shakeParams[1] - row - shakeParams[4]) * shakeParams[2];
						
						if (value < 0)
							size = 0;
						else if (value > shakeParams[0])
							size = shakeParams[0];
						else
							size = value;
						
						break;
					case 2:
						value = size + (col - shakeParams[4]) * shakeParams[2];

						if (value < 0)
							size = 0;
						else if (value > shakeParams[0])
							size = shakeParams[0];
						else
							size = value;
						
						break;
					case 3:
						value = size + (8 - col - shakeParams[4]) * shakeParams[2];

						if (value < 0)
							size = 0;
						else if (value > shakeParams[0])
							size = shakeParams[0];
						else
							size = value;

						break;
					case 4:
						value = size + (((col + row) >> 1) - shakeParams[4]) * shakeParams[2];

						if (value < 0)
							size = 0;
						else if (value > shakeParams[0])
							size = shakeParams[0];
						else
							size = value;
						
						break;
					case 5:
						value = size + (((8 - col + row) >> 1) - shakeParams[4]) * shakeParams[2];

						if (value < 0)
							size = 0;
						else if (value > shakeParams[0])
							size = shakeParams[0];
						else
							size = value;

						break;
					case 6:
						value = size + (((col + shakeParams[1] - row) >> 1) - shakeParams[4]) * shakeParams[2];

						if (value < 0)
							size = 0;
						else if (value > shakeParams[0])
							size = shakeParams[0];
						else
							size = value;

						break;
					case 7:
						value = size + (((8 - col + shakeParams[1] - row) >> 1) - shakeParams[4]) * shakeParams[2];

						if (value < 0)
							size = 0;
						else if (value > shakeParams[0])
							size = shakeParams[0];
						else
							size = value;

						break;
					}
					
					// (30 - size) >> 1 centres the square in its cell, so the 23 px square starts
					// 3 px in.
					g.fillRect(shakeParams[0] * col + (shakeParams[0] - size >> 1), shakeParams[0] * row + (shakeParams[0] - size >> 1), size, size);
				}
			}
			
			// The phase grows by 5 per paint, so shaking turns off on the ninth paint, when the
			// phase reaches 45. shakeForever keeps drawing past that, and with direction -1 every
			// square then clamps to full size.
			shakeParams[4] += 5;
			if (shakeParams[4] > 40)
				shaking = false;
			
			// Widens the clip back to effectively unlimited for later drawing.
			g.setClip(0, 0, 30000, 30000);
		}
	}
	
	public final void drawOther(Graphics g)
	{
		
	}

	public final void keyPointerOther()
	{
		
	}
}

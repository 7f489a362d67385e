/*
 * Splash scene shown at startup: three timed pictures, then a loading screen. The frame loop's
 * calls to flushPending count each stage down and advance it; entering the last stage sends
 * STATE_MENU to MainCanvas, which frees the splash images and loads the menu while this scene
 * paints text and the progress bar.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashScreen extends SpriteManager {

	private static final short STAGE_TITLE = 0, STAGE_INTRO = 1, STAGE_MAIN = 2, STAGE_LOADING = 3;

	protected Image logoImage, backgroundImage, cornerImage, bannerImage, splashImage;

	private short stage = 0, frameCounter;

	private short[] stageOrder = { STAGE_TITLE, STAGE_INTRO, STAGE_MAIN, STAGE_LOADING };

	/**
	 * A timed stage ends when its counter falls below zero, so 50 gives 51 frames; the loading
	 * stage has no timer.
	 */
	private short[] stageDurations = { 50, 50, 50, 0 };

	public SplashScreen() {
		super(0, true, false);
		// Info ids 2, 38, 36, 39 and 37 are the ones MainCanvas releases when the loading stage
		// begins.
		logoImage = ResourceCache.getImage(ResourceCache.getInfo(2)[8]);
		backgroundImage = ResourceCache.getImage(ResourceCache.getInfo(38)[8]);
		cornerImage = ResourceCache.getImage(ResourceCache.getInfo(36)[8]);
		bannerImage = ResourceCache.getImage(ResourceCache.getInfo(39)[8]);
		splashImage = ResourceCache.getImage(ResourceCache.getInfo(37)[8]);
		frameCounter = stageDurations[stage];
	}

	public void paintLayers(Graphics g, int x, int y) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
		switch (stage) {
		case STAGE_TITLE: {
			g.drawImage(splashImage, MainCanvas.SCREEN_WIDTH / 2, (MainCanvas.SCREEN_HEIGHT) / 2, (Graphics.HCENTER | Graphics.VCENTER));
			break;
		}
		case STAGE_INTRO: {
			g.drawImage(bannerImage, MainCanvas.SCREEN_WIDTH / 2, (MainCanvas.SCREEN_HEIGHT) / 2, (Graphics.HCENTER | Graphics.VCENTER));
			g.drawImage(cornerImage, 5, 5, (Graphics.LEFT | Graphics.TOP));
			break;
		}
		case STAGE_MAIN: {
			g.drawImage(backgroundImage, MainCanvas.SCREEN_WIDTH, 0, (Graphics.RIGHT | Graphics.TOP));
			g.drawImage(logoImage, MainCanvas.SCREEN_WIDTH / 2, 76, Graphics.TOP | Graphics.HCENTER);
			break;
		}
		case STAGE_LOADING: {
			g.setColor(0x000000);
			g.setFont(MainCanvas.instance.font);
			g.drawString("读入", MainCanvas.SCREEN_WIDTH / 2, MainCanvas.SCREEN_HEIGHT - 14, Graphics.BOTTOM | Graphics.HCENTER);
			// Uses the canvas's loadProgress, which STATE_NONE events update while the menu files
			// load.
			MainCanvas.instance.drawProgressBar(g, MainCanvas.instance.loadProgress, 0xC00000);
			break;
		}
		}
	}

	public void flushPending() {
		switch (stage) {
		case STAGE_TITLE:
		case STAGE_INTRO:
		case STAGE_MAIN: {
			if ((--frameCounter) < 0) {
				// stageOrder maps each stage to itself, so this steps to the next one;
				// flushPending never advances past the loading stage, so the index stays in range.
				stage = stageOrder[++stage];
				frameCounter = stageDurations[stage];
				if (stage == STAGE_LOADING) {
					MainCanvas.instance.handleEvent(MainCanvas.STATE_MENU, this);
				}
			}
			break;
		}
		}
	}

}

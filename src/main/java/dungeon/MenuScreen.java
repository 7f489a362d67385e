/*
 * Runs the title menu and its side screens: help pages, about pages, and single-message screens
 * for waiting, ready and game over. The static screenState chooses both what paintLayers draws and
 * how handleKey reads keys, and flushPending passes MainCanvas.pressedKeys to handleKey on each
 * pass. The constructor loads the title and soft-key images, measures the font, syncs the sound
 * label, starts the music for its state, and puts the cursor on continue when save data exists.
 * Picking new game or continue writes world, lives and fromSave into MainCanvas before raising
 * event 6; exit raises event 1.
 */
package dungeon;

import app.MainCanvas;
import app.ResourceCache;
import app.SpriteManager;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends SpriteManager {

	private Image titleImage, leftKeyImage, rightKeyImage;
	private static String pressToStartText = "按5键开始";
	private static String readyText = "准备好了吗？";
	private static String comingSoonText = "未完待续...";
	private static String gameOverText = "游戏结束";
	private static String soundOnText = "音效 开";
	private static String soundOffText = "音效 关";
	/**
	 * Shared by all instances; entry 3 is rewritten with the sound label by the constructor and by
	 * each sound toggle.
	 */
	private static String[] menuItems = { "新游戏", "继续", "帮助", soundOnText, "关于", "退出" };
	private int pageIndex = 0;
	/**
	 * Static, so the selection is kept between screens until a constructor resets it.
	 */
	private static int menuCursor;
	
	private static int fontSize = 12;
	/**
	 * Static and set by the constructor, so a new instance changes the state seen by all others.
	 */
	private static int screenState;
	private static int lineHeight;

	public static final short STATE_START = 0;
	public static final short STATE_HELP = 1;
	public static final short STATE_ABOUT = 2;
	public static final short STATE_WAITING = 3;
	public static final short STATE_GAME_OVER = 4;
	public static final short STATE_READY = 5;

	private Font font;
	private static final int textColor = 0xfedd77;

	//关于文字内容
    private static String[][] aboutTexts = {
        {
	    	"杀手日记 v1.0.0",
	    	"示例无线代理发行",
	    	"发行商网站:",
	    	"http://www.publisher.example",
	    	"客服电话:",
	    	"000-00000000",
	    	"客服邮箱:",
	    	"support@publisher.example",
	   	},
	   	{
	   		"版权所有:",
	   		"EXAMPLE GAMES LTD",
	   		"开发团队:",
	   		"EXAMPLE STUDIO",
	   	},
	};
	
	//帮助文字内容
	private static String[][] helpTexts = {
	    {	
	    	"这是一款 2D横版经典动",
	    	"作游戏！卡通风格的人",
	    	"物、逼真的动作和激烈",
	    	"的枪战场面，让你欲罢",
	    	"不能。你的敌人大多是",
	    	"士兵和各种各样的敌军",
	    	"战斗车辆。狙击手、刀",
	    	"手、直升机、坦克、吉",
	    },
	    {
	    	"普车、等各种作战对象",
	    	"都将出现在游戏中，游",
	    	"戏中你可以使用的武器",
	    	"也是多种多样的，拿出",
	    	"你的手机来体验这一传", 
	    	"世之作吧！",
	    },
	    { 
			"游戏控制:",
			"左: 数字键 4",
			"右: 数字键 6",
			"站立向上射击: 数字键 2",
			"下蹲: 数字键 8",
			"开火: 数字键 9",
			"跳跃: 数字键 5",
			"手榴弹: #键",
            "暂停: 右软键",
	    },
	};

	/**
	 * state must be one of the STATE_* values; one not listed plays no sound and paints and
	 * handles keys as the menu.
	 */
	public MenuScreen(int state){
		super(0, true, false);
		screenState = state;
        // Element 8 of each resource info entry is passed to getImage.
        titleImage   = ResourceCache.getImage(ResourceCache.getInfo(35)[8]);
		leftKeyImage = ResourceCache.getImage(ResourceCache.getInfo(40)[8]);
		rightKeyImage= ResourceCache.getImage(ResourceCache.getInfo(41)[8]);

		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		lineHeight = font.getHeight();
		menuItems[3] = MainCanvas.instance.soundOn ? soundOnText : soundOffText;
		
		// The start screen loops its track; waiting and game over play theirs once. Each first
		// calls controlSound with code 4 on the same track.
		switch(screenState) {
			case STATE_START:
				MainCanvas.controlSound((short) 4, 1000);
				MainCanvas.playSound(1000, true, 50);
				break;
			case STATE_WAITING:
				MainCanvas.controlSound((short) 4, 1019);
				MainCanvas.playSound(1019, false, 50);
				break;
			case STATE_GAME_OVER:
				MainCanvas.controlSound((short) 4, 1020);
				MainCanvas.playSound(1020, false, 50);
				break;
		}
		MainCanvas.instance.spareCounter = 0;
		// A nonzero saveData[0] is a saved world, so the cursor starts on continue.
		if (MainCanvas.instance.saveData[0] == 0)
			menuCursor = 0;
		else
			menuCursor = 1;
    }
	
	/**
	 * Paints for a fixed 176x220 screen, first clearing it to black.
	 */
	public void paintLayers(Graphics g, int offsetX, int offsetY) {

		int menuWidth, menuHeight, x, y, w, h;

		g.setClip(0, 0, 176, 220);
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 220);
		g.setFont(font);
		y = font.getHeight();
		switch(screenState) {
			case STATE_HELP:
				// Panel height is lines times font height, centred in the screen above a 13 px key
				// row; e.g. 9 lines at 14 px give 126 and top (207 - 126) / 2 = 40, with the panel
				// drawn 4 px larger on each side.
				int lineNum = helpTexts[pageIndex].length;
				menuHeight = lineNum * y;
				y = (220 - 13 - menuHeight) / 2;
				g.setColor(0x4C4C4C);
				g.fillRect(1, y - 4, 174, menuHeight + 8);
				g.setColor(0xfedd77);
				for (y = y, x = 88, lineNum = 0; lineNum < helpTexts[pageIndex].length;) {
					g.drawString(helpTexts[pageIndex][lineNum], x, y, Graphics.TOP | Graphics.HCENTER);
					y += font.getHeight();
					lineNum++;
				}
				// The left key is hidden on the last help page (2), where select does nothing
				// more.
				g.drawImage(rightKeyImage, 176 - 1, 220 - 1, Graphics.BOTTOM | Graphics.RIGHT);
				if (pageIndex != 2)
					g.drawImage(leftKeyImage, 1, 220 - 1, Graphics.BOTTOM | Graphics.LEFT);
				break;
			case STATE_ABOUT:
				lineNum = aboutTexts[pageIndex].length;
				menuHeight = lineNum * y;
				y = (220 - 13 - menuHeight) / 2;
				g.setColor(0x4C4C4C);
				g.fillRect(1, y - 4, 174, menuHeight + 8);
				g.setColor(0xfedd77);
				for (y = y, x = 88, lineNum = 0; lineNum < aboutTexts[pageIndex].length;) {
					g.drawString(aboutTexts[pageIndex][lineNum], x, y, Graphics.TOP | Graphics.HCENTER);
					y += font.getHeight();
					lineNum++;
				}
				// The left key is hidden on the last about page (1).
				if (pageIndex != 1)
					g.drawImage(leftKeyImage, 1, 220 - 1, Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(rightKeyImage, 176 -1, 220 -1, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			case STATE_WAITING:
				g.setColor(textColor);
				g.drawString(comingSoonText, 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
				g.drawImage(leftKeyImage, 1, 220 - 1, Graphics.BOTTOM | Graphics.LEFT);
				break;
			case STATE_READY:
				g.setColor(textColor);
				g.drawString(readyText, 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
				g.drawImage(leftKeyImage, 1, 220 - 1, Graphics.BOTTOM | Graphics.LEFT); 
				break;
			case STATE_GAME_OVER:
				g.setColor(textColor);
				g.drawString(gameOverText, 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
				g.drawImage(leftKeyImage, 1, 220 - 1, Graphics.BOTTOM | Graphics.LEFT);
				break;
			// The menu panel is 88 px wide and sits 8 px above the bottom; e.g. lineHeight 14
			// gives height 15*6+2 = 92 and top 220-8-92 = 120.
			default:
				drawBackground(g);
				g.setClip(0, 0, 176, 220);
				w = 88;
				menuWidth = w;
				menuHeight = (lineHeight + 1) * menuItems.length + 2;
				h = 220 - 8 - menuHeight;
				g.setColor(0x4C4C4C);
				g.fillRect((176 - menuWidth) / 2, h, menuWidth, menuHeight);
				g.drawImage(leftKeyImage, 1, 220 - 1, Graphics.BOTTOM | Graphics.LEFT);
				
				g.setColor(0x003399);
				x = (176 - menuWidth) / 2;
				// Highlight bar for the cursor row, each row 1 px taller than a text line.
				g.fillRect(x, h + 2 + (lineHeight + 1) * menuCursor, menuWidth, lineHeight);
				g.setColor(0xFDEA75);
				g.setFont(font); 
				for (y = 0; y < menuItems.length; ++y)
				     g.drawString(menuItems[y], 88, h + 2 + (lineHeight + 1) * y, Graphics.TOP|Graphics.HCENTER);
		       break;
		}
	}
	
	/**
	 * Clears the screen and draws the title image centred 3 px from the top.
	 */
	private final void drawBackground(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		g.drawImage(titleImage, 88, 3, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Keys are handled after the superclass flush on each pass.
	 */
	public void flushPending() {
		super.flushPending();
		handleKey(MainCanvas.pressedKeys);
	}

	/**
	 * Keys are bit values: 1 up, 2 down, 16 and 32 select, 64 back. Most states compare with ==,
	 * so a mix of bits matches nothing; only the ready screen tests a mask.
	 */
	private void handleKey(int pressedKeys) {

        switch(screenState) {
            default:
                // Up and down wrap, so up from item 0 goes to item 5.
                switch (pressedKeys){
                    case 1: // up
                        if (menuCursor > 0) 
                            --menuCursor;
                        else 
                            menuCursor = menuItems.length - 1;
                        break;

                    case 2: // down
                        if (menuCursor  < menuItems.length - 1)
                            ++menuCursor;
                        else
                            menuCursor = 0;
                        break;
                        
                    // 16 and 32 both select the item under the cursor.
                    case 16:
                    case 32:
                        switch (menuCursor) {
                            case 0:
                            case 1:
                                MainCanvas.controlSound((short) 1, -1);
                                MainCanvas.controlSound((short) 3, 1000);
                                // hero is cleared before event 6, so a later reset sees no hero.
                                MainCanvas.instance.hero = null;
                                // "继续" with no saved world falls through to a new game at world 0
                                // with 6 lives.
                                if (menuCursor == 1 && MainCanvas.instance.saveData[0] != 0) {
                                    MainCanvas.instance.world = MainCanvas.instance.saveData[0];
                                    MainCanvas.instance.lives = MainCanvas.instance.saveData[1];
                                    MainCanvas.instance.fromSave = true;
                                } else {
                                    MainCanvas.instance.world = 0;
                                    MainCanvas.instance.lives = MainCanvas.START_LIVES;
                                    MainCanvas.instance.fromSave = false;
                                }
                                // Event 6 is raised for both new game and continue after world,
                                // lives and fromSave are set.
                                MainCanvas.instance.handleEvent((short) 6, this);
                                break;

                            case 2: // 帮助
                                pageIndex = 0;
                                screenState = STATE_HELP;
                                break;

                            // Toggles sound, relabels item 3, restarts or stops the menu track,
                            // and saves the setting.
                            case 3: // 声音
                                MainCanvas.instance.soundOn = !MainCanvas.instance.soundOn;
                                menuItems[3] = MainCanvas.instance.soundOn ? soundOnText : soundOffText;
                                if (MainCanvas.instance.soundOn)
                                    MainCanvas.playSound(1000, true, 50);
                                else
                                    MainCanvas.controlSound((short) 1, -1);
                                MainCanvas.instance.saveRecords();
                                break;

                            case 4: // 关于
                                pageIndex = 0;
                                screenState = STATE_ABOUT;
                                break;

                            // Exit stops sound before raising event 1.
                            case 5: // 退出
                                MainCanvas.controlSound((short) 1, -1);
                                MainCanvas.instance.handleEvent((short) 1, this);
                                break;
                        }
                        break;
                }
                break;
				
	        case STATE_READY:
				// Either select bit (0x30) returns to the menu and restarts its music.
				if((pressedKeys & 0x30) != 0) {
	                // The shared key state is cleared before the state change.
	                MainCanvas.pressedKeys = 0;
	                screenState = STATE_START;
                    MainCanvas.controlSound((short) 4, 1000);
	                MainCanvas.playSound(1000, true, 50);
                }
	            break;       
	        case STATE_ABOUT:
	            // Back (64) returns to the menu; select moves to page 1 and stays there.
	            if(pressedKeys == 64){
	                screenState = STATE_START;
	            }
	            else if (pressedKeys == 16 || pressedKeys == 32)  {
					if(pageIndex < 1)
						pageIndex = 1;
				}
	            break;
	            
			case STATE_HELP:
	            if(pressedKeys == 64){
	                screenState = STATE_START;
				}
	            else if (pressedKeys == 16 || pressedKeys == 32){
					// Select steps through help pages 0 to 2 and stops at the last.
					if(pageIndex < 2)
	                    pageIndex++;
	            }
	            break;  
	            
	        case STATE_GAME_OVER:
	        case STATE_WAITING:
	             // Stops the game-over and waiting tracks, then restarts the looping menu track.
	             if (pressedKeys == 16 || pressedKeys == 32) {
	                 screenState = STATE_START;
	                 MainCanvas.controlSound((short) 1, -1);
	                 MainCanvas.controlSound((short) 3, 1020);
	                 MainCanvas.controlSound((short) 3, 1019);
	                 MainCanvas.controlSound((short) 4, 1000);
	                 MainCanvas.playSound(1000, true, 50);
	             }
	             break;
            }
    }

	/**
	 * Code 3 is sent for track 1000, the menu track started by this screen.
	 */
	public void dispose() {
		super.dispose();
		MainCanvas.controlSound((short) 3, 1000);
	}
}

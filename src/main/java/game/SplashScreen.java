/*
 * Intro screen that moves through four stages, with one flush per frame. Three timed stages each
 * show a fixed set of images, and the last shows an image with the loading bar. On reaching the
 * last stage, it sends event STATE_MENU to the canvas, which loads the next pack while the bar
 * fills.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashScreen extends SpriteWorld {
   private static final short STATE_INTRO = 0;
   private static final short STATE_DONE = 3;
   private static final short STATE_LOGO = 2;
   private static final short STATE_FADE = 1;
   protected Image tileImage;
   protected Image logoImage;
   protected Image cloudImage;
   protected Image titleImage;
   protected Image pressImage;
   protected Image introImage;
   protected Image endImage;
   private short stage = 0;
   private short stageTimer;
   /**
    * stageOrder maps each stage to the next by index. Each timed stage counts its duration down
    * past 0, so 90 lasts 91 frames.
    */
   private short[] stageOrder = new short[] {0, 1, 2, 3};
   private short[] stageDurations = new short[] {90, 90, 90, 0};

   public SplashScreen() {
      super(0, true, false);
      this.logoImage = ResourceCache.getImage(ResourceCache.getFrameInfo(2)[8]);
      this.cloudImage = ResourceCache.getImage(ResourceCache.getFrameInfo(84)[8]);
      this.titleImage = ResourceCache.getImage(ResourceCache.getFrameInfo(92)[8]);
      this.pressImage = ResourceCache.getImage(ResourceCache.getFrameInfo(94)[8]);
      this.introImage = ResourceCache.getImage(ResourceCache.getFrameInfo(93)[8]);
      this.endImage = ResourceCache.getImage(ResourceCache.getFrameInfo(98)[8]);
      this.stageTimer = this.stageDurations[this.stage];
   }

   public void drawAll(Graphics g, int xOffset, int yOffset) {
      g.setColor(16777215);
      g.fillRect(0, 0, 176, 208);
      switch (this.stage) {
         case STATE_INTRO:
            g.drawImage(this.introImage, 88, 104, 3);
            break;
         case STATE_FADE:
            g.drawImage(this.pressImage, 88, 104, 3);
            g.drawImage(this.titleImage, 5, 5, 20);
            break;
         case STATE_LOGO:
            g.drawImage(this.cloudImage, 176, 0, 24);
            g.drawImage(this.logoImage, 88, 76, 17);
            break;
         case STATE_DONE:
            g.drawImage(this.endImage, 88, 194, 33);
            GameCanvas.instance.drawProgressBar(g, GameCanvas.instance.progress, 12582912);
      }
   }

   public void flush() {
      switch (this.stage) {
         case STATE_INTRO:
         case STATE_FADE:
         case STATE_LOGO:
            this.stageTimer--;
            // The event fires once, because flush ignores stage 3 and the stage stays there.
            if (this.stageTimer < 0) {
               this.stage = this.stageOrder[++this.stage];
               this.stageTimer = this.stageDurations[this.stage];
               if (this.stage == STATE_DONE) {
                  GameCanvas.instance.handleEvent(GameCanvas.STATE_MENU, this);
               }
            }
      }
   }
}

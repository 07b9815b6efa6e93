/*
 * Npc is an Actor that overrides the frame, hit-box and image lookups, so drawActor draws from its
 * own small tables and four images instead of the shared data. init places it and selects sequence
 * 0 of its kind. render then draws and advances a looping frame index. For kind 0, update raises
 * GameState.dialogOpen while the player is near and the shop is closed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Npc extends Actor {
   private static Image images[] = new Image[4];
   static int slotMap[] = new int[]{-1, 1, -1, 3, 4, -1, -1, 7, 8, -1, -1, 11, 12, -1, -1, 15};
   private boolean playerNear;
   private short sequence[];
   private static short sequences[][][];
   /**
    * Uses the same four-short part layout as Actor's frames; frames 0 and 2 of kind 0 draw two
    * parts each.
    */
   private static short frameSets[][][] = new short[][][]{
   	new short[][]{{0, 1, -11, -59, 1, -3, -32, -88}, {0, 1, -11, -59}, 
				{0, 1, -11, -59, 1, -3, -32, -88}, {0, 1, -11, -59}}, new short[][]{{1, 1, -17, -47}}, new short[][]{{2, 1, -17, -33}}, new short[][]{{3, 1, -17, -47}}};
   private static short hitBoxes[][][] = new short[][][]{new short[][]{{0, 0, 22, 59}, {22, 0, 22, 59}, {0, 0, 65, 27}}, new short[][]{{0, 0, 79, 49}}, new short[][]{{0, 0, 29, 33}}, new short[][]{{0, 0, 39, 47}}};
   static int spawnRows[][] = new int[][]{new int[0], 
    {0, 422, 102, 100}, new int[0], {0, 82, 102, 100}, 
    {0, 487, 43, 100}, new int[0], new int[0], {0, 162, 43, 100}, 
    {0, 202, 77, 100}, new int[0], new int[0], {0, 202, 77, 100}, 
    {0, 422, 105, 100}, new int[0], new int[0], {0, 122, 105, 100}, new int[0], new int[0], new int[0], new int[0], 
    new int[0], new int[0], new int[0], 
    new int[0], new int[0], new int[0], new int[0], 
    new int[0], new int[0], new int[0], new int[0]};
   
   static {
   	String temp[][] = new String[4][];
   	
   	for(int idx = 0; idx < temp.length; idx++) {
   		temp[idx] = new String[0];
   	}
   	
   	// Kind 0 cycles frames 0 to 3, holding them for 4, 3, 4 and 4 ticks, 15 entries in all. Kinds
   	// 1 to 3 show frame 0 only.
   	sequences = new short[][][]{{{0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3}},
   			{{0}}, {{0}}, {{0}}};
   }

   public Npc() {
      this.state = -1;
   }

   public final void init(int group, int kind, int ctx, int screenX, int mapY, int screenY) {
      this.group = group;
      this.kind = kind;
      this.state = 0;
      this.posX = screenX;
      this.offsetY = mapY;
      this.posY = screenY;
      this.sequence = sequences[this.kind][0];
   }

   public final void setPlayerNear(boolean flg) {
      this.playerNear = flg;
   }

   public final boolean isActive() {
      return this.state != -1;
   }

   /**
    * Wraps to 0 instead of clamping as Actor does, so the sequence loops for as long as the Npc is
    * rendered.
    */
   protected final void advanceFrame() {
      this.frameIndex++;
      if(this.frameIndex >= this.sequence.length) {
         this.frameIndex = 0;
      }

   }

   public final void update() {
      // Kind 1 returns at once, and other kinds fall through without doing anything.
      switch(this.kind) {
      case 0:
          
         // Recomputed every tick, so the interact request holds only while the player is near and the shop
         // is not open.
         if(this.playerNear && !GameState.shopOpen) {
            GameState.dialogOpen = true;
         } else {
            GameState.dialogOpen = false;
         }
         break;
      case 1:
    	 
         return;
      }

   }

   public final void render(Graphics g) {
      if(this.state != -1) {
         this.drawActor(g);
         this.advanceFrame();
      }

   }

   public final int currentFrame() {
      return this.sequence[this.frameIndex];
   }

   public final short[] getFrameSet(int frameId) {
      return frameSets[this.kind][frameId];
   }

   public final short[] getHitBox(int imageId) {
      return hitBoxes[this.kind][Math.abs(imageId) - 1];
   }

   /**
    * Unlike Actor.getImage, the id is used as given; frameSets holds only ids 0 to 3.
    */
   public final Image getImage(int imageId) {
      return images[imageId];
   }

   /**
    * The test is a squared distance under 400, which means within 20 pixels of posX and of posY +
    * offsetY. diffX 12 and diffY 16 give exactly 400, so the result is false; frameId is not read.
    */
   public final boolean isNear(int screenX, int screenY, int frameId) {
      int diffX = screenX - this.posX;
      int diffY = screenY - this.posY - this.offsetY;
      int distSq = diffX * diffX + diffY * diffY;
      return distSq < 400;
   }

   
   public static void loadImages() {
      for(int imgId = 0; imgId < images.length; imgId++) {
         images[imgId] = ImageUtil.loadImage("/npc/N" + imgId + ".png");
      }
      
   }
}

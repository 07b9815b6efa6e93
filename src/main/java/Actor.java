/*
 * Actor gives each game character its combat stats, draws it from animation tables shared by every
 * actor, and answers collision queries for combat. The setters clamp health, mana, attack and
 * defense to their maxima, and gold to 99999. loadData must run before loadImages and before any
 * drawing, because both read the static tables it fills. drawActor turns the id at
 * frames[frameIndex] into a list of parts, and each part names a source rectangle and an image
 * that ImageUtil draws, mirrored or not by facing. getAttackBox and getHitInfo use actionMap,
 * frameIndices, collisionBoxes and anchorData, all keyed by kind and by the current action and
 * frame.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor extends Sprite {
   /**
    * These four view bounds are static, so all actors share them; updateView copies the camera
    * into them, and isOnScreen reads only these.
    */
   protected static int viewLeft;
   protected static int viewRight;
   protected static int viewTop;
   protected static int viewBottom;
   /**
    * Indexed by image id and sized by loadImages to the largest id plus one; getImage drops the
    * sign of negative part ids before it indexes.
    */
   private static Image[] actorImages;
   private static Image[] extraImages;
   Timer animTimer;
   Timer hitTimer;
   /**
    * The frame ids of the current animation, set by setFrames; frameIndex walks this array.
    */
   short[] frames;
   /**
    * facingInput keeps the raw direction given to setFacing and sets the sign of setVelocity,
    * while facing, which setFacing may invert, picks the drawing and hit-box mirroring.
    */
   int facingInput;
   int facing;
   int actionIndex;
   int queuedAction;
   private int maxHealth;
   int health;
   private int shadowWidth;
   private int maxMana;
   int mana;
   private int maxAttack;
   int attack;
   private int defense;
   private int maxDefense;
   int gold;
   private int gravity;
   int invincibleTimer;
   int invincibleDuration;
   int blinkCount;
   static int spawned;
   private boolean armed;
   private boolean landedHit;
   private boolean struck;
   int[] pendingHit;
   int hitStopTimer;
   int shakeTimer;
   boolean canMove;
   int stunTimer;
   private boolean visible;
   private int steps;
   /**
    * loadData fills these tables, and unloadData nulls them. Most are indexed first by kind, but
    * the image and frame data are indexed by the type that actorTypeMap gives for a kind.
    */
   private static short[][][] actorImageData;
   private static short[][][] actorFrameData;
   static short[][][] actorData;
   private static int[][][] frameIndices;
   static int[] sizes = new int[]{20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 60, 50};
   private static int[][][] collisionBoxes;
   private static int[][][] anchorData;
   static int[][] groups;
   private static int[][] actionMap;
   private static int[] actorTypeMap;
   private static int[][] imageIds;
   private static int[][] soundIds;
   private static int[][] effectIds;
   /**
    * thinkTypes, allowedActions, shotTypes and subIndex each have 13 entries and are indexed in
    * parallel.
    */
   static int[] thinkTypes = new int[]{-1, 0, 0, 6, 0, 0, 2, 0, 6, 6, 0, 0, 0};
   static int[][] allowedActions = new int[][]{new int[0], {6, 7, 8}, {6}, {6}, {6}, {6}, {8}, {6, 7}, {6, 7}, {6, 7}, {6, 7}, {6}, {6, 7}};
   static int[] shotTypes = new int[]{0, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, 2};
   /**
    * Only entries 10, 11 and 12 are non-negative, holding 0, 1 and 2, which matches the three rows
    * of actionFrames and actionOffsets below.
    */
   static int[] subIndex = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 2};
   /**
    * actionFrames and actionOffsets have the same shape, row for row: two, two and one entries.
    */
   static int[][] actionFrames = new int[][]{{0, 2}, {0, 2}, {1}};
   static int[][] actionOffsets = new int[][]{{5, 2}, {5, 2}, {5}};
   int targetIndex;
   boolean enabled;
   int hitWidth;
   int hitHeight;
   /**
    * drawShadow records offsetY here while the shadow is at least 10 wide, and compares against it
    * to decide whether the shadow may grow.
    */
   private int lastHeight;

   /**
    * Each actor gets its own timers, starts enabled and able to move, and has no target, which is
    * marked by targetIndex -1.
    */
   public Actor() {
      this.animTimer = new Timer();
      this.hitTimer = new Timer();
      this.canMove = true;
      this.targetIndex = -1;
      this.enabled = true;
      this.lastHeight = 0;
   }

   public static void updateView() {
      viewLeft = GameState.camX;
      viewRight = GameState.camX + GameState.screenW;
      viewTop = GameState.camY;
      viewBottom = GameState.camY + GameState.screenH;
   }

   /**
    * A negative frameId leaves the current frames untouched. A non-negative id replaces the
    * sequence but does not reset frameIndex.
    */
   public final void setFrames(short[][] frameSets, int frameId) {
      if(frameId >= 0) {
         this.frames = frameSets[frameId];
      }

   }
   /**
    * With reverse false, an input of 1 becomes facing 0 and any other input becomes facing 1; with
    * reverse true, facing equals the input. For example, input 1 with reverse false gives facing
    * 0, so the part is drawn mirrored, while facingInput stays 1 and setVelocity still moves
    * right.
    */
   public final void setFacing(int input, boolean reverse) {
      this.facingInput = input;
      this.facing = input;
      if(!reverse) {
         if(this.facing == 1) {
            this.facing = 0;
         } else {
            this.facing = 1;
         }
      }

   }

   /**
    * The sign comes from facingInput, and the sign of base is ignored. With base -3 and
    * facingInput 1 the velocity is 3; with any other facingInput it is -3.
    */
   public final void setVelocity(int base, int direction, int step) {
      if(this.facingInput == 1) {
         this.velocity = Math.abs(base);
      } else {
         this.velocity = -Math.abs(base);
      }

      this.direction = direction;
      this.delay = step;
   }

   /**
    * The y argument is not read: posY takes z, and offsetY, the height above the ground line, is
    * reset to 0.
    */
   public final void setPosition(int x, int y, int z) {
      this.posX = x;
      this.offsetY = 0;
      this.posY = z;
   }

   public final void queueAction(int action) {
      this.queuedAction = action;
   }

   public final void setVisible(boolean flag) {
      this.visible = flag;
   }

   /**
    * Only the upper bound is enforced, so negative values are stored as given.
    */
   public final void setGold(int val) {
      this.gold = val;
      if(this.gold > 99999) {
         this.gold = 99999;
      }

   }

   public final int getGold() {
      return this.gold;
   }

   public final void setMaxHealth(int hp) {
      this.maxHealth = hp;
   }

   public final int getMaxHealth() {
      return this.maxHealth;
   }

   /**
    * Clamps only from above. setMaxHealth does not re-clamp, so lowering the maximum leaves health
    * above it until the next setHealth.
    */
   public final void setHealth(int hp) {
      this.health = hp;
      if(this.health >= this.maxHealth) {
         this.health = this.maxHealth;
      }

   }

   public final int getHealth() {
      return this.health;
   }

   public final void setMaxMana(int mp) {
      this.maxMana = mp;
   }

   public final int getMaxMana() {
      return this.maxMana;
   }

   public final void setMana(int mp) {
      this.mana = mp;
      if(this.mana >= this.maxMana) {
         this.mana = this.maxMana;
      }

   }

   public final int getMana() {
      return this.mana;
   }

   public final void setMaxAttack(int value) {
      this.maxAttack = value;
   }

   public final int getMaxAttack() {
      return this.maxAttack;
   }

   public final int getAttack() {
      return this.attack;
   }

   /**
    * As with health and mana, only the upper bound is enforced, and lowering the maximum does not
    * trim the current value.
    */
   public final void setAttack(int value) {
      this.attack = value;
      if(this.attack >= this.maxAttack) {
         this.attack = this.maxAttack;
      }

   }

   public final int getDefense() {
      return this.defense;
   }

   public final void setDefense(int value) {
      this.defense = value;
      if(this.defense > this.maxDefense) {
         this.defense = this.maxDefense;
      }

   }

   public final int getMaxDefense() {
      return this.maxDefense;
   }

   public final void setMaxDefense(int max) {
      this.maxDefense = max;
   }

   public final void markArmed() {
      this.armed = true;
   }

   public final void setLandedHit(boolean flag) {
      this.landedHit = flag;
   }

   public final void setStruck(boolean flag) {
      this.struck = flag;
   }

   public final void setGravity(int accel) {
      this.gravity = accel;
   }

   public final int getGravity() {
      return this.gravity;
   }

   public static int defaultValue() {
      return 0;
   }

   
   /**
    * setHealth already caps at the maximum, so the later checks add the floor at 0. With health 5
    * and amount 8 the result is 0; a negative amount heals, but only up to maxHealth.
    */
   public final void takeDamage(int amount) { 
	  this.setHealth(this.health - amount);
      if(this.health >= this.maxHealth) {
         this.setHealth(this.maxHealth);
      } else if(this.health <= 0) {
         this.setHealth(0);
      }
   }

   /**
    * The index is pulled back only when it passes the length, so it can rest at frames.length.
    * isAnimationDone detects that and steps it back: with length 4, index 3 becomes 4 here, and
    * isAnimationDone then sets it to 3 and returns true.
    */
   protected void advanceFrame() {
      this.frameIndex++;
      if(this.frameIndex > this.frames.length) {
         this.frameIndex = this.frames.length - 1;
      }

   }

   protected final void drawActor(Graphics g) {
      // step records how far the current part got, so the catch block can report which lookup
      // failed.
      int step = 0;

      try {
         if(this.frameIndex >= 0) {
            int frameId = this.currentFrame();
            step = 1;
            short[] frameData = this.getFrameSet(frameId);
            step = 2;

            // each part is four shorts: image id, hit-box id, x offset, y offset
            for(int part = 0; part < frameData.length >> 2; part++) {
               short[] box = this.getHitBox(frameData[(part << 2) + 1]);
               step = 3;
               // Combines the signs of both ids into one code for ImageUtil: a positive hit-box id
               // gives 0, a negative one 1 and zero -1, and a negative image id adds 2. Both ids
               // negative therefore give 3.
               int effectCode = 0;
               if(frameData[(part << 2) + 1] > 0) {
                  effectCode = 0;
               } else if(frameData[(part << 2) + 1] < 0) {
                  effectCode = 1;
               } else {
                  effectCode = -1;
               }

               if(frameData[part << 2] >= 0) {
                  effectCode += 0;
               } else if(frameData[part << 2] < 0) {
                  effectCode += 2;
               } else {
                  effectCode += -1;
               }

               step = 4;
               Image img = this.getImage(frameData[part << 2]);
               step = 5;
               if(img != null) {
                  // Facing 0 mirrors the part: x is the anchor minus the part offset minus the box
                  // width. With posX 100, camX 0, offset 10 and width 20, the mirrored x is 70 and
                  // the normal x is 110. Any other facing value draws nothing. Both branches add
                  // offsetY, so a jumping actor is drawn raised.
                  switch(this.facing) { 
                  
                  case 0:
                	 	  
                     ImageUtil.drawPartFlipped(g, box, (this.posX - GameState.camX - frameData[(part << 2) + 2] - box[2]), (this.posY + this.offsetY - GameState.camY + frameData[(part << 2) + 3]), effectCode, img);
                     break;
                  case 1:
                	
                     ImageUtil.drawPart(g, box, (this.posX - GameState.camX + frameData[(part << 2) + 2]), (this.posY + this.offsetY - GameState.camY + frameData[(part << 2) + 3]), effectCode, img);
                  }
               } else {
                  // A missing image skips only this part; the other parts of the frame are still
                  // drawn.
                  System.out.println("1PIC NOT EXIST ERROR = " + frameData[part << 2]);
               }
            }
         }
      } catch (Exception e) {
          System.out.println("actor  error = " + e + step + ",frameIndex = " + this.currentFrame());   
      } 

   }

   protected final void drawShadow(Graphics g, int maxWidth) {
      // The clip goes back to the whole screen so that an earlier clip rectangle cannot cut off
      // the shadow.
      g.setClip(0, 0, GameState.screenW, GameState.screenH);
      g.setColor(0);
      if(this.offsetY < 0) {
         // While direction is positive, the shadow grows by 2 only when the actor is no higher
         // than at the last recorded height; otherwise it shrinks by 2. The width is then kept
         // within 10 and maxWidth.
         if(this.direction > 0) {
            if(Math.abs(this.offsetY) <= Math.abs(this.lastHeight)) {
               this.shadowWidth += 2;
            }
         } else {
            this.shadowWidth -= 2;
         }

         // lastHeight is updated only when the width is above the floor.
         if(this.shadowWidth < 10) {
            this.shadowWidth = 10;
         } else {
            this.lastHeight = this.offsetY;
         }

         if(this.shadowWidth > maxWidth) {
            this.shadowWidth = maxWidth;
         }

         // In the air the ellipse is twice shadowWidth wide and 5 high, centred on posX. With
         // shadowWidth 18 it spans 36 pixels.
         g.fillArc(this.posX - GameState.camX - this.shadowWidth, this.posY - 3 - GameState.camY, this.shadowWidth << 1, 5, 0, 360);
      } else {
         // On the ground the width resets to maxWidth, so the next jump starts shrinking from full
         // size.
         this.shadowWidth = maxWidth;
         g.fillArc(this.posX - maxWidth / 2 - GameState.camX, this.posY - 3 - GameState.camY, maxWidth, 6, 0, 360);
      }

   }

   /**
    * Returns true once the index has reached the end of the sequence, and clamps it to the last
    * frame as a side effect.
    */
   public final boolean isAnimationDone() {
      if(this.frameIndex >= this.frames.length) {
         this.frameIndex = this.frames.length - 1;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reads the frame entry for this kind, the given animation and the current frameIndex. Callers
    * treat a negative value as a frame with no active box.
    */
   private int frameIndexAt(int animId) {
      return frameIndices[this.kind][animId][this.frameIndex];
   }

   public final boolean isStopped() {
      return this.velocity == 0;
   }

   public final boolean isVisible() {
      return this.visible;
   }

   public final boolean isArmed() {
      return this.armed;
   }

   public final boolean hasLandedHit() {
      return this.landedHit;
   }

   public final boolean isStruck() {
      return this.struck;
   }

   /**
    * Horizontally the test uses half the width on each side of posX. Vertically it uses the full
    * height above and below posY + offsetY. It is only correct after updateView.
    */
   public final boolean isOnScreen() {
      return this.posX + (this.width >> 1) >= viewLeft && this.posX - (this.width >> 1) <= viewRight && this.offsetY + this.posY + this.height >= viewTop && this.offsetY + this.posY - this.height <= viewBottom;
   }

   /**
    * Only action 2 counts as inactive.
    */
   public boolean isActive() {
      return this.actionIndex != 2;
   }

   public final void setPendingHit(int[] values) {
      this.pendingHit = values;
   }

   /**
    * Returns null when the current action has no box or the current frame has none. The box
    * mirrors for facing 0: with posX 100 and a stored box of x 10, width 30, facing 1 spans 110 to
    * 140 and facing 0 spans 60 to 90. The fifth element carries posY.
    */
   public final int[] getAttackBox() {
      int boxIdx = actionMap[this.kind][this.actionIndex];
      if(boxIdx < 0) {
         return null;
      } else {
         int frameId = this.frameIndexAt(boxIdx);
         if(frameId < 0) {
            return null;
         } else {
            int[] cb = collisionBoxes[this.kind][boxIdx];
            return this.facing == 1?new int[]{this.posX + cb[0], this.posY + this.offsetY + cb[1], cb[2], cb[3], this.posY}:new int[]{this.posX - cb[2] - cb[0], this.posY + this.offsetY + cb[1], cb[2], cb[3], this.posY};
         }
      }
   }

   /**
    * Centred on posX, the box rises height pixels from the feet at posY + offsetY; the fifth
    * element carries posY.
    */
   public final int[] getBodyBox() {
      return new int[]{this.posX - (this.width >> 1), this.posY + this.offsetY - this.height, this.width, this.height, this.posY};
   }

   /**
    * Slots 0 to 3 hold position, height and facing. Slot 4 holds damage, which is 0 when no frame
    * is active, and slots 5 and 6 then stay 0. Slot 7 is never written.
    */
   public final int[] getHitInfo() {
      int[] info = new int[8];
      int animId = actionMap[this.kind][this.actionIndex];
      info[0] = this.posX;
      info[1] = this.offsetY;
      info[2] = this.posY;
      info[3] = this.facing;
      int frameId = animId < 0 ? -1 : this.frameIndexAt(animId);
      if(frameId < 0) {
         info[4] = 0;
      } else {
         // The damage adds the current attack.
         info[4] = anchorData[this.kind][frameId][0] + this.attack;
         info[5] = anchorData[this.kind][frameId][1];
         info[6] = anchorData[this.kind][frameId][2];
      }

      return info;
   }

   // returns the negated speed needed to cover the distance with the given acceleration
   protected final int calcSteps(int accel, int distance) {
      int sum = 0;
      int v = 0;
      this.steps = 0;

      // Each pass adds accel to the speed and the speed to the distance, and counts 2 steps. With
      // accel 2 and distance 10, the sum runs 2, 6, 12, so the method returns -6 with steps 6. A
      // distance of 0 or less returns 0, and accel must be positive or the loop never ends.
      while(sum < distance) {
         sum += v += accel;
         this.steps += 2;
      }

      return -v;
   }

   protected final int getSteps() {
      return this.steps;
   }

   public int currentFrame() {
      return this.frames[this.frameIndex];
   }

   /**
    * Actors of different kinds that share a type through actorTypeMap use the same frame and image
    * data.
    */
   public short[] getFrameSet(int frameId) {
      int type = actorTypeMap[this.kind];
      return actorFrameData[type][frameId];
   }

   /**
    * Ids are 1-based and their sign is dropped, so 3 and -3 both read entry 2.
    */
   public short[] getHitBox(int imageId) {
      int type = actorTypeMap[this.kind];
      return actorImageData[type][Math.abs(imageId) - 1];
   }

   /**
    * The sign of an id changes only the effect code in drawActor, never which image is drawn.
    */
   public Image getImage(int imageId) {
      if(imageId < 0) {
         imageId = -imageId;
      }

      return actorImages[imageId];
   }

   /**
    * Reads three resources, each a tree of counts that each precede their entries. The read order
    * must match the file layout exactly. On failure the tables read so far keep their values,
    * later ones stay as they were, and allocBug in the log shows the last stage reached.
    */
   public static void loadData() {
      int allocBug = 0;

      try {
    	  // getResourceAsStream on a Class resolves a path that starts with a slash from the root
    	  // of the resources.
    	  DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/data/actorImage"));
         actorImageData = new short[dis.readInt()][][];

         int idx;
         int idx2;
         for(idx = 0; idx < actorImageData.length; ++idx) {
            actorImageData[idx] = new short[dis.readInt()][];

            for(idx2 = 0; idx2 < actorImageData[idx].length; ++idx2) {
               actorImageData[idx][idx2] = new short[dis.readInt()];

               for(int idx3 = 0; idx3 < actorImageData[idx][idx2].length; ++idx3) {
                  actorImageData[idx][idx2][idx3] = dis.readShort();
               }
            }
         }

         allocBug = 1;
         dis.close();
         dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/data/actorframe"));
        actorFrameData = new short[dis.readInt()][][];

         for(idx = 0; idx < actorFrameData.length; ++idx) {
            actorFrameData[idx] = new short[dis.readInt()][];

            for(idx2 = 0; idx2 < actorFrameData[idx].length; ++idx2) {
               actorFrameData[idx][idx2] = new short[dis.readInt()];

               for(int idx4 = 0; idx4 < actorFrameData[idx][idx2].length; ++idx4) {
                  actorFrameData[idx][idx2][idx4] = dis.readShort();
               }
            }
         }

         allocBug = 2;
         dis.close();
         dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/data/actor"));
         actorData = new short[dis.readInt()][][];

         for(idx = 0; idx < actorData.length; ++idx) {
            actorData[idx] = new short[dis.readInt()][];

            for(idx2 = 0; idx2 < actorData[idx].length; ++idx2) {
               actorData[idx][idx2] = new short[dis.readInt()];

               for(int idx5 = 0; idx5 < actorData[idx][idx2].length; ++idx5) {
                  actorData[idx][idx2][idx5] = dis.readShort();
               }
            }
         }

         allocBug = 3;
         // The remaining int tables continue from the same actor stream, in this fixed order.
         frameIndices = new int[dis.readInt()][][];

         for(idx = 0; idx < frameIndices.length; ++idx) {
            frameIndices[idx] = new int[dis.readInt()][];

            for(idx2 = 0; idx2 < frameIndices[idx].length; ++idx2) {
               frameIndices[idx][idx2] = new int[dis.readInt()];

               for(int idx6 = 0; idx6 < frameIndices[idx][idx2].length; ++idx6) {
                  frameIndices[idx][idx2][idx6] = dis.readInt();
               }
            }
         }

         allocBug = 4;
         collisionBoxes = new int[dis.readInt()][][];

         for(idx = 0; idx < collisionBoxes.length; ++idx) {
            collisionBoxes[idx] = new int[dis.readInt()][];

            for(idx2 = 0; idx2 < collisionBoxes[idx].length; ++idx2) {
               collisionBoxes[idx][idx2] = new int[dis.readInt()];

               for(int idx7 = 0; idx7 < collisionBoxes[idx][idx2].length; ++idx7) {
                  collisionBoxes[idx][idx2][idx7] = dis.readInt();
               }
            }
         }

         anchorData = new int[dis.readInt()][][];

         for(idx = 0; idx < anchorData.length; ++idx) {
            anchorData[idx] = new int[dis.readInt()][];

            for(idx2 = 0; idx2 < anchorData[idx].length; ++idx2) {
               anchorData[idx][idx2] = new int[dis.readInt()];

               for(int idx8 = 0; idx8 < anchorData[idx][idx2].length; ++idx8) {
                  anchorData[idx][idx2][idx8] = dis.readInt();
               }
            }
         }
         allocBug = 5;
         groups = new int[dis.readInt()][];

         for(idx = 0; idx < groups.length; ++idx) {
            groups[idx] = new int[dis.readInt()];

            for(idx2 = 0; idx2 < groups[idx].length; ++idx2) {
               groups[idx][idx2] = dis.readInt();
            }
         }

         actionMap = new int[dis.readInt()][];

         for(idx = 0; idx < actionMap.length; ++idx) {
            actionMap[idx] = new int[dis.readInt()];

            for(idx2 = 0; idx2 < actionMap[idx].length; ++idx2) {
               actionMap[idx][idx2] = dis.readInt();
            }
         }

         actorTypeMap = new int[dis.readInt()];

         for(idx = 0; idx < actorTypeMap.length; ++idx) {
            actorTypeMap[idx] = dis.readInt();
         }

         imageIds = new int[dis.readInt()][];

         for(idx = 0; idx < imageIds.length; ++idx) {
            imageIds[idx] = new int[dis.readInt()];

            for(idx2 = 0; idx2 < imageIds[idx].length; ++idx2) {
               imageIds[idx][idx2] = dis.readInt();
            }
         }

         soundIds = new int[dis.readInt()][];

         for(idx = 0; idx < soundIds.length; ++idx) {
            soundIds[idx] = new int[dis.readInt()];

            for(idx2 = 0; idx2 < soundIds[idx].length; ++idx2) {
               soundIds[idx][idx2] = dis.readInt();
            }
         }

         effectIds = new int[dis.readInt()][];

         for(idx = 0; idx < effectIds.length; ++idx) {
            effectIds[idx] = new int[dis.readInt()];

            for(idx2 = 0; idx2 < effectIds[idx].length; ++idx2) {
               effectIds[idx][idx2] = dis.readInt();
            }
         }

         dis.close();
      } catch (Exception e) {
          System.out.println("load error = " + e + ", bug= " + allocBug);
      }
   }

   /**
    * After this, loadData and loadImages must run again before actors are drawn. The actorImages
    * array stays allocated, with its entries cleared.
    */
   public static void unloadData() {
      actorImageData = null;
      actorFrameData = null;
      actorData = null;
      frameIndices = null;
      collisionBoxes = null;
      anchorData = null;
      groups = null;
      actionMap = null;
      actorTypeMap = null;
      imageIds = null;
      soundIds = null;
      effectIds = null;
      int idx;
      if(actorImages != null) {
         for(idx = 0; idx < actorImages.length; ++idx) {
            if(actorImages[idx] != null) {
               actorImages[idx] = null;
               
            }
         }
      }

   }

   /**
    * Needs imageIds from loadData. The first pass sizes actorImages by the largest id and
    * extraImages by the largest magnitude of a negative id.
    */
   public static void loadImages() {
      int maxId = 0;
      int maxExtra = 0;

      int idx;
      int idx2;
      for(idx = 0; idx < imageIds.length; ++idx) {
         for(idx2 = 0; idx2 < imageIds[idx].length; ++idx2) {
            int id;
            if((id = imageIds[idx][idx2]) > maxId) {
               maxId = id;
            }

            int eid;
            if(id < 0 && (eid = Math.abs(imageIds[idx][idx2])) > maxExtra) {
               maxExtra = eid;
            }
         }
      }

      actorImages = new Image[maxId + 1];
      extraImages = new Image[maxExtra];
      int kindIndex;
      // Every image in row 0 is loaded without a sign check.
      for(idx = 0; idx < imageIds[0].length; ++idx) {
         kindIndex = imageIds[0][idx];
         actorImages[kindIndex] = ImageUtil.loadImage("/actor/A" + kindIndex + ".png");
      }

      // Enemy.enemyData holds records Enemy.count wide, each starting with a kind; a length of 12
      // with count 4 gives three records, at 0, 4 and 8. Only non-negative ids that are not yet
      // loaded are fetched, so images that kinds share load once.
      for(idx = 0; idx < Enemy.enemyData.length / Enemy.count; ++idx) {
         short kind = Enemy.enemyData[idx * Enemy.count];

         for(idx2 = 0; idx2 < imageIds[kind].length; ++idx2) {
            int txtId;
            if((txtId = imageIds[kind][idx2]) >= 0 && actorImages[txtId] == null) {
               actorImages[txtId] = ImageUtil.loadImage("/actor/A" + txtId + ".png");
            }
         }
      }

   }
   
}

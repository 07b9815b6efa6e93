/*
 * Moving projectile and effect objects. loadData fills static per-kind tables and six images from
 * one binary resource. launch starts a kind 1 shot, update moves each object once per tick by kind
 * and state, and paint draws a ground shadow and then the current animation frame. Motion has
 * three parts applied in move: posX changes by velocity, posY (depth) by delay, and offsetY
 * (vertical offset from the ground line, negative upward) by direction. getHitBox and getHitInfo
 * give CollisionChecker the box and the data a struck target receives, and targetSide picks
 * whether the player or the actors are tested.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bullet extends Sprite {
	private static short[][][] partFrames = null;
	private static short[][][] animFrames = null;
	private static short[][][] sequences = null;
	private static int[][] hitBoxes = null;
	private static int[][] frameInfo = null;
	private static int[][] offsets = null;
	private int facing;
	/**
	 * 1 means the player is tested in CollisionChecker and 0 means the actors are; -1 matches
	 * neither test.
	 */
	int targetSide = -1;
	// -1 disables the hit box for that kind
	private int[] hitEnabled = new int[]{-1, 0, 0, 0, 0, -1};
	private static Image[] bulletImages;
	private short[] currentSequence;
	private boolean animating;
	
	static
	{
		int offsetData[][] = {
			{60,-200,0,100,-200,0,-60,-200,0,-100,-200,0},
			{60,-200,0,0,-200,-30,-60,-200,0,0,-200,30},
			{60,-200,-30,60,-200,0,60,-200,30},
			{-60,-200,-30,-60,-200,0,-60,-200,30}
		};
		// Six slots, matching the B0 to B5 images that loadData fills.
		bulletImages = new Image[6];
	}
	
	public Bullet() {
		this.state = -1;
	}

	/**
	 * Always launches kind 1 whatever the arguments. x and y are shifted by the kind 1 offsets,
	 * and startY becomes the depth posY.
	 */
	public final void launch(int group, int unusedA, int unusedB, int x, int y, int startY, int unusedC, int unusedD, int unusedE, int facing, int unusedF) {
		 System.out.println("t_type   = "+1);
		 this.frameIndex = 0;
		 this.group = group;
		 this.kind = 1;
         this.state = 0;
         this.facing = facing;
         // facing 0 moves left, otherwise right
         if (this.facing == 0) 
         {
        	 this.posX = x - offsets[1][0];
        	 // Horizontal speed starts at 5 in the facing direction, and update adds 1 per tick in
        	 // the same direction.
        	 this.velocity = -Math.abs(5);
         } 
         else 
         {
        	 this.posX = x + offsets[1][0];
        	 this.velocity = Math.abs(5);
         }
         // No vertical or depth motion at launch; update steers direction for kind 1 from then on.
         this.direction = 0;
         this.delay = 0;
         // spawn position
         this.offsetY = y + offsets[1][1];
         this.posY = startY;
         
         // hits the player in collision checks
         this.targetSide = 1;
         this.state = 0;
         this.frameIndex = this.state = 0;
         // Needs loadData first, since offsets and sequences are null until then.
         currentSequence = sequences[kind][state];
         animating = true;
	}

	/**
	 * Runs once per tick. Only kinds 4 and 1 call move, and kinds 2 and 3 do nothing here.
	 */
	public final void update() 
	{
		switch (kind) {
			case 4:
				this.direction++;
				this.move();
				if (this.offsetY >= 0) 
				{
					// bounce with a quarter of the speed
					this.direction  = -this.direction  >> 2;
					if (this.direction  == 0) 
					{
						GameState.shake(2, 6);
						this.state = -1;
					}
				}
				break;
				
			case 5:
				switch (this.state) 
				{
					case 0: // follows the player
						this.posX = GameState.player.posX;
						// Holding the last frame and clearing animating stops paint from
						// advancing, so the object rests on its final image.
						if (this.frameIndex >= this.currentSequence.length - 1) 
						{
							this.frameIndex = this.currentSequence.length - 1;
							this.animating = false;
							return;
							
						}
						
						break;
					
					case 1:
						System.out.println(new StringBuffer().append("y = ").append(this.offsetY).append("role.y = ").append(GameState.player.offsetY).toString());
						// Brings offsetY down 10 per tick until it reaches -20 or more: from -45
						// it goes to -35, then -25, then -15.
						if (this.offsetY < -20) 
						{
							this.offsetY += 10;
						}
						if (this.frameIndex >= currentSequence.length - 1) 
						{
							this.frameIndex = this.currentSequence.length - 1;
							this.animating = false;
							
						}
						break;
				}
				break;
			
			case 0:
				switch (this.state) 
				{
					case 0: // follows the player
						this.posX = GameState.player.posX;
						this.offsetY = 0;
						if (this.frameIndex >= this.currentSequence.length - 1) 
						{
							this.frameIndex = this.currentSequence.length - 1;
							this.animating = false;
							return;
						}
							
						break;
		
					case 1:
						if (this.offsetY < -20) 
						{
							this.offsetY += 10;
						}
						if (this.frameIndex >= currentSequence.length - 1) 
						{
							this.frameIndex = this.currentSequence.length - 1;
							this.animating = false;
							return;
						}
						break;
					
					case 2:
						// Rises 10 per tick, with no limit in this method.
						this.offsetY -= 10;
						if (this.frameIndex >= currentSequence.length - 1) 
						{
							this.frameIndex = this.currentSequence.length - 1;
							this.animating = false;
						}
						break;
				}
				break;
			
			case 1:
				// Speed grows by 1 each tick in its current sign: 5, 6, 7 for a right shot and -5,
				// -6, -7 for a left one.
				this.velocity += (this.velocity > 0) ? 1 : -1;
				// Acts like a spring around offsetY -20. At -20 or lower the vertical speed drops
				// by 2, pushing upward; above it gravity adds 1, so the shot bobs near that line.
				// Frames 1, 0 and 2 pick the image by height band.
				if (this.offsetY >= -20) 
				{
					if(this.offsetY >= -10){
						this.frameIndex = 1;
					} else {
						this.frameIndex = 0;
					}
					this.direction -=2;
				} 
				else 
				{
					this.frameIndex = 2;
					this.direction ++;
				}
				// leaving the screen deactivates the bullet
				if (this.posX < GameState.camX || this.posX > GameState.camX + GameState.screenW) 
				{
					this.state = -1;
					this.targetSide = -1;
				}
				this.move();
				break;
		}
	}

	private void move() {
		this.offsetY += this.direction;
		this.posX += this.velocity;
		this.posY += this.delay;
	}

	public final void paint(Graphics graphics) {
		Graphics gfx = graphics;
		Bullet bullet2 = this;
		gfx.setClip(0, 0, GameState.screenW, GameState.screenH);
		gfx.setColor(0);
		// The shadow is a 20 by 6 ellipse centred on posX and posY, ignoring offsetY, so it stays
		// on the ground while the object rises.
		gfx.fillArc(bullet2.posX - 10 - GameState.camX, bullet2.posY - 3 - GameState.camY,20, 6, 0, 360);
		gfx.setColor(0);
		Graphics gfx2 = graphics;
		Bullet bullet22 = this;
		if (bullet22.frameIndex >= 0) {
			int frameIdx = bullet22.currentSequence[bullet22.frameIndex];
			short[] frameSet = animFrames[bullet22.kind][frameIdx];
			for (int loop_a1 = 0; loop_a1 < frameSet.length >> 2; loop_a1++) {
				int flip = frameSet[(loop_a1 << 2) + 1];
				short[] numArray = partFrames[bullet22.kind][Math.abs(flip) - 1];
				// A positive reference draws the part unflipped (0), a negative one flipped (1).
				flip = frameSet[(loop_a1 << 2) + 1] > 0 ? 0 : frameSet[(loop_a1 << 2) + 1] < 0 ? 1 : -1;
				Image image = bulletImages[frameSet[loop_a1 << 2]];
				if (image != null) {
					// Any facing other than 0 moves right in launch, but only 1 is drawn here.
					switch (bullet22.facing) {
						case 0: // fire left
							// Mirrored around posX by subtracting both the part offset and the
							// part's extent numArray[2].
							ImageUtil.drawPartFlipped(gfx2, numArray, bullet22.posX - GameState.camX - frameSet[(loop_a1 << 2) + 2] - numArray[2], bullet22.posY + bullet22.offsetY - GameState.camY + frameSet[(loop_a1 << 2) + 3], flip, image);
							break;
						
						case 1:  // fire right
							ImageUtil.drawPart(gfx2, numArray, bullet22.posX - GameState.camX + frameSet[(loop_a1 << 2) + 2], bullet22.posY + bullet22.offsetY - GameState.camY + frameSet[(loop_a1 << 2) + 3], flip, image);
					}
				} 
				else
					System.out.println(new StringBuffer().append("3PIC NOT EXIST ERROR = ").append(frameSet[loop_a1 << 2]).toString());
			}
		}
		// When animating is false the index stays put, which is how update holds a final frame.
		// For kind 1, update sets the index every tick anyway.
		if (bullet22.animating) {
			bullet22.frameIndex++;
			if (this.frameIndex >= currentSequence.length) 
			{
				this.frameIndex = 0;
			}
		}
	}

	public final int[] getHitBox() {
		// Returns null for a disabled kind or an inactive object, and CollisionChecker skips null
		// boxes. Entry 4 is posY for the depth check.
		if (this.hitEnabled[this.kind] != -1) 
		{
			int[] box = hitBoxes[this.kind];
			if (this.isActive()) 
			{
				return new int[]{this.posX + box[0], this.posY + this.offsetY + box[1], box[2], box[3], this.posY};
			}
		}

		return null;
	}

	// x, offset y, y, direction, then the four frame info values of this kind
	public final int[] getHitInfo() {
		int[] result = new int[8];
		result[0] = this.posX;
		result[1] = this.offsetY;
		result[2] = this.posY;
		result[3] = this.facing;
		result[4] = frameInfo[kind][0];
		result[5] = frameInfo[kind][1];
		result[6] = frameInfo[kind][2];
		result[7] = frameInfo[kind][3];
		return result;
	}

	public final boolean isActive() {
		if (this.state != -1) 
		{
			return true;
		}

		return false;
	}

	/**
	 * Reads the tables in fixed file order, each as a count followed by count-prefixed arrays.
	 * Unlike the building loader, an IOException propagates to the caller, and the images are
	 * loaded only after every table has been read.
	 */
	public static void loadData() throws IOException 
	{
		DataInputStream inputStream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/data/bullet"));
		partFrames = new short[inputStream.readInt()][][];
		int loop_a1;
		int loop_a2;
		int loop_a3;
		
		for(loop_a1 = 0; loop_a1 < partFrames.length; loop_a1++)
		{
			partFrames[loop_a1] = new short[inputStream.readInt()][];
		
			for(loop_a2 = 0; loop_a2 < partFrames[loop_a1].length; loop_a2++)
			{
				partFrames[loop_a1][loop_a2] = new short[inputStream.readInt()];
			
				for(loop_a3 = 0; loop_a3 < partFrames[loop_a1][loop_a2].length; loop_a3++)
				{
					partFrames[loop_a1][loop_a2][loop_a3] = inputStream.readShort();
				}
			}
		}
		
		animFrames = new short[inputStream.readInt()][][];
		
		for(loop_a1 = 0; loop_a1 < animFrames.length; loop_a1++)
		{
			animFrames[loop_a1] = new short[inputStream.readInt()][];
	
			for(loop_a2 = 0; loop_a2 < animFrames[loop_a1].length; loop_a2++)
			{
				animFrames[loop_a1][loop_a2] = new short[inputStream.readInt()];
			
				for(loop_a3 = 0; loop_a3 < animFrames[loop_a1][loop_a2].length; loop_a3++)
				{
					animFrames[loop_a1][loop_a2][loop_a3] = inputStream.readShort();
				}
			}
		}
		
		sequences = new short[inputStream.readInt()][][];
		
		for(loop_a1 = 0; loop_a1 < sequences.length; loop_a1++)
		{
			sequences[loop_a1] = new short[inputStream.readInt()][];

			for(loop_a2= 0; loop_a2 < sequences[loop_a1].length; loop_a2++)
			{
				sequences[loop_a1][loop_a2] = new short[inputStream.readInt()];
		
				for(loop_a3 = 0; loop_a3< sequences[loop_a1][loop_a2].length; loop_a3++)
				{
					sequences[loop_a1][loop_a2][loop_a3] = inputStream.readShort();
				}
			}
		}
		
		hitBoxes = new int[inputStream.readInt()][];
		
		for(loop_a1 = 0; loop_a1 < hitBoxes.length; loop_a1++)
		{
			hitBoxes[loop_a1] = new int[inputStream.readInt()];
		
			for(loop_a2= 0; loop_a2 < hitBoxes[loop_a1].length; loop_a2++)
			{
				hitBoxes[loop_a1][loop_a2] = inputStream.readInt();
			}
		}

		frameInfo = new int[inputStream.readInt()][];
		
		for(loop_a1 = 0; loop_a1 < frameInfo.length; loop_a1++)
		{
			frameInfo[loop_a1] = new int[inputStream.readInt()];
			
			for(loop_a2 = 0; loop_a2 < frameInfo[loop_a1].length; loop_a2++)
			{
				frameInfo[loop_a1][loop_a2] = inputStream.readInt();
			}
		}
		
		offsets = new int[inputStream.readInt()][];
		for(loop_a1 = 0; loop_a1 < offsets.length; loop_a1++)
		{
			offsets[loop_a1] = new int[inputStream.readInt()];
			
			for(loop_a2 = 0; loop_a2 < offsets[loop_a1].length; loop_a2++)
			{
				offsets[loop_a1][loop_a2] = inputStream.readInt();
			}
		}
		
		inputStream.close();
		for(loop_a1 = 0; loop_a1 < bulletImages.length; loop_a1++)
		{
			// Loads B0.png to B5.png, one per slot.
			bulletImages[loop_a1] = ImageUtil.loadImage("/bullet/B" + loop_a1 + ".png");
		}
	}
}

/*
 * Animated building sprites. loadData fills static per-kind tables from one binary resource, and
 * fills the image slots for the current stage. init places an instance and picks its first
 * sequence; paint draws one animation frame per call and then steps to the next. Each animation is
 * a flat run of four-short part records (image slot, signed frame reference, x offset, y offset)
 * that paint resolves against the frame table and the image slots. getHitBox turns the kind's box
 * into world coordinates and appends posY as a depth value for the collision checks.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BuildSprite extends Sprite {
	/**
	 * Per kind, one short array per part, handed to the ImageUtil draw calls; entry 2 is
	 * subtracted when a part is drawn mirrored.
	 */
	private static short[][][] buildFrames = null;
	/**
	 * Per kind, animations stored as runs of four shorts per part. A frame reference of 3 names
	 * part 2 unflipped, and -3 names the same part flipped.
	 */
	private static short[][][] buildAnims = null;
	/**
	 * Per kind and state, the list of animation ids that paint cycles through.
	 */
	private static short[][][] buildSequences = null;
	/**
	 * Per kind, a box read as x offset, y offset, width, height.
	 */
	private static int[][] buildHitBoxes = null;
	private static int[] buildCosts = null;
	public static int[][][] extraData = null;
	private static int[][][] shapes = null;
	/**
	 * 0 draws mirrored and 1 draws normally; paint draws nothing for any other value.
	 */
	private int facing = 1;

	/**
	 * Indexed by the first short of each part record; slots not loaded for the current stage stay
	 * null.
	 */
	private static Image[] buildImages = new Image[23];

	private short[] currentSequence;

	public BuildSprite() {
		// -1 keeps a new instance inactive until init, so isActive returns false and paint skips
		// it.
		this.state = -1;
	}

	/**
	 * y is stored as offsetY and z as posY, and a part's screen y adds the two. State always ends
	 * at 0 here, so the sprite starts on sequence 0 of its kind.
	 */
	public final void init(int group, int type, int facing, int unusedA, int x,
			int y, int z, int unusedB) {
		this.group = group;
		this.kind = type;
		this.facing = facing;
		this.state = 0;
		this.posX = x;
		this.offsetY = y;
		this.posY = z;
		this.frameIndex = 0;
		this.frameIndex = 0;
		this.state = 0;
		if (this.state != -1) 
		{
			// Needs loadData first; a kind beyond the loaded table throws
			// ArrayIndexOutOfBoundsException.
			this.currentSequence = buildSequences[kind][state];
		}
	}

	public final void paint(Graphics graphics) {
		if (this.state != -1) 
		{
			Graphics gfx = graphics;
			if (this.frameIndex >= 0) 
			{
				short frameId = this.currentSequence[this.frameIndex];
				short[] frameSet = buildAnims[kind][frameId];

				// Each part takes four shorts, so length >> 2 is the part count: a record of 12
				// shorts draws 3 parts, the second reading entries 4 to 7.
				for (int loop_a1 = 0; loop_a1 < frameSet.length >> 2; loop_a1++) {
					int fIndex = frameSet[(loop_a1 << 2) + 1];
					short[] frame = buildFrames[kind][Math.abs(fIndex) - 1];
					// Reduces the signed reference to a flip flag: positive gives 0, negative
					// gives 1, zero gives -1.
					fIndex = frameSet[(loop_a1 << 2) + 1] > 0 ? 0 : frameSet[(loop_a1 << 2) + 1] < 0 ? 1
							: -1;
					Image image = buildImages[frameSet[loop_a1 << 2]];

					if (image != null) 
					{
						switch (this.facing) 
						{
							case 0: // left facing
								// Mirrored around posX: the part offset and the part's extent
								// frame[2] are subtracted instead of added. A part whose left edge
								// sits 10 right of posX when facing right ends with its right edge
								// 10 left of posX.
								ImageUtil.drawPartFlipped(gfx, frame,
										(this.posX - GameState.camX)
												- frameSet[(loop_a1 << 2) + 2]
												- frame[2], (this.posY
												+ this.offsetY - GameState.camY)
												+ frameSet[(loop_a1 << 2) + 3],
										fIndex, image);
								break;
		
							case 1: // right facing
								ImageUtil.drawPart(
										gfx,
										frame,
										(posX - GameState.camX)
												+ frameSet[(loop_a1 << 2) + 2],
										(posY + offsetY - GameState.camY)
												+ frameSet[(loop_a1 << 2) + 3],
										fIndex, image);
						}
					} 
					else 
					{
						// A missing image only logs, and the remaining parts of the frame still
						// draw.
						System.out.println(new StringBuffer().append("2PIC NOT EXIST ERROR = ").append(frameSet[loop_a1 << 2]).toString());
					}
				}
			}

			// The sequence loops: with 4 entries the index runs 0, 1, 2, 3, 0, one step per paint
			// call.
			frameIndex++;
			if (this.frameIndex >= this.currentSequence.length) 
			{
				this.frameIndex = 0;
			}

			gfx = graphics;
			// Resets the clip to the whole screen, whatever clip the part drawing left behind.
			gfx.setClip(0, 0, GameState.screenW,
					GameState.screenH);
			gfx.setColor(0);
			getHitBox();
		}
	}

	public final int[] getHitBox() 
	{
		int[] box = buildHitBoxes[kind];
		// Entry 4 is posY alone, which CollisionChecker compares between boxes to require near
		// depths. Entry 1 adds offsetY, so the box follows the drawn height.
		return new int[] { posX + box[0], posY + offsetY + box[1], box[2],
				box[3], posY };

	}

	public final boolean isActive() {
		if (this.state != -1) {
			return true;
		}

		return false;
	}

	/**
	 * Reads the tables in a fixed file order, each as a count followed by count-prefixed arrays,
	 * so the resource format and this order must stay in step. phase records the last finished
	 * table and is printed with any exception. The catch does not stop the image loading below,
	 * and tables after a failure keep their previous values.
	 */
	public static void loadData() 
	{
		int loop_a1;
		int loop_a2;
		int loop_a3;
		int phase = 0;
		
		try 
		{
			DataInputStream inputStream = new DataInputStream(Runtime
					.getRuntime().getClass().getResourceAsStream("/res/data/build"));
			
			buildFrames = new short[inputStream.readInt()][][];
			for (loop_a1 = 0; loop_a1 < buildFrames.length; loop_a1++) 
			{
				buildFrames[loop_a1] = new short[inputStream.readInt()][];

				for (loop_a2 = 0; loop_a2 < buildFrames[loop_a1].length; loop_a2++) 
				{
					buildFrames[loop_a1][loop_a2] = new short[inputStream.readInt()];
					for (loop_a3 = 0; loop_a3 < buildFrames[loop_a1][loop_a2].length; loop_a3++) 
					{
						buildFrames[loop_a1][loop_a2][loop_a3] = inputStream.readShort();
					}
				}
			}
			phase = 1;

			buildAnims = new short[inputStream.readInt()][][];
			for (loop_a1 = 0; loop_a1 < buildAnims.length; loop_a1++) 
			{
				buildAnims[loop_a1] = new short[inputStream.readInt()][];
			
				for (loop_a2 = 0; loop_a2 < buildAnims[loop_a1].length; loop_a2++) 
				{
					buildAnims[loop_a1][loop_a2] = new short[inputStream.readInt()];

					for (loop_a3 = 0; loop_a3 < buildAnims[loop_a1][loop_a2].length; loop_a3++) 
					{
						buildAnims[loop_a1][loop_a2][loop_a3] = inputStream.readShort();
					}
				}
			}
			phase = 2;
			
			buildSequences = new short[inputStream.readInt()][][];
			
			for (loop_a1 = 0; loop_a1 < buildSequences.length; loop_a1++) 
			{
				buildSequences[loop_a1] = new short[inputStream.readInt()][];
				
				for (loop_a2 = 0; loop_a2 < buildSequences[loop_a1].length; loop_a2++) 
				{
					buildSequences[loop_a1][loop_a2] = new short[inputStream.readInt()];
			
					for (loop_a3 = 0; loop_a3 < buildSequences[loop_a1][loop_a2].length; loop_a3++) 
					{
						buildSequences[loop_a1][loop_a2][loop_a3] = inputStream
								.readShort();
					}
				}
			}
			phase = 3;
			buildHitBoxes = new int[inputStream.readInt()][];
			
			for (loop_a1 = 0; loop_a1 < buildHitBoxes.length; loop_a1++) 
			{
				buildHitBoxes[loop_a1] = new int[inputStream.readInt()];
				
				for (loop_a2 = 0; loop_a2 < buildHitBoxes[loop_a1].length; loop_a2++) 
				{
					buildHitBoxes[loop_a1][loop_a2] = inputStream.readInt();
				}
			}
			phase = 5;
			
			buildCosts = new int[inputStream.readInt()];
			for (loop_a2 = 0; loop_a2 < buildCosts.length; loop_a2++) 
			{
				buildCosts[loop_a2] = inputStream.readInt();
			}
			phase = 6;
			extraData = new int[inputStream.readInt()][][];
			for (loop_a2 = 0; loop_a2 < extraData.length; loop_a2++) 
			{
				extraData[loop_a2] = new int[inputStream.readInt()][];

				for (loop_a3 = 0; loop_a3 < extraData[loop_a2].length; loop_a3++) 
				{
					extraData[loop_a2][loop_a3] = new int[inputStream
							.readInt()];
					
					for (int loop_a4 = 0; loop_a4 < extraData[loop_a2][loop_a3].length; loop_a4++) 
					{
						extraData[loop_a2][loop_a3][loop_a4] = inputStream
								.readInt();
					}
				}
			}
			// Read while phase still shows 6, so a failure here reports the same phase as a
			// failure in extraData.
			shapes = new int[inputStream.readInt()][][];
			
			for (loop_a2 = 0; loop_a2 < shapes.length; loop_a2++) 
			{
				shapes[loop_a2] = new int[inputStream.readInt()][];

				for (loop_a3 = 0; loop_a3 < shapes[loop_a2].length; loop_a3++) 
				{
					shapes[loop_a2][loop_a3] = new int[inputStream.readInt()];
					
					for (int loop_a4 = 0; loop_a4 < shapes[loop_a2][loop_a3].length; loop_a4++) 
					{
						shapes[loop_a2][loop_a3][loop_a4] = inputStream
								.readInt();
					}
				}
			}
			phase = 7;
			inputStream.close();
			
		} catch (Exception e) 
		{
			System.out.println(new StringBuffer().append("load_Build_Data_error").append(e).append(phase).toString());
		}
		// Clearing every slot first drops the previous world's images, leaving only the set for
		// the current stage and stageIndex.
		for (loop_a1 = 0; loop_a1 < buildImages.length; loop_a1++) 
		{
			buildImages[loop_a1] = null;
		}
		// only the images of the current world are loaded
		if (GameState.stage == 0) {
			buildImages[13] = ImageUtil.loadImage("/build/13.png");
			buildImages[14] = ImageUtil.loadImage("/build/14.png");
			buildImages[15] = ImageUtil.loadImage("/build/15.png");
			buildImages[17] = ImageUtil.loadImage("/build/17.png");
			buildImages[21] = ImageUtil.loadImage("/build/21.png");
		}
		
		// Stage 1 is split by stageIndex 0 to 3. Any other pairing loads no images, and paint
		// logs each missing part.
		if (GameState.stage == 1 && GameState.stageIndex == 0) {
			buildImages[4] = ImageUtil.loadImage("/build/4.png");
			buildImages[5] = ImageUtil.loadImage("/build/5.png");
			buildImages[6] = ImageUtil.loadImage("/build/6.png");
		}
		
		if (GameState.stage == 1 && GameState.stageIndex == 1) {
			buildImages[7] = ImageUtil.loadImage("/build/7.png");
			buildImages[8] = ImageUtil.loadImage("/build/8.png");
		}
		
		if (GameState.stage == 1 && GameState.stageIndex == 2) {
			buildImages[9] = ImageUtil.loadImage("/build/9.png");
			buildImages[10] = ImageUtil.loadImage("/build/10.png");
		}
		
		if (GameState.stage == 1 && GameState.stageIndex == 3) {
			buildImages[11] = ImageUtil.loadImage("/build/11.png");
			buildImages[12] = ImageUtil.loadImage("/build/12.png");
		}
		
		if (GameState.stage == 2) {
			buildImages[18] = ImageUtil.loadImage("/build/18.png");
			buildImages[19] = ImageUtil.loadImage("/build/19.png");
			buildImages[20] = ImageUtil.loadImage("/build/20.png");
		}
		
		if (GameState.stage == 3) {
			buildImages[0] = ImageUtil.loadImage("/build/0.png");
			buildImages[1] = ImageUtil.loadImage("/build/1.png");
			buildImages[2] = ImageUtil.loadImage("/build/2.png");
			buildImages[3] = ImageUtil.loadImage("/build/3.png");
			buildImages[16] = ImageUtil.loadImage("/build/16.png");
			buildImages[22] = ImageUtil.loadImage("/build/22.png");
		}
	}
}

/**
 * Runs one collision pass over the shared GameState objects in a fixed order: player attack
 * against actors, actor attacks against the player, bullets against actors and then against the
 * player, exit markers, NPC proximity, pickups, exit markers again, building barriers and hazards.
 * Hits are reported through flags and pending hit data (setStruck, setLandedHit, setPendingHit)
 * for the objects to act on, while pickups, barriers and hazards change state or positions
 * directly. Boxes are int arrays of x, y, width, height and depth, and a hit needs the rectangles
 * to overlap and the depths to differ by at most 10. A RuntimeException ends the pass early and is
 * printed rather than propagated.
 */
public final class CollisionChecker {
	private static GameState game;

	/**
	 * Counts actors hit by the player's current attack. It is reset only on passes where the
	 * player has an attack box, so otherwise it keeps its old value.
	 */
	static int hitCount = 0;
	/**
	 * Largest depth difference, in the units of box entry 4, that still counts as a hit for the
	 * player's attacks.
	 */
	static int hitTolerance = 10;

	static void checkCollisions(GameState gameState) {
		game = gameState;
		try {
			// player attack box vs others
			int[] attackRect;
			if ((attackRect = GameState.player.getAttackBox()) != null) 
			{
				hitCount = 0;
				for (int i = 0; i < GameState.monsterArr.length; i++) 
				{
					// The flag is cleared before testing, so this check leaves struck set only on
					// actors it hits.
					GameState.monsterArr[i].setStruck(false);
					if (GameState.monsterArr[i].isActive()
							&& GameState.monsterArr[i].isTargetable()) 
					{
						int[] bodyRect = GameState.monsterArr[i].getBodyBox();
						boolean l = true;
						
						if ((l = intersects(attackRect, bodyRect))) 
						{
							// Depth check: an attack depth of 100 against a body depth of 108
							// hits, because 8 is within 10; against 115 it misses.
							l = Math.abs(attackRect[4]	- bodyRect[4]) <= hitTolerance;
						}
						
						if (l) 
						{
							GameState.player.setLandedHit(true);
							GameState.monsterArr[i].setPendingHit(GameState.player
									.getHitInfo());
							GameState.monsterArr[i].setStruck(true);
							hitCount++;
						}
					}
				}
			}
			
			// others attack box vs player
			for (int i = 0; i < GameState.monsterArr.length; i++) 
			{
				// Every actor's landedHit is cleared each pass, so only actors that land a hit now end
				// up with it set.
				GameState.monsterArr[i].setLandedHit(false);
				
				if (GameState.monsterArr[i].isActive()	&& 
					GameState.monsterArr[i].isArmed()	&& 
					GameState.player.canAct()) 
				{
					int[] attackRect2;
					// check attack
					if ((attackRect2 = GameState.monsterArr[i].getAttackBox()) != null) 
					{
						int[] bodyRect = GameState.player.getBodyBox();
						boolean l = true;
						if ((l = intersects(attackRect2, bodyRect))) 
						{
							int yRange = 10;
							l = Math.abs(attackRect2[4] - bodyRect[4]) <= yRange;
						}
						if (l) 
						{
							GameState.monsterArr[i].setLandedHit(true);
							// Actors are tested in array order and each hit replaces the player's
							// pending hit, so the last actor that hits decides what the player
							// receives.
							GameState.player.setPendingHit(GameState.monsterArr[i].getHitInfo());
							GameState.player.setStruck(true);
						}
					}
				}
			}

			// bullet vs NPC
			for (int i = 0; i < GameState.missileArr.length; i++) 
			{
				
				int[] bulletRect;
				// targetSide selects the target: 0 hits actors here, and 1 hits the player in the next
				// loop.
				if ((bulletRect = GameState.missileArr[i].getHitBox()) != null && GameState.missileArr[i].targetSide == 0) 
				{
					for (int j = 0; j < GameState.monsterArr.length; j++) 
					{
						// Every qualifying bullet clears the struck flag of all actors before its
						// own test. After this loop an actor keeps struck only if the last such
						// bullet hit it.
						GameState.monsterArr[j].setStruck(false);
						if (GameState.monsterArr[j].isActive() && GameState.monsterArr[j].isTargetable()) 
						{
							int[] bodyRect = GameState.monsterArr[j].getBodyBox();
							boolean l;
							if (l = intersects(bulletRect, bodyRect)) 
							{
								int yRange_ = 10;
								l = Math.abs(bulletRect[4] - bodyRect[4]) <= yRange_;
							}
							if (l) 
							{
								GameState.monsterArr[j].setPendingHit(GameState.missileArr[i].getHitInfo());
								GameState.monsterArr[j].setStruck(true);
							}
						}
					}
				}
			}
			
			// bullet vs player
			for (int i = 0; i < GameState.missileArr.length; i++) 
			{
				int[] bulletRect;
				// Like the actor attack loop, this needs the player to be able to act; the loop
				// above has no such condition.
				if (GameState.missileArr[i].isActive() && GameState.player.canAct() && GameState.missileArr[i].targetSide == 1) 
				{
					if ((bulletRect = GameState.missileArr[i].getHitBox()) != null) 
					{
						int[] bodyRect = GameState.player.getBodyBox();
						boolean l;
						if ((l = intersects(bulletRect, bodyRect))) 
						{
							int yRange_ = 10;
							l = Math.abs(bulletRect[4] - bodyRect[4]) <= yRange_;
						}
						if (l) {
							System.out.println("cccccccccccccccccccccc");
							GameState.player.setPendingHit(GameState.missileArr[i].getHitInfo());
							GameState.player.setStruck(true);
						}
					}
				}
			}
			
			// check target collision
			checkExits();

			// collision check between NPC and hero
			for (int i = 0; i < GameState.npcArr.length; i++) 
			{
				// An NPC has playerNear only while the player's offsetY is 0 or more.
				if (GameState.npcArr[i].isActive() && 
					GameState.npcArr[i].isNear(GameState.player.posX, GameState.player.posY, 20) && 
					GameState.player.offsetY >= 0) 
				{
					GameState.npcArr[i].setPlayerNear(true);
				} 
				else 
				{
					GameState.npcArr[i].setPlayerNear(false);
				}
			}

			// item check
			for (int i = 0; i < GameState.pickupArr.length; i++) 
			{
				int[] attackRect3;
				if ((attackRect3 = GameState.pickupArr[i].getHitBox()) != null && GameState.pickupArr[i].isActive() && GameState.pickupArr[i].taken != -2) 
				{
					int[] bodyRect = GameState.player.getBodyBox();
					boolean l = true;
					if ((l = intersects(attackRect3, bodyRect))) 
					{
						int _yRange = 10;
						l = Math.abs(attackRect3[4] - bodyRect[4]) <= _yRange;
					}
					if (l) 
					{
						// Kinds 0 to 4 add gold and kinds 5 to 16 add health, each by
						// Pickup.amounts[kind]. A higher kind adds nothing but is still set to
						// state -2.
						if (GameState.pickupArr[i].kind <= 4) 
						{
							// gold
							GameState.player.setGold(GameState.player.getGold() + Pickup.amounts[GameState.pickupArr[i].kind]);
						} 
						else if (GameState.pickupArr[i].kind <= 11) 
						{
							// HP 
							GameState.player.setHealth(GameState.player.getHealth() + Pickup.amounts[GameState.pickupArr[i].kind]);
						} 
						else if (GameState.pickupArr[i].kind <= 16) 
						{
							GameState.player.setHealth(GameState.player.getHealth() + Pickup.amounts[GameState.pickupArr[i].kind]);
						}
						GameState.pickupArr[i].setState(-2);
					}
				}
			}

			// check target collision again
			checkExits();
			
			// trigger in event
			for (int i = 0; i < GameState.buildArr.length; i++) 
			{
				int[] triggerRect;
				if (GameState.buildArr[i].isActive()) 
				{
					triggerRect = GameState.buildArr[i].getHitBox();
					int[] bodyRect = GameState.player.getBodyBox();
					
					// Kind 2 acts as a wall at the box's left edge. With box x 500, the player's
					// posX is held at 480 and active actors stop at 500.
					if (GameState.buildArr[i].kind == 2) 
					{
						if (GameState.player.posX >= triggerRect[0] - 20) 
						{
							GameState.player.posX = triggerRect[0] - 20;
						}
						for (int j = 0; j < GameState.monsterArr.length; j++) 
						{
							if (GameState.monsterArr[j].isActive()) 
							{
								if (GameState.monsterArr[j].posX >= triggerRect[0]) 
								{
									GameState.monsterArr[j].posX = triggerRect[0];
								}
							}
						}
					}
					if (GameState.buildArr[i].kind == 21) 
					{
						// Kinds 21 and 22 push anything left of the box's right edge and above its
						// bottom edge down to that bottom edge. posY is compared with a box y that
						// includes the building's offsetY.
						if (GameState.player.posX <= triggerRect[0] + triggerRect[2] && GameState.player.posY < triggerRect[1] + triggerRect[3]) 
						{
							GameState.player.posY = triggerRect[1] + triggerRect[3];
						}
					}
					
					if (GameState.buildArr[i].kind == 22) 
					{
						// Unlike kind 2, this moves every actor, active or not.
						for (int j = 0; j < GameState.monsterArr.length; j++) 
						{
							if (GameState.monsterArr[j].posX <= triggerRect[0] + triggerRect[2] && GameState.monsterArr[j].posY < triggerRect[1] + triggerRect[3]) 
							{
								GameState.monsterArr[j].posY = triggerRect[1] + triggerRect[3];
							}
						}
						if (GameState.player.posX <= triggerRect[0] + triggerRect[2] && GameState.player.posY < triggerRect[1] + triggerRect[3]) 
						{
							GameState.player.posY = triggerRect[1]+ triggerRect[3];
						}
					}
				}
			}
			
			// trigger check
			for (int i = 0; i < GameState.hazards.length; i++) 
			{
				int[] trapZone;
				// Only hazards in state 5 are tested, against the player's body box.
				if (GameState.hazards[i].state == 5) 
				{
					int[] playerHitbox = GameState.player.getBodyBox();
					trapZone = GameState.hazards[i].getHitBox();
					
					// Tests overlap only, with no depth check, unlike the hit tests above.
					if (playerHitbox != null	&& trapZone != null	&& intersects(playerHitbox, trapZone)) 
					{
						GameState.hazards[i].trigger();
					}
				}
			}
		} 
		catch (RuntimeException ex) 
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Recomputes each active marker's touched flag from its overlap with the player's body box.
	 */
	private static void checkExits() {
		// Inactive markers keep whatever touched value they had before.
		int i = 0;
		
		while (i < GameState.exitArr.length)
		{
			if (GameState.exitArr[i].isActive()) 
			{
				int[] triggerRect = GameState.exitArr[i].getBounds();
				int[] bodyRect;
				
				if (intersects((bodyRect = GameState.player.getBodyBox()),triggerRect)) 
				{
					GameState.exitArr[i].setTouched(true);
				} 
				else 
				{
					GameState.exitArr[i].setTouched(false);
				}
			}
			i++;
		}
	}

	/**
	 * Strict comparisons mean boxes that only touch do not overlap: x 0 width 10 against x 10
	 * gives 10 > 10, which is false. A null box on either side also gives false.
	 */
	private static boolean intersects(int[] rect1, int[] rect2) {
		if (rect1 != null && rect2 != null) {
			return rect1[0] < rect2[0] + rect2[2] && rect1[0] + rect1[2] > rect2[0]	&& rect1[1] < rect2[1] + rect2[3] && rect1[1] + rect1[3] > rect2[1];
		}
		
		return false;
	}
}

/*
 * Runs one enemy through its life: spawn resets it and starts the entry state, update applies
 * physics, hit reactions and per-state timers each tick, and render draws it and then picks its
 * next action. Hits arrive through pendingHit and isStruck; update consumes them, picks a
 * knockback from the behaviour code, and sends the enemy airborne or into hit stun. When an
 * animation ends and canMove is true, render runs the queued action or idle and then calls think.
 * think picks walking or attacking by the AI type from thinkTypes, and multi-step patterns go
 * through attackPattern. Death runs state 2, which grants experience, gold, a score popup and a
 * pickup, then frees the enemy; loadInfo loads the per-stage enemy data into the static arrays.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Within this class, state is -1 before spawn and after death and 0 while active, and actionIndex
 * holds the current behaviour state handled by setState and update.
 */
public final class Enemy extends Actor {
  /**
   * Read only by updateEntry: 0 makes spawned enemies walk in along depth, and any other value,
   * including the initial -1, makes them drop in under gravity.
   */
  static int entryMode = -1;
  /**
   * Pickup table indexed by kind. Non-elites take one random entry, and -1 means no pickup, so the
   * kind 2 row (8 entries, 3 of them -1) drops nothing 3 times in 8. Elites hand the whole row to
   * Pickup.drop.
   */
  private int[][] drops = new int[][]{new int[0], new int[]{11, 3, 3}, new int[]{2, 2, 2, 2, -1, -1, -1, 6}, new int[]{15, 4, 4, 4, 4}, new int[]{2, 2, 2, 2, -1, -1, -1, 6}, new int[]{16, 15, 3, 4, 5, -1, -1, 12}, new int[]{2, 2, 2, 14, 1, -1, -1, 7}, new int[]{1, 16, 16}, new int[]{10, 0, 0, 12}, new int[]{2, 2, 2, 14, 6}, new int[]{0, 0, 0, 0, 7, 8, 13, 9}, new int[]{2, 2, 2, 14, -1, -1, 6}, new int[]{1, 5, 0}};
  /**
   * Indexed by kind - 1 and used for both the gold reward and the popup text: kind 1 gives
   * pointValues[0] = 300, kind 3 gives 10.
   */
  private int[] pointValues = new int[]{300, 30, 10, 50, 30, 40, 150, 450, 1000, 500, 20, 250};
  /**
   * Taken from the first int of the enemyInfoSkip resource in loadInfo.
   */
  static int count = 0;
  /**
   * Shorts for the most recently loaded stage; each loadData call replaces the whole array.
   */
  static short[] enemyData = null;
  /**
   * Byte offset of each stage's block inside the enemyInfo resource, filled by loadInfo and used
   * by loadData.
   */
  private static int[] skipOffsets = null;

  /**
   * True when spawn receives eliteLevel >= 0. Elites get longer invincibility, always go airborne
   * when hit, think with a bonus, and drop their whole pickup row.
   */
  private boolean isElite = false;
  /**
   * Set to true in update whenever a pending hit is applied.
   */
  boolean justHit = false;
  /**
   * Distance budget for states 9 and 10: each tick removes |velocity|, and once it reaches 0 the
   * enemy may act again.
   */
  private int chaseTimer;
  /**
   * Set when an elite enters the death state 2.
   */
  static boolean eliteKilled = false;
  static int talkTimer;
  /**
   * While true, render skips think, so enemies stop deciding but keep animating and finishing
   * moves already started.
   */
  static boolean talkPending;
  /**
   * Adds to the 20% base chance of the sidestep branch in think types 0 and 2. It is set to 60
   * after an attack (80% chance), then falls by 10 per sidestep while still >= 0, so it bottoms
   * out at -10 (10%).
   */
  private int cooldown = 0;

  /**
   * A new enemy is inactive (state -1) until spawn. setState is not called here, so no frames are
   * loaded yet.
   */
  public Enemy() {
    this.actionIndex = 2;
    this.state = -1;
  }

  /**
   * Only the sign of eliteLevel matters: >= 0 makes an elite and -1 a normal enemy. The call must
   * come before the first update, because the entry state and its fall velocity are set here.
   */
  public final void spawn(int group, int kind, int variant, int posX, int offsetY, int posY, int facing, int maxHealth, int eliteLevel) {
    this.state = 0;
    this.group = group;
    this.kind = kind;
    this.frameIndex = 0;
    this.setFacing(facing, true);
    this.posX = posX;
    this.offsetY = offsetY;
    this.posY = posY;
    // sizes stores a width and height pair per kind. Kind 3 reads entries 6 and 7.
    this.width = sizes[kind << 1];
    this.height = sizes[(kind << 1) + 1];
    this.setMaxHealth(maxHealth);
    this.setHealth(maxHealth);
    this.setDefense(0);
    this.setVisible(true);
    // Elite spawns set GameState.canBossTalk, other spawns set GameState.canTalk.
    this.isElite = eliteLevel >= 0;
    if(this.isElite) {
      GameState.canBossTalk = true;
    } else {
      GameState.canTalk = true;
    }

    // invincibleDuration is copied into invincibleTimer on each landing in state 5.
    this.invincibleDuration = 5;
    if(isElite) {
      this.invincibleDuration = 10;
    }

    this.stunTimer = 0;
    this.canMove = true;
    // Reset on every spawn so that a reused enemy blinks the full ten ticks at its next death.
    this.blinkCount = 10;
    // State 20 sets gravity 2 and a starting vertical speed with canMove false, so render cannot
    // replace it until updateEntry lands the enemy.
    this.setState(20);
  }

  /**
   * Loads the frame set for this kind and state from groups, restarts at frame 0, then applies the
   * state's side effects. Velocity arguments run in the order move uses them: X speed, height
   * speed, depth speed.
   */
  public final void setState(int newState) {
    this.frameIndex = 0;
    this.actionIndex = newState;
    this.setFrames(actorData[this.kind], groups[this.kind][this.actionIndex]);
    switch(this.actionIndex) {
      // Idle clears stun, stops all motion and lets render choose again.
      case 0:
        this.stunTimer = 0;
        this.canMove = true;
        this.setVelocity(0, 0, 0);
        return;
      case 1:
      default:
        break;
      // Death. Experience goes up by 10, and on reaching the threshold the level rises and
      // experience restarts at 0 with no carry-over: 95 of 100 becomes 105, so the level goes up
      // and experience becomes 0.
      case 2:
        PlayerCharacter player = GameState.player;
        player.experience = player.experience + 10;
        if(player.experience >= player.experienceThreshold) {
          ++player.level;
          player.experience = 0;
          player.upgradePending = true;
        }

        GameState.player.setGold(GameState.player.getGold() + pointValues[this.kind - 1]);
        int popupSlot;
        // The popup is skipped if the array is null or every slot is busy, but the gold has
        // already been added.
        if(GameState.popupArr != null && (popupSlot = GameState.findFreeSlot(GameState.popupArr)) != -1) {
          GameState.popupArr[popupSlot].show(popupSlot, 5, this.posX, this.offsetY, this.posY, this.offsetY, String.valueOf(pointValues[this.kind - 1]), this.kind);
        }

        // An elite's death calls GameState.retargetEnemies(true) before this enemy is hidden.
        if(isElite) {
          GameState.retargetEnemies(true);
        }

        // state -1 marks the slot as free again, and setVisible(false) stops render from drawing
        // it.
        this.setVisible(false);
        this.state = -1;
        if(isElite) {
          eliteKilled = true;
          Pickup.drop(this.posX, this.offsetY, this.posY, this.drops[this.kind]);
        } else {
          int effectSlot;
          int effectStep;
          // The random pick happens only after a free slot is found. A -1 entry or a full array
          // means no pickup appears.
          if(GameState.pickupArr != null && (effectSlot = GameState.findFreeSlot(GameState.pickupArr)) != -1 && (effectStep = this.drops[this.kind][ImageUtil.randomInt(this.drops[this.kind].length)]) != -1) {
            GameState.pickupArr[effectSlot].show(effectSlot, effectStep, this.posX, this.offsetY, this.posY);
          }
        }
        break;
      // Hit-stun, airborne and landing states start from a standstill. Update's hit code sets
      // launch velocities after calling setState.
      case 3:
      case 4:
      case 5:
        this.setVelocity(0, 0, 0);
        return;
      // Attack states call markArmed when they begin. State 11 does too, although update moves it
      // on to state 10 right away.
      case 6:
      case 7:
      case 8:
      case 9:
      case 11:
        this.markArmed();
        return;
      case 10:
        return;
      // Entry fall: canMove false keeps render from replacing the state until updateEntry sees the
      // landing.
      case 20:
        this.setGravity(2);
        this.setVelocity(0, 4, 0);
        this.canMove = false;
    }

  }

  /**
   * Applies one tick of velocity. Height changes freely, with negative offsetY meaning off the
   * ground. X is not bounded here. A depth step is applied only if GameState.inGround accepts the
   * new posY; otherwise that step is dropped.
   */
  private void move() {
    this.offsetY = this.offsetY + this.direction;
    this.posX = this.posX + this.velocity;
    if(GameState.inGround(this.posY + this.delay)) {
      this.posY = this.posY + this.delay;
    }

  }

  /**
   * Per-tick logic, in order: hit shake, the pending hit, the invincibility countdown, then the
   * current state's behaviour. Effect timers update at the end in every case, shaking included.
   */
  public final void update() {
    Enemy enemy = this;
    boolean result;
    // result is true on a shaking tick, which skips hit handling and state behaviour for that
    // tick.
    if(this.shakeTimer <= 0) {
      this.shakeTimer = 0;
      result = false;
    } else {
      int shake = 0;
      // Hit shake: while shakeTimer counts down, posX moves ±1 by its parity. Facing 0
      // from shakeTimer 2 gives +1 then -1, so the enemy ends where it started.
      switch(enemy.facing) {
        case 0:
          if(enemy.shakeTimer % 2 != 0) {
            shake = -1;
          } else {
            shake = 1;
          }
          break;
        case 1:
          if(enemy.shakeTimer % 2 == 0) {
            shake = -1;
          } else {
            shake = 1;
          }
      }

      enemy.posX = enemy.posX + shake;
      --enemy.shakeTimer;
      // Steps frameIndex back by one on each shaking tick.
      --enemy.frameIndex;
      result = true;
    }

    if(!result) {
      // The hit stored in pendingHit is applied once; setStruck(false) at the end consumes it.
      if(this.isStruck()) {
        this.justHit = true;
        // pendingHit: [0] is the attacker's X, [4] the damage and [5] the
        // knockback behaviour.
        int targetX = this.pendingHit[0];
        int damage = this.pendingHit[4];
        int behavior = this.pendingHit[5];
        // Facing is set from which side the attacker's X lies on; equal X keeps the current
        // facing.
        if(enemy.posX < targetX) {
          enemy.setFacing(0, false);
        } else if(enemy.posX > targetX) {
          enemy.setFacing(1, false);
        }

        // facingValue and jumpVelocity are passed to both hit effects at the end. Behaviour 3
        // randomises the facing, and behaviours 3 and 4 soften the jump value.
        int facingValue = enemy.facing;
        int jumpVelocity = -30;
        // Two ticks of shake come before the knockback motion starts.
        enemy.shakeTimer = 2;
        enemy.takeDamage(damage);
        // Elites always go to the airborne state 4. Others go airborne only when defaultValue()
        // returns 0 and otherwise go straight back to idle 0.
        int nextState = 0;
        if(!enemy.isElite) {
          switch(this.defaultValue()) {
            case 0:
              nextState = 4;
          }
        } else {
          nextState = 4;
        }

        // Every knockback behaviour sets stage.targetBarTimer to 60 and clears canMove, so render
        // cannot interrupt the knockback.
        switch(behavior) {
          // A defeated enemy is launched and a survivor goes into hit stun. An enemy already
          // airborne is relaunched anyway, whatever its health, which overrides the stun.
          case 0:
            stage.targetBarTimer = 60;
            if(enemy.health <= 0) {
              enemy.setState(nextState);
              enemy.setGravity(1);
              enemy.setVelocity(2, enemy.calcSteps(enemy.getGravity(), 5), 0);
            } else {
              enemy.setState(3);
              if(enemy.isElite) {
                enemy.stunTimer = 1;
              } else {
                // In state 3, stunTimer counts hit-stun ticks: 1 for elites, 10 for others,
                // before canMove is restored.
                enemy.stunTimer = 10;
              }
            }

            enemy.canMove = false;
            if(enemy.offsetY < 0) {
              enemy.setState(nextState);
              enemy.setGravity(2);
              enemy.setVelocity(10, enemy.calcSteps(enemy.getGravity(), 5), 0);
              enemy.canMove = false;
            }
            break;
          // Behaviours 1 and 2 differ only in the X speed and the calcSteps argument passed with
          // gravity 2.
          case 1:
            stage.targetBarTimer = 60;
            enemy.setState(nextState);
            enemy.setGravity(2);
            enemy.setVelocity(3, enemy.calcSteps(enemy.getGravity(), 10), 0);
            enemy.canMove = false;
            break;
          case 2:
            stage.targetBarTimer = 60;
            enemy.setState(nextState);
            enemy.setGravity(2);
            enemy.setVelocity(1, enemy.calcSteps(enemy.getGravity(), 40), 0);
            enemy.canMove = false;
            break;
          // A coin flip picks the effect facing. Airborne targets get the gravity 1 launch and
          // grounded ones the gravity 2 launch.
          case 3:
            stage.targetBarTimer = 60;
            enemy.setState(nextState);
            facingValue = 0;
            if(ImageUtil.randomInt(100) < 50) {
              facingValue = 1;
            }

            jumpVelocity = -25;
            if(enemy.offsetY < 0) {
              enemy.setGravity(1);
              enemy.setVelocity(1, enemy.calcSteps(enemy.getGravity(), 20), 0);
            } else {
              enemy.setGravity(2);
              enemy.setVelocity(10, enemy.calcSteps(enemy.getGravity(), 5), 0);
            }

            enemy.canMove = false;
            break;
          // With a roll under 50 on screen, the enemy is knocked flat at X speed 50 with no lift.
          // Otherwise it is launched with gravity 5, and pendingHit[5] becomes 1 so that its
          // landing takes the plain path.
          case 4:
            stage.targetBarTimer = 60;
            int roll;
            if((roll = ImageUtil.randomInt(100)) < 50) {
              if(enemy.isOnScreen()) {
                jumpVelocity = -20;
                enemy.setState(nextState);
                enemy.setVelocity(50, 0, 0);
                enemy.canMove = false;
              } else {
                // Off-screen with a roll under 50, the enemy does not change state. Setting
                // pendingHit[5] to 1 only changes how its next landing is handled.
                enemy.pendingHit[5] = 1;
              }
            } else {
              enemy.setState(nextState);
              enemy.setGravity(5);
              enemy.setVelocity(10, enemy.calcSteps(enemy.getGravity(), 40), 0);
              enemy.pendingHit[5] = 1;
              enemy.canMove = false;
            }

            enemy.canMove = false;
            break;
          case 5:
            stage.targetBarTimer = 60;
            enemy.setState(nextState);
            enemy.setVelocity(15, 30, 0);
            enemy.canMove = false;
            break;
          // The facing rule here is the reverse of the one applied at the top of this hit
          // handling. Grounded targets get a small lift of -2; airborne ones get none.
          case 6:
            stage.targetBarTimer = 60;
            enemy.setState(nextState);
            if(enemy.posX < targetX) {
              enemy.setFacing(1, false);
            } else {
              enemy.setFacing(0, false);
            }

            int yVelocity = -2;
            if(enemy.offsetY < 0) {
              yVelocity = 0;
            }

            enemy.setVelocity(50, yVelocity, 0);
            enemy.canMove = false;
        }

        // Both effects start at the enemy's current position, with effect types 3 and 0.
        enemy.hitTimer.start(3, enemy.posX, enemy.offsetY, enemy.posY, facingValue, jumpVelocity);
        enemy.animTimer.start(0, enemy.posX, enemy.offsetY, enemy.posY, facingValue, jumpVelocity);
        this.setStruck(false);
      }

      // Counts down to 0 and never below. isTargetable reads it.
      if(this.invincibleTimer > 0) {
        --this.invincibleTimer;
        if(this.invincibleTimer <= 0) {
          this.invincibleTimer = 0;
        }
      }

      int stepX;
      // The label lets the inner behaviour switch in state 4 leave the outer switch, so state 4
      // never falls through into state 5's code on the same tick.
      label222:
      switch(this.actionIndex) {
        // Walking: one move step per tick using the speeds set by think or retreat.
        case 1:
          enemy.move();
          break;
        case 2:
        case 6:
        case 7:
        default:
          break;
        // Hit stun ends when stunTimer reaches 0; canMove then lets render pick the next action.
        case 3:
          enemy.stunTimer--;
          if(enemy.stunTimer <= 0) {
            enemy.stunTimer = 0;
            enemy.canMove = true;
          }
          break;
        case 4:
          // Position moves with the current speed first, then the speed changes. With direction
          // -10 and gravity 2, offsetY falls by 10 and direction becomes -8.
          int minY = enemy.pendingHit[2];
          enemy.move();
          if(enemy.offsetY < 0) {
            // The gravity is added to the vertical speed each airborne tick. This
            // is what pulls a launched enemy back down.
            enemy.direction = enemy.direction + enemy.getGravity();
          }

          enemy.setVelocity(enemy.velocity, enemy.direction, enemy.delay);
          // A defeated elite is kept in the view: if it passes either edge it is clamped
          // there, turned back and given speed 7.
          if(enemy.isElite && enemy.getHealth() <= 0) {
            if(enemy.posX > GameState.camX + GameState.screenW) {
              enemy.setFacing(0, false);
              enemy.setVelocity(7, enemy.direction, enemy.delay);
              enemy.posX = GameState.camX + GameState.screenW;
            } else if(enemy.posX < GameState.camX) {
              enemy.setFacing(1, false);
              enemy.setVelocity(7, enemy.direction, enemy.delay);
              enemy.posX = GameState.camX;
            }
          }

          // Every behaviour lands the same way: once offsetY reaches 0 it is pinned to 0 and state
          // 5 begins. Only behaviour 4 (edge bounce) and 5 (screen shake) add anything.
          switch(enemy.pendingHit[5]) {
            case 0:
              if(enemy.offsetY >= 0) {
                enemy.offsetY = 0;
                enemy.setState(5);
              }
              break label222;
            case 1:
              if(enemy.offsetY >= 0) {
                enemy.offsetY = 0;
                enemy.setState(5);
              }
              break label222;
            case 2:
              if(enemy.offsetY >= 0) {
                enemy.offsetY = 0;
                enemy.setState(5);
              }
              break label222;
            case 3:
              if(enemy.offsetY >= 0) {
                enemy.offsetY = 0;
                enemy.setState(5);
              }
              break label222;
            case 4:
              // stepX is a small random depth drift. Its sign flips when the enemy is above
              // pendingHit[2].
              stepX = ImageUtil.randomInt(2);
              if(enemy.posY < minY) {
                stepX = -stepX;
              }

              // Bounces off a view edge once. Setting pendingHit[5] to 1 sends later ticks to the plain
              // landing case, so it cannot bounce again.
              if(enemy.posX > viewRight) {
                enemy.setGravity(1);
                enemy.setFacing(0, false);
                enemy.setVelocity(-2, enemy.calcSteps(enemy.getGravity(), 5), stepX);
                enemy.posX = viewRight;
                enemy.pendingHit[5] = 1;
              } else if(enemy.posX < viewLeft) {
                enemy.setGravity(1);
                enemy.setFacing(1, false);
                enemy.setVelocity(2, enemy.calcSteps(enemy.getGravity(), 5), stepX);
                enemy.posX = viewLeft;
                enemy.pendingHit[5] = 1;
              }

              if(enemy.offsetY >= 0) {
                enemy.offsetY = 0;
                enemy.setState(5);
              }
              break label222;
            case 5:
              if(enemy.offsetY >= 0) {
                enemy.offsetY = 0;
                // Landing with behaviour 5 shakes the screen before entering the landing state.
                GameState.shake(2, 6);
                enemy.setState(5);
              }
              break label222;
            case 6:
              if(enemy.offsetY >= 0) {
                enemy.offsetY = 0;
                enemy.setState(5);
              }
            default:
              break label222;
          }
        // Landing adds 1 to offsetY, which is 0 after a landing from state 4, so this branch runs
        // on every tick spent in state 5. A survivor gets invincibleTimer reset to full each tick,
        // so the invincibility window counts from the moment it leaves state 5.
        case 5:
          enemy.offsetY = enemy.offsetY + 1;
          if(enemy.offsetY >= 0) {
            if(enemy.health <= 0) {
              // A defeated enemy blinks by switching the visible flag, which render requires
              // before drawing. Counting down from 10 (set in spawn) takes ten ticks, and then the
              // death state runs.
              enemy.blinkCount--;
              enemy.setVisible(true);
              // Odd blinkCount values leave the enemy visible and even ones hide it: 9 shows, 8
              // hides, and so on until 0 starts state 2.
              if(enemy.blinkCount % 2 == 0) {
                enemy.setVisible(false);
              }

              if(enemy.blinkCount <= 0) {
                enemy.blinkCount = 0;
                enemy.setState(2);
              }
            } else {
              // A surviving elite queues the last entry of its allowedActions row, which render
              // starts when the landing animation ends.
              if(enemy.isElite) {
                enemy.setFacing(enemy.facing, true);
                enemy.queueAction(this.allowedActions[enemy.kind][this.allowedActions[enemy.kind].length - 1]);
              }

              // Taking invincibleDuration (5, or 10 for elites) here makes isTargetable return false
              // until invincibleTimer runs out.
              enemy.invincibleTimer = enemy.invincibleDuration;
              enemy.canMove = true;
            }

            enemy.offsetY = 0;
          }
          break;
        // Once the animation reaches its last frame, the shot follows shotTypes for this kind.
        // Type 1 launches a missile from a free missileArr slot if one exists, types 2 and others
        // do nothing, and type 3 only logs.
        case 8:
          if(enemy.frameIndex >= enemy.frames.length - 1) {
            switch(super.shotTypes[enemy.kind]) {
              case 1:
                int bulletSlot;
                // findFreeSlot gives a negative value when every slot is taken, so no missile is
                // launched then.
                if((bulletSlot = GameState.findFreeSlot(GameState.missileArr)) >= 0) {
                  GameState.missileArr[bulletSlot].launch(bulletSlot, 1, 0, enemy.posX, enemy.offsetY, enemy.posY, 5, 0, 0, enemy.facing, 1);
                }

                System.out.println(new StringBuffer().append("wave bullet=").append(enemy.group).toString());
                break label222;
              case 2:
              default:
                break label222;
              case 3:
                System.out.println("fire bullet");
            }
          }
          break;
        case 9:
          this.fire();
          break;
        // A dash: the enemy moves until chaseTimer runs out, then goes straight into a random
        // allowed action through setState rather than waiting for render.
        case 10:
          enemy.move();
          enemy.chaseTimer -= Math.abs(enemy.velocity);
          if(enemy.chaseTimer <= 0) {
            enemy.chaseTimer = 0;
            enemy.canMove = true;
            enemy.setState(enemy.allowedActions[enemy.kind][ImageUtil.randomInt(enemy.allowedActions[enemy.kind].length)]);
          }
          break;
        // State 11 lasts one tick; setState(11) has already armed the attack, and state 10 then
        // carries the movement.
        case 11:
          enemy.setState(10);
          break;
        case 20:
          enemy.updateEntry();
      }
    }

    // The effects are moved to the enemy's position and updated on every tick, shaking ones
    // included.
    this.animTimer.follow(this.posX, this.offsetY, this.posY);
    this.animTimer.update();
    this.hitTimer.update();
  }

  /**
   * Draws the enemy and its effects, advances the animation, and acts as the decision point: a new
   * state is chosen only when no shake is running, the animation has finished and canMove is true.
   */
  public final void render(Graphics graphics) {
    // The clip is reset to the full 240 by 320 screen before drawing.
    graphics.setClip(0, 0, 240, 320);
    int[] attackBox;
    if((attackBox = this.getAttackBox()) != null) {
      graphics.setColor(0xFFF000);
    }

    int[] bodyBox;
    if((bodyBox = this.getBodyBox()) != null) {
      graphics.setColor(0xFFF000);
    }

    if(this.isOnScreen() && this.isVisible()) {
      // The shadow is drawn before the body so that the body covers it.
      this.drawShadow(graphics, 20);
      this.drawActor(graphics);
    }

    this.animTimer.paint(graphics);
    this.hitTimer.paint(graphics);
    // The frame advances after drawing, so the change shows on the next render.
    this.advanceFrame();
    if(this.shakeTimer <= 0 && this.isAnimationDone() && this.canMove) {
      // queuedAction is cleared once used. 0 means none, so the enemy
      // falls back to idle 0.
      if(this.queuedAction != 0) {
        this.setState(this.queuedAction);
        this.queueAction(0);
      } else {
        this.setState(0);
      }

      boolean canThink;
      // Enemies in the landing state 5 do not think. Paused play and game over also skip thinking.
      if(this.actionIndex == 5) {
        canThink = false;
      } else {
        canThink = true;
      }

      if(canThink && !talkPending && !GameState.gameOver) {
        this.think(thinkTypes[this.kind]);
      }
    }

  }

  /**
   * Walk state at speed 3 with no height or depth speed. Facing is 1 when targetX is larger, the
   * same rule think uses when turning by the player's side.
   */
  private void retreat(int targetX) {
    this.setState(1);
    if(this.posX < targetX) {
      this.setFacing(1, true);
    } else {
      this.setFacing(0, true);
    }

    this.setVelocity(3, 0, 0);
  }

  // The margin argument is not applied; a fixed inset of 20 is used on every side.
  private boolean isInView(int margin) {
    // Half the width is used horizontally and the full height vertically around offsetY + posY,
    // each against an inset of 20. With viewLeft 0 and width 40, the left test is posX + 20 >= 20,
    // so posX >= 0.
    return this.posX + (this.width >> 1) >= viewLeft - -20 && this.posX - (this.width >> 1) <= viewRight - 20 && this.offsetY + this.posY + this.height >= viewTop - -20 && this.offsetY + this.posY - this.height <= viewBottom - 20;
  }

  /**
   * Chooses the next move from the AI type. Walking is queued with queueAction(1) together with
   * speeds, while attacks start at once through setState. Types 5, 7 and unknown values choose
   * nothing, so the enemy stays idle until the next decision.
   */
  private void think(int type) {
    int playerX = GameState.player.posX;
    int playerY = GameState.player.posY;
    int eliteBonus = 0;
    // The elite bonus lowers several roll thresholds by 30: roll >= 80 becomes roll >= 50, so a
    // 20% chance becomes 50%.
    if(this.checkElite()) {
      eliteBonus = 30;
    }

    int roll;
    switch(type) {
      // Melee type. When in view, there is a chance (20 + cooldown) percent to sidestep
      // diagonally, taken only by even-group enemies; odd groups just pass that turn. Next it
      // closes a large X gap, aligns depth, and finally attacks with a random allowed action. Out
      // of view it retreats.
      case 0:
        if(this.isInView(-20)) {
          if(ImageUtil.randomInt(100) < 20 + this.cooldown) {
            if(this.group % 2 == 0) {
              this.queueAction(1);
              if(this.posX < playerX) {
                this.setVelocity(5, 0, -5);
              } else {
                this.setVelocity(-5, 0, 5);
              }

              if(this.cooldown >= 0) {
                this.cooldown -= 10;
              }
            }

            return;
          }

          // One roll is shared by all the checks below, so they are not independent chances.
          roll = ImageUtil.randomInt(100);
          if(Math.abs(this.posX - playerX) > 100) {
            if(roll >= 10) {
              this.queueAction(1);
              if(this.posX < playerX) {
                this.setFacing(1, true);
              } else {
                this.setFacing(0, true);
              }

              this.setVelocity(5, 0, this.delay);
            }

            return;
          }

          if(Math.abs(this.posY - playerY) > 30) {
            if(roll >= 10) {
              this.queueAction(1);
              if(this.posY < playerY) {
                this.setVelocity(this.velocity, 0, 3);
              } else {
                this.setVelocity(this.velocity, 0, -3);
              }

              return;
            }

            return;
          }

          if(Math.abs(this.posX - playerX) > 30 && roll >= 80 - eliteBonus) {
            this.queueAction(1);
            if(this.posX < playerX) {
              this.setFacing(1, true);
            } else {
              this.setFacing(0, true);
            }

            this.setVelocity(3, 0, 0);
            return;
          }

          if(Math.abs(this.posY - playerY) > 10 && roll >= 80 - eliteBonus) {
            this.queueAction(1);
            if(this.posY < playerY) {
              this.setVelocity(0, 0, 2);
            } else {
              this.setVelocity(0, 0, -2);
            }

            return;
          }

          if(this.posX < playerX) {
            this.setFacing(1, true);
          } else {
            this.setFacing(0, true);
          }

          // After an attack, cooldown 60 makes the sidestep branch 80% likely on the next
          // decision.
          this.setState(this.allowedActions[this.kind][ImageUtil.randomInt(this.allowedActions[this.kind].length)]);
          this.cooldown = 60;
        } else {
          this.retreat(playerX);
        }
        break;
      // Ranged type, with no view check. Beyond 40 in X it approaches 90% of the time, and the
      // other 10% fires state 8 if within 200. It then aligns depth. When lined up it attacks only
      // when the roll is 95 or more, a 5% chance.
      case 1:
        roll = ImageUtil.randomInt(100);
        if(Math.abs(this.posX - playerX) > 40) {
          if(roll >= 10) {
            this.queueAction(1);
            if(this.posX < playerX) {
              this.setFacing(1, true);
            } else {
              this.setFacing(0, true);
            }

            this.setVelocity(3, 0, 0);
          } else if(Math.abs(this.posX - playerX) < 200) {
            this.setState(8);
          }

          return;
        }

        if(Math.abs(this.posY - playerY) > 10) {
          if(roll >= 10) {
            this.queueAction(1);
            if(this.posY < playerY) {
              this.setVelocity(0, 0, 2);
            } else {
              this.setVelocity(0, 0, -2);
            }
          }

          return;
        }

        if(roll >= 95) {
          if(this.posX < playerX) {
            this.setFacing(1, true);
          } else {
            this.setFacing(0, true);
          }

          this.setState(this.allowedActions[this.kind][ImageUtil.randomInt(this.allowedActions[this.kind].length)]);
        }
        break;
      // Like type 0, but the enemy holds distance: it approaches from beyond 150, moves off with
      // the facing reversed when closer than 50, and in between attacks only on a roll of 90 or
      // more (10%).
      case 2:
        if(this.isInView(-20)) {
          if(ImageUtil.randomInt(100) < 20 + this.cooldown) {
            if(this.group % 2 == 0) {
              this.queueAction(1);
              if(this.posX < playerX) {
                this.setVelocity(5, 0, -5);
              } else {
                this.setVelocity(-5, 0, 5);
              }

              if(this.cooldown >= 0) {
                this.cooldown -= 10;
              }
            }

            return;
          }

          roll = ImageUtil.randomInt(100);
          if(Math.abs(this.posX - playerX) > 150) {
            if(roll >= 10) {
              this.queueAction(1);
              if(this.posX < playerX) {
                this.setFacing(1, true);
              } else {
                this.setFacing(0, true);
              }

              this.setVelocity(4, 0, 0);
            }

            return;
          }

          if(Math.abs(this.posY - playerY) > 10) {
            if(roll >= 10) {
              this.queueAction(1);
              if(this.posY < playerY) {
                this.setVelocity(0, 0, 2);
              } else {
                this.setVelocity(0, 0, -2);
              }
            }

            return;
          }

          if(Math.abs(this.posX - playerX) < 50) {
            this.queueAction(1);
            if(this.posX < playerX) {
              this.setFacing(0, true);
            } else {
              this.setFacing(1, true);
            }

            this.setVelocity(4, 0, 0);
            return;
          }

          if(this.posX < playerX) {
            this.setFacing(1, true);
          } else {
            this.setFacing(0, true);
          }

          if(roll >= 90) {
            this.setState(this.allowedActions[this.kind][ImageUtil.randomInt(this.allowedActions[this.kind].length)]);
            this.cooldown = 60;
          }
        } else {
          this.retreat(playerX);
        }
        break;
      // Pattern type. While enabled is false, each decision runs the next step of the current
      // attackPattern instead of normal thinking.
      case 3:
        if(!this.enabled) {
          this.attackPattern(this.targetIndex);
        } else if(this.isInView(-20)) {
          // Rolls of 50 and up walk with an independent 80% chance each of turning by the player's
          // side and of moving in depth. The first roll decides the rest: 47 to 49 starts a
          // pattern, 25 to 46 starts close attack 6, 15 to 24 starts close attack 7, and under 15
          // fires state 8 from range.
          if((roll = ImageUtil.randomInt(100)) >= 50) {
            this.setState(1);
            if((roll = ImageUtil.randomInt(100)) >= 20) {
              if(this.posX < playerX) {
                this.setFacing(1, true);
              } else {
                this.setFacing(0, true);
              }
            }

            if((roll = ImageUtil.randomInt(100)) >= 20) {
              if(this.posY < playerY) {
                this.setVelocity(0, 0, 3);
              } else {
                this.setVelocity(0, 0, -3);
              }
            }

            return;
          }

          int patternSet;
          if(roll >= 47) {
            // The pattern id comes from actionFrames and its repeat count from actionOffsets, both
            // read from the row chosen by subIndex for this kind. hitHeight restarts the step
            // counter at 0, and enabled false hands control to attackPattern.
            patternSet = super.subIndex[this.kind];
            roll = ImageUtil.randomInt(actionFrames[patternSet].length);
            this.targetIndex = actionFrames[patternSet][roll];
            this.hitWidth = actionOffsets[patternSet][roll];
            this.hitHeight = 0;
            this.enabled = false;
            return;
          }

          if(roll >= 25) {
            if(Math.abs(this.posX - playerX) <= 60 && Math.abs(this.posY - playerY) <= 15) {
              if(this.posX < playerX) {
                this.setFacing(1, true);
              } else {
                this.setFacing(0, true);
              }

              this.setState(6);
            }

            return;
          }

          if(roll >= 15) {
            if(Math.abs(this.posX - playerX) <= 60 && Math.abs(this.posY - playerY) <= 15) {
              if(this.posX < playerX) {
                this.setFacing(1, true);
              } else {
                this.setFacing(0, true);
              }

              this.setState(7);
            }

            return;
          }

          if(Math.abs(this.posX - playerX) >= 60 && Math.abs(this.posY - playerY) <= 15) {
            if(this.posX < playerX) {
              this.setFacing(1, true);
            } else {
              this.setFacing(0, true);
            }

            this.setState(8);
            return;
          }
        } else {
          this.retreat(playerX);
        }
        break;
      // Same layout as type 3 but with no pattern start: rolls from 25 to 49 start close attack 6
      // and rolls under 15 fire state 8.
      case 4:
        if(!this.enabled) {
          this.attackPattern(this.targetIndex);
        } else if(this.isInView(-20)) {
          if((roll = ImageUtil.randomInt(100)) >= 50) {
            this.setState(1);
            if((roll = ImageUtil.randomInt(100)) >= 20) {
              if(this.posX < playerX) {
                this.setFacing(1, true);
              } else {
                this.setFacing(0, true);
              }
            }

            if((roll = ImageUtil.randomInt(100)) >= 20) {
              if(this.posY < playerY) {
                this.setVelocity(0, 0, 3);
              } else {
                this.setVelocity(0, 0, -3);
              }
            }

            return;
          }

          if(roll >= 25) {
            if(Math.abs(this.posX - playerX) <= 60 && Math.abs(this.posY - playerY) <= 15) {
              if(this.posX < playerX) {
                this.setFacing(1, true);
              } else {
                this.setFacing(0, true);
              }

              this.setState(6);
            }

            return;
          }

          if(roll >= 15) {
            if(Math.abs(this.posX - playerX) < 150) {
              ;
            }

            return;
          }

          if(Math.abs(this.posX - playerX) >= 60 && Math.abs(this.posY - playerY) <= 15) {
            if(this.posX < playerX) {
              this.setFacing(1, true);
            } else {
              this.setFacing(0, true);
            }

            this.setState(8);
          }
        } else {
          this.retreat(playerX);
        }
        break;
      case 5:
      default:
        break;
      // Type 6 approaches from beyond 100 X (or, 10% of the time, starts state 7 within 150). It
      // then aligns depth beyond 30, and closes the remaining gaps over 40 X or 10 depth on roll
      // >= 80 - eliteBonus. When lined up it attacks on a roll of 90 - eliteBonus or more: 10%, or
      // 40% for elites.
      case 6:
        if(this.isInView(-20)) {
          roll = ImageUtil.randomInt(100);
          if(Math.abs(this.posX - playerX) > 100) {
            if(roll >= 10) {
              this.queueAction(1);
              if(this.posX < playerX) {
                this.setFacing(1, true);
              } else {
                this.setFacing(0, true);
              }

              this.setVelocity(3, 0, 0);
            } else if(Math.abs(this.posX - playerX) < 150) {
              this.setState(7);
            }

            return;
          }

          if(Math.abs(this.posY - playerY) > 30) {
            if(roll >= 10) {
              this.queueAction(1);
              if(this.posY < playerY) {
                this.setVelocity(0, 0, 2);
              } else {
                this.setVelocity(0, 0, -2);
              }
            }

            return;
          }

          if(Math.abs(this.posX - playerX) > 40) {
            if(roll >= 80 - eliteBonus) {
              this.queueAction(1);
              if(this.posX < playerX) {
                this.setFacing(1, true);
              } else {
                this.setFacing(0, true);
              }

              this.setVelocity(3, 0, 0);
            }

            return;
          }

          if(Math.abs(this.posY - playerY) > 10) {
            if(roll >= 80 - eliteBonus) {
              this.queueAction(1);
              if(this.posY < playerY) {
                this.setVelocity(0, 0, 2);
              } else {
                this.setVelocity(0, 0, -2);
              }
            }

            return;
          }

          if(this.posX < playerX) {
            this.setFacing(1, true);
          } else {
            this.setFacing(0, true);
          }

          if(roll >= 90 - eliteBonus) {
            this.setState(this.allowedActions[this.kind][ImageUtil.randomInt(this.allowedActions[this.kind].length)]);
          }
        } else {
          this.retreat(playerX);
        }
        break;
      case 7:
        ;
    }

  }

  /**
   * One step of a multi-step pattern per decision. hitHeight counts the steps taken and hitWidth
   * the repeats left; setting enabled back to true ends the pattern and returns think to normal
   * AI.
   */
  private void attackPattern(int pattern) {
    int playerX = GameState.player.posX;
    int playerY = GameState.player.posY;
    switch(pattern) {
      // Step 0 jumps with gravity 3 and depth speed 8, odd steps fire state 8, and later even
      // steps hop again with gravity 6 and depth -3 while spending a repeat. With hitWidth 2 the
      // steps are: jump, fire, hop (1 left), fire, then the next step ends the pattern without
      // counting.
      case 0:
        int steps;
        if(this.hitHeight == 0) {
          if(this.posX < playerX) {
            this.setFacing(1, true);
          } else {
            this.setFacing(0, true);
          }

          this.setGravity(3);
          steps = this.calcSteps(this.getGravity(), 50);
          this.canMove = false;
          this.setVelocity(0, steps, 8);
        } else if(this.hitHeight % 2 == 0) {
          --this.hitWidth;
          if(this.hitWidth <= 0) {
            this.hitWidth = 0;
            this.enabled = true;
            return;
          }

          this.setGravity(6);
          steps = this.calcSteps(this.getGravity(), 20);
          this.canMove = false;
          this.setVelocity(0, steps, -3);
        } else {
          this.setState(8);
        }

        ++this.hitHeight;
        return;
      // Each step fires state 8, turning by the player's side only on the first shot. With
      // hitWidth 3 the enemy fires three times and the third shot ends the pattern.
      case 1:
        --this.hitWidth;
        if(this.hitWidth <= 0) {
          this.hitWidth = 0;
          this.enabled = true;
        }

        this.setState(8);
        if(this.hitHeight == 0) {
          if(this.posX < playerX) {
            this.setFacing(1, true);
          } else {
            this.setFacing(0, true);
          }
        }

        ++this.hitHeight;
        return;
      // Leaps toward the view edge it faces. X speed is the remaining distance divided by
      // getSteps(), which is read after calcSteps has run: 120 to go over 20 steps gives speed 6.
      // Depth speed is ±2 toward the player's depth.
      case 2:
        if(this.posX < playerX) {
          this.setFacing(1, true);
        } else {
          this.setFacing(0, true);
        }

        this.setGravity(3);
        steps = this.calcSteps(this.getGravity(), 50);
        int stepX = this.facing == 1?(viewRight - this.posX) / this.getSteps():(this.posX - viewLeft) / this.getSteps();
        int jumpSpeed = this.posY < playerY?2:-2;
        this.canMove = false;
        this.setVelocity(stepX, steps, jumpSpeed);
        --this.hitWidth;
        if(this.hitWidth <= 0) {
          this.hitWidth = 0;
          this.enabled = true;
        }
    }

  }

  /**
   * Runs for state 9. Once the animation is on its last frame, the enemy keeps moving and spending
   * chaseTimer, and it fires the kind's shot the same way state 8 does.
   */
  private void fire() {
    if(this.frameIndex >= this.frames.length - 1) {
      this.move();
      this.chaseTimer -= Math.abs(this.velocity);
      if(this.chaseTimer <= 0) {
        this.chaseTimer = 0;
        this.canMove = true;
      }
    }

    if(this.frameIndex >= this.frames.length - 1) {
      switch(super.shotTypes[this.kind]) {
        case 1:
          int slot;
          if((slot = GameState.findFreeSlot(GameState.missileArr)) >= 0) {
            GameState.missileArr[slot].launch(slot, 1, 0, this.posX, this.offsetY, this.posY, 5, 0, 0, this.facing, 1);
          }

          System.out.println(new StringBuffer().append("wave bullet=").append(this.group).toString());
          break;
        case 2:
        default:
          break;
        case 3:
          System.out.println("fire bullet");
      }
    }

  }

  /**
   * With entryMode 0, the enemy walks in along depth at 4 per tick until posY 200, then idles in
   * state 1. Any other mode is a fall with gravity from setGravity, landing into state 15.
   */
  private void updateEntry() {
    // Unlike move, the depth step here is applied without the GameState.inGround check.
    this.offsetY += this.direction;
    this.posX += this.velocity;
    this.posY += this.delay;
    switch(entryMode) {
      case 0:
        this.setVelocity(0, 0, 4);
        if(this.offsetY >= 0) {
          this.offsetY = 0;
        }

        if(this.posY >= 200) {
          this.posY = 200;
          this.delay = 0;
          this.setState(1);
          this.canMove = true;
        }
        break;
      default:
        // Each tick adds gravity to the vertical speed until offsetY reaches 0, where vertical
        // speed is cleared.
        this.setVelocity(this.velocity, this.direction + this.getGravity(), this.delay);
        if(this.offsetY >= 0) {
          this.offsetY = 0;
          this.direction = 0;
          this.setState(15);
          this.canMove = true;
        }
    }

  }

  private boolean checkElite() {
    return this.isElite;
  }

  /**
   * Sets invincibleTimer: no hits land for t ticks.
   */
  final void stun(int t) {
    this.invincibleTimer = t;
  }

  /**
   * An enemy can be hit only when not invincible and not in the landing state 5. Elites also
   * cannot be hit in state 9.
   */
  public final boolean isTargetable() {
    if(this.invincibleTimer <= 0) {
      if(this.actionIndex != 5) {
        if(!this.isElite || this.actionIndex != 9) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Must run before loadData, because skipOffsets is filled here. The resource holds the count,
   * the number of offsets, and then that many int offsets, one per stage index.
   */
  public static void loadInfo(int index) throws IOException {
    DataInputStream stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/data/enemyInfoSkip"));
    count = stream.readInt();
    skipOffsets = new int[stream.readInt()];

    for(int i = 0; i < skipOffsets.length; ++i) {
      skipOffsets[i] = stream.readInt();
    }

    stream.close();
    loadData(index);
  }

  /**
   * Jumps to the stage's block, then reads an int length followed by that many big-endian shorts,
   * as DataInputStream reads them.
   */
  private static void loadData(int stage) throws IOException {
    DataInputStream stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/data/enemyInfo"));
    stream.skip(skipOffsets[stage]);
    enemyData = new short[stream.readInt()];

    for(int i = 0; i < enemyData.length; ++i) {
      enemyData[i] = stream.readShort();
    }

    stream.close();
  }
}

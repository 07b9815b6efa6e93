/*
 * Player-controlled fighter run as a per-frame state machine keyed on actionIndex. handleIdleInput
 * and handleRunInput read GameState key queries and pick a new action. updateFrame then applies
 * hits taken and hits landed, counts down the combo, dash and invincibility timers, and runs the
 * movement for the current action. render draws the actor, advances its animation and, once the
 * animation ends while canMove is true, moves on to the queued action or to idle. Every action
 * switch in this class goes through changeAction, and updateFrame also writes the static
 * CollisionChecker.hitTolerance for the current action.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Movement uses three speeds set through setVelocity(x, y, z): velocity is horizontal, direction
 * is vertical and delay is depth. offsetY is height, and a negative offsetY means the actor is
 * above the ground.
 */
public final class PlayerCharacter extends Actor {
    
    /** 双击方向键冲刺的判定时间 */
    private int dashWindow=0;
    private int attackHoldCount=0;
    /**
     * Adds CollisionChecker.hitCount for each landed hit while comboTimer runs, and drops back to
     * 0 when comboTimer expires.
     */
    int comboCount=0;

    /**
     * Refilled to 10 on every landed hit that counts toward the combo, and counted down in
     * updateFrame.
     */
    private int comboTimer=0;
    
    /** 最大连击数 */
    int maxCombo=0;
    boolean sweeping=false;
    /**
     * When it counts down to 0 it opens a 10-frame comboWindow.
     */
    int comboDelay=0;
    /**
     * Set only when the first attack (action 6) lands. Stages 2 and 3 advance only while it is
     * true.
     */
    private boolean comboChained=false;
    /**
     * Chooses which attack the attack key (16) starts: stage 0 gives action 6, 1 gives 7, 2 gives
     * 8 and 3 gives 9.
     */
    private int comboStage=0;
    /**
     * Frames left to press attack for the next stage. When it runs out, comboStage and
     * comboChained are reset.
     */
    int comboWindow=0;
    /** 判断本次攻击是否打中敌人 */
    private boolean attackHit=false;
    boolean walkingOff=false;
    boolean airborne=false;
    int sweepCount=0;
    private boolean invincible = false;
    /**
     * True only while action 23 runs. updateFrame clears it for every other action except 29.
     */
    boolean showKill = false;
    /**
     * Written only by updateExit during action 13.
     */
    boolean exitReached = false;
    /** 当前经验值  **/
    int experience=0;
    /**经验上限**/
    int experienceThreshold=0;
    /**角色等级 **/
    int level=0;
    int upgradeCount=0;
    /**
     * Checked only while idle (action 0), where it grants the stat bonus and plays action 12.
     */
    boolean upgradePending=false;
    boolean walkingIn;
    int exitStep;
    int stageKills;
    
    /**
     * Restarts the animation at frame 0 with the frame group for this kind and action, and clears
     * hit-stop, shake and attackHit so nothing from the previous action carries over. Stagger (3)
     * and getting up (5, 15) queue idle so render returns to action 0 when they end. Idle also
     * clears stunTimer and the combo stage.
     */
    public final void changeAction(int actionId){
        this.frameIndex=0;
        this.actionIndex=actionId;
        this.setFrames(actorData[this.kind], groups[this.kind][this.actionIndex]);
        this.hitStopTimer=this.shakeTimer=0;
        attackHit=false;
        switch(this.actionIndex){
            case 0:
                stunTimer=0;
                canMove=true;
                comboStage=0;
            break;
                
            case 2:
                // Hiding the actor here means render stops drawing it while GameState takes away a
                // life.
                setVisible(false);
                GameState.loseLife();
                break;
                
            case 3:
                queueAction(0);
                break;
                
            case 4:
                break;
                
            case 5:
            case 15:
                comboStage=0;
                queueAction(0);
                break;
                
            case 12:
                // Calls setPosition with the current x and z and a middle coordinate of 0.
                setPosition(posX, 0, posY);
                break;
                
            case 14:
            case 23:
            case 29: {
                // Mana cost of the specials (14, 23, 29). For example, mana 150 leaves 50. Mana 60
                // gives a remaining value of -40, so health drops by 40>>1 = 20 and mana is set to
                // 0.
                int remaining=getMana() - 100;
                setMana(remaining);
                if(remaining <= 0){
                    setHealth(getHealth() - (Math.abs(remaining)>>1)); //掉血
                    setMana(0);
                }
                break;
            }
                
            case 20:
                break;
        }
    }
    
    /**
     * Resets the actor for a new placement. groupId is not read here. Attack, defense and gold
     * keep their values through their own setters, while the experience threshold, stat caps,
     * blink count and invincibility length are reset to fixed values.
     */
    public final void placeAt(int groupId, int kind, int actionId, int x, int y, int z, int direction){
        // kind is forced to 0 here, so width and height always come from sizes[0] and
        // sizes[1].
        this.state=this.kind=this.frameIndex=0;
        this.setFacing(1, true);
        this.posX=x;
        this.offsetY=y;
        this.posY=z;
        // sizes holds width and height pairs, so kind k uses entries 2k and 2k+1.
        this.width=sizes[this.kind<<1];
        this.height=sizes[(this.kind<<1)+1];
        this.setMaxHealth(getMaxHealth());
        this.setHealth(getHealth());
        this.setMana(getMana());
        this.setAttack(getAttack());
        this.setDefense(getDefense());
        this.setGold(getGold());
        this.experience=this.experience;
        this.experienceThreshold=200;
        this.setMaxDefense(50);
        this.setMaxAttack(10);
        this.setVisible(true);
        this.blinkCount=10;
        this.invincibleDuration=5;
        this.stunTimer=0;
        this.canMove=true;
        this.walkingOff=false;
        this.airborne=false;
        this.sweepCount=0;
        // Clearing the queue before changeAction stops a queued action left over from an earlier
        // life from firing when the first animation ends.
        this.queueAction(0);
        this.changeAction(actionId);
    }

    /**
     * Moves one frame. Height always changes by the vertical speed, but x moves only if
     * GameState.inCameraBounds accepts the step, and z moves only if GameState.inGround accepts
     * the new depth. A blocked axis keeps its speed and is simply not applied.
     */
    private void applyVelocity(){
        this.offsetY+=this.direction;
        if(GameState.inCameraBounds(this.posX, this.velocity)) {
            this.posX+=this.velocity;
        }
        if(GameState.inGround(this.posY + this.delay)){
            this.posY+=this.delay;
        }
    }

    /**
     * Input while idle. Movement keys are checked in a fixed order (1, 2, 4, 8) and the first one
     * held wins. After that, one pressed action key is handled: attack, a special, a dash tap or a
     * jump.
     */
    void handleIdleInput() {
        boolean key=GameState.isHeld(1);
        if(key){
            this.setVelocity(0, 0, -7);
            this.changeAction(1);
        }else {
            key=GameState.isHeld(2);
            if(key){
                this.setVelocity(0, 0, 7);
                this.changeAction(1);
            }else {
                key=GameState.isHeld(4);
                if(key){
                    // A held horizontal key gives a dash (speed 12, action 10) while dashWindow is
                    // open, and otherwise a walk (speed 7, action 1).
                    if(dashWindow > 0){
                        this.setVelocity(-12, 0, 0);
                        this.changeAction(10);
                    }else {
                        this.setVelocity(-7, 0, 0);
                        this.changeAction(1);
                    }
                    this.setFacing(0, true);
                } else {
                    key=GameState.isHeld(8);
                    if(key){
                        if(dashWindow > 0){
                            this.setVelocity(12, 0, 0);
                            this.changeAction(10);
                        }else {
                            this.setVelocity(7, 0, 0);
                            this.changeAction(1);
                        }
                        this.setFacing(1, true);
                    }
                }
            }
        }
        key=GameState.isHeld(16);
        if(key){
            attackHoldCount++;
        }
        key=GameState.isPressed(16);
        if(key){
            // Stage 0 always starts the first attack. Later stages need an open comboWindow, which
            // is closed at once so one press cannot advance two stages. With no window open the
            // press does nothing.
            switch(comboStage){
                case 0:
                    this.changeAction(6);
                    break;
                    
                case 1:
                    if(comboWindow > 0){
                        comboWindow=0;
                        this.changeAction(7);
                    }
                    break;
                    
                case 2:
                    if(comboWindow > 0){
                        comboWindow=0;
                        this.changeAction(8);
                    }
                    break;
                   
                case 3:
                    if(comboWindow > 0){
                        comboWindow=0;
                        this.changeAction(9);
                    }
                    break;
            }
        }else {
            key=GameState.isPressed(256);
            if(key){
                // The special needs strictly more than 100 mana, so the cost in changeAction can
                // never drive mana negative from this path.
                if(getMana() - 100 > 0){
                    comboStage=0;
                    comboWindow=0;
                    comboChained=false;
                    this.queueAction(0);
                    this.changeAction(23);
                    this.canMove=true;
                    return;
                }
            } else{
                key=GameState.isPressed(512);
                if(key){
                    if(getMana() - 100 > 0){
                        comboStage=0;
                        comboWindow=0;
                        comboChained=false;
                        this.queueAction(0);
                        this.changeAction(14);
                        this.canMove=true;
                        return;
                    }
                }else {
                    // Pressing 64 or 128 ends this chain, so none of the keys after them are
                    // checked in that frame.
                    key=GameState.isPressed(64);
                    if(!key){
                        key=GameState.isPressed(128);
                        if(!key){
                            // A tap on a horizontal key in the current facing opens a 5-frame dash
                            // window, while a tap against the facing closes it. For example,
                            // facing 0 and tapping 4 sets dashWindow to 5, and holding 4 within
                            // those frames then dashes.
                            key=GameState.isPressed(4);
                            if(key){
                                if(this.facing==1) {
                                    this.dashWindow=0;
                                } else {
                                    this.dashWindow=5;
                                }
                            }else {
                                key=GameState.isPressed(8);
                                if(key){
                                    if(this.facing==0) {
                                        this.dashWindow=0;
                                    } else {
                                        this.dashWindow=5;
                                    }
                                }else {
                                    key=GameState.isPressed(1024);
                                    if(key){
                                        if(getMana() - 100 > 0){
                                            comboStage=0;
                                            comboWindow=0;
                                            comboChained=false;
                                            this.queueAction(0);
                                            this.changeAction(29);
                                            this.canMove=true;
                                            return;
                                        }
                                    }else {
                                        key=GameState.isPressed(32);
                                        // The jump locks movement with canMove false, so render
                                        // will not chain away until finishJump lands the actor. It
                                        // uses gravity 3, a rise speed from calcSteps(3, 50) and
                                        // horizontal speed 5 in the facing direction.
                                        if(key){
                                            if(this.facing ==1){
                                                this.changeAction(17);
                                                this.setFacing(1, true);
                                                this.canMove=false;
                                                this.setGravity(3);
                                                this.setVelocity(5, this.calcSteps(this.getGravity(), 50), 0);
                                            }else {
                                                this.changeAction(17);
                                                this.setFacing(0, true);
                                                this.canMove=false;
                                                this.setGravity(3);
                                                this.setVelocity(-5, this.calcSteps(this.getGravity(), 50), 0);
                                            }
                                        }    
                                    }
                                }
                            }
                        }
                    }
                }
            }            
        }
    }

    /**
     * Input while running. It mirrors handleIdleInput but clears the queue after each new action,
     * so the queued dash does not replace it when the animation ends. Releasing every key returns
     * to idle.
     */
    void handleRunInput(){
        boolean key=GameState.isHeld(1);
        if(key){
            this.setVelocity(0, 0, -7);
            this.changeAction(1);
            this.queueAction(0);
        }else {
            key=GameState.isHeld(2);
            if(key){
                this.setVelocity(0, 0, 7);
                this.changeAction(1);
                this.queueAction(0);
            }else {
                key=GameState.isPressed(16);
                if(key){
                    // The running attack uses a fixed horizontal speed of 13 and action 11.
                    this.setVelocity(13, 0, 0);
                    this.changeAction(11);
                    this.queueAction(0);
                }else {
                    key=GameState.isPressed(512);
                    if(key){
                        if(getMana() - 100 > 0){
                            comboStage=0;
                            comboWindow=0;
                            comboChained=false;
                            this.queueAction(0);
                            this.changeAction(14);
                            return;
                        }
                    }else {
                        key=GameState.isPressed(32);
                        if(key){
                            if(this.facing ==1){
                                this.changeAction(17);
                                this.setFacing(1, true);
                                this.canMove=false;
                                this.setGravity(3);
                                this.setVelocity(5, this.calcSteps(this.getGravity(), 50), 0);
                                this.queueAction(0);
                            }else {
                                this.changeAction(17);
                                this.setFacing(0, true);
                                this.canMove=false;
                                this.setGravity(3);
                                this.setVelocity(-5, this.calcSteps(this.getGravity(), 50), 0);
                                this.queueAction(0);
                            }
                        }    else {
                            if(GameState.noKeyDown()){
                                this.queueAction(0);
                                this.changeAction(0);
                            }else {
                                // Any other key held keeps the current speed and queues action 10
                                // through queueAction. render switches to it once the current animation
                                // ends.
                                this.setVelocity(this.velocity, 0, 0);
                                this.queueAction(10);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     *玩家状态更新
     */
    public final void updateFrame(){
        // 停顿帧期间不更新状态
        if(this.hitStopTimer > 0) {
            this.hitStopTimer--;
            // Lowering frameIndex offsets the advanceFrame call in render, so the animation holds
            // still during hit-stop.
            this.frameIndex--;
        }else {
            this.hitStopTimer=0;           
            
            // struck is the "hit this frame" flag and is cleared at the end of
            // this block. pendingHit[0] is compared with posX to turn toward the source, [4] is
            // the damage, and [6] is the effect id.
            if(this.isStruck()) {
                this.setVisible(true);
                int enemyX=this.pendingHit[0];
                int damage=this.pendingHit[4];
                // The reaction picks the response to the hit. Reaction 0 staggers a living actor
                // (action 3, 5 frames of stun), but knocks it down if health is gone or it was
                // airborne. Reaction 1 always launches it with gravity 6.
                int reaction=ImageUtil.randomInt(2);
                int effectId=this.pendingHit[6];
                if(this.posX < enemyX){
                    this.setFacing(0, false);
                }else if (this.posX > enemyX){
                    this.setFacing(1, false);
                }      
                
                this.animTimer.start(effectId, this.posX, this.offsetY, this.posY, this.facing, -30);
                // changeAction resets shakeTimer to 0 right after this, so the stagger shake in
                // action 3 starts from 0.
                this.shakeTimer=2;
                this.takeDamage(damage);
                switch(reaction){
                    case 0:
                        if(this.health <= 0){
                            this.changeAction(4);
                            this.setGravity(1);
                            this.setVelocity(2,this.calcSteps(this.getGravity(), 5),0);
                            this.canMove=false;
                        }else {
                            this.changeAction(3);
                            this.stunTimer=5;
                            this.canMove=false;
                        }
                        if(this.offsetY < 0){
                            this.changeAction(4);
                            this.setGravity(2);
                            this.setVelocity(10,this.calcSteps(this.getGravity(), 5),0);
                            this.canMove=false;
                        }
                        GameState.hitFlash=true;
                        break;
                        
                    case 1:
                        this.changeAction(4);
                        this.setGravity(6);
                        this.setVelocity(6,this.calcSteps(this.getGravity(), 60),0);
                        this.canMove=false;
                        GameState.hitFlash=true;
                        break;
                        
                    case 3:
                        this.changeAction(4);
                        if(this.offsetY < 0){
                            this.setGravity(1);
                            this.setVelocity(1,this.calcSteps(this.getGravity(), 20),0);
                        }else {
                            this.setGravity(2);
                            this.setVelocity(10,this.calcSteps(this.getGravity(), 5),0);
                        }
                        this.canMove=false;
                        break;
                }
                this.hitTimer.start(3, this.posX, this.offsetY, this.posY, this.facing, -30);
                this.setStruck(false);
            }
            
            // Landed hit. For example, with comboCount 0 and hitCount 2, the count becomes 2 and
            // the timer 10. A hit of 1 within those 10 frames makes it 3. After the timer runs out
            // the next hit starts again from its own hitCount. Each landed hit also gives 5 mana,
            // capped at getMaxMana().
            if(this.hasLandedHit()){      
                if(this.comboCount == 0) {
                    this.comboCount+=CollisionChecker.hitCount;
                    this.comboTimer=10; // 连击超时时间
                }else {
                    if(this.comboTimer > 0) {
                        this.comboCount+=CollisionChecker.hitCount;
                        this.comboTimer=10;
                    }
                }
                if(this.comboCount > this.maxCombo) {
                    this.maxCombo=this.comboCount;
                }
                this.mana+=5;
                if(this.mana >= this.getMaxMana()) {
                    this.mana=this.getMaxMana();
                }
                attackHit=true;
                this.setLandedHit(false);
                // Freezes the next two updates (hit-stop) through the branch at the top.
                this.hitStopTimer=2;
            }

            if(comboWindow > 0){
                comboWindow--;
                if(comboWindow <= 0){
                    comboWindow=0;
                    comboStage=0;
                    comboChained=false;
                }
            }
            if(dashWindow > 0){
                dashWindow--;
                if(dashWindow <= 0){
                    dashWindow=0;
                }
            }
            if(comboTimer > 0){
                comboTimer--;
                if(comboTimer <= 0){
                    comboCount=0;
                    comboTimer=0;
                }
            }
            //无敌
            if(invincibleTimer > 0){
                invincibleTimer--;
                if(invincibleTimer <= 0){
                    invincibleTimer=0;
                }
            }
            // This runs after the comboWindow countdown, so a window opened here is not shortened
            // in the same frame.
            if(comboDelay > 0){
                comboDelay--;
                if(comboDelay <= 0){
                    comboDelay=0;
                    comboWindow=10;         
                }
            }
            switch(this.actionIndex){
                case 0:
                    // The level-up bonus is applied only from idle: +2 attack, +10 max health and
                    // +1 defense, shown with action 12.
                    if(this.upgradePending){
                        this.upgradePending=false;
                        this.upgradeCount++;
                        this.canMove=true;
                        this.changeAction(12);
                        this.setAttack(this.getAttack() + 2);
                        this.setMaxHealth(this.getMaxHealth() + 10);
                        this.setDefense(this.getDefense() + 1);

                    }
                    break;
                    
                case 1:
                    this.applyVelocity();
                    break;
                    
                case 2:
                    // After frame 10 of this action, relivePlayer is called on every frame.
                    // Exceptions are printed and swallowed so the update loop keeps running.
                    this.tryRevive();
                    break;

                case 3: {
                    // The stun lasts stunTimer frames. Once it ends, canMove lets render chain to
                    // the idle action that changeAction(3) queued.
                    this.stunTimer--;
                    if(this.stunTimer <= 0){
                        this.stunTimer=0;
                        this.canMove=true;
                    }
                    // 受击时左右抖动
                    int shake=0;
                    switch(this.facing){
                        case 0:
                            if(this.shakeTimer % 2 != 0){
                                shake= -1;
                            }else {
                                shake=1;
                            }
                            break;
                            
                        case 1:
                            if(this.shakeTimer % 2 == 0){
                                shake= -1;
                            }else {
                                shake=1;
                            }
                            break;
                    }
                    this.posX+=shake;
                    this.shakeTimer--;
                    break;
                }
                    
                case 4:
                    this.applyVelocity();
                    if(this.offsetY < 0){
                        // Gravity: vertical speed grows by getGravity() each airborne frame until
                        // the actor reaches height 0.
                        this.direction+=this.getGravity();
                    }
                    this.setVelocity(this.velocity, this.direction, this.delay);
                    // pendingHit[5] picks the knockdown style. Values 0 to 3 only clamp x to the view,
                    // while 4 bounces off the view edges with a reversed facing and a new small
                    // hop. Every style ends in action 5 on landing.
                    switch(this.pendingHit[5]){
                        case 0:
                            if(this.posX > this.viewRight){
                                this.posX=this.viewRight;
                            }else if(this.posX < this.viewLeft){
                                this.posX=this.viewLeft;
                            }
                            if(this.offsetY >= 0){
                                this.offsetY=0;
                                this.changeAction(5);
                            }
                            break;
                            
                        case 1:
                            if(this.posX > this.viewRight){
                                this.posX=this.viewRight;
                            }else if(this.posX < this.viewLeft){
                                this.posX=this.viewLeft;
                            }
                            if(this.offsetY >= 0){
                                this.offsetY=0;
                                this.changeAction(5);
                            }
                            break;
                            
                        case 2:
                            if(this.posX > this.viewRight){
                                this.posX=this.viewRight;
                            }else if(this.posX < this.viewLeft){
                                this.posX=this.viewLeft;
                            }
                            if(this.offsetY >= 0){
                                this.offsetY=0;
                                this.changeAction(5);
                            }
                            break;
                            
                        case 3:
                            if(this.posX > this.viewRight){
                                this.posX=this.viewRight;
                            }else if(this.posX < this.viewLeft){
                                this.posX=this.viewLeft;
                            }
                            if(this.offsetY >= 0){
                                this.offsetY=0;
                                this.changeAction(5);
                            }
                            break;
                            
                        case 4:
                            if(this.posX > this.viewRight){
                                this.setGravity(1);
                                this.setFacing(0, false);
                                this.setVelocity(-6,this.calcSteps(this.getGravity(), 5),this.delay);
                                this.posX=this.viewRight;
                            }else if(this.posX < this.viewLeft){
                                this.setGravity(1);
                                this.setFacing(1, false);
                                this.setVelocity(6,this.calcSteps(this.getGravity(), 5),this.delay);
                                this.posX=this.viewLeft;
                            }
                            if(this.offsetY >= 0){
                                this.offsetY=0;
                                this.changeAction(5);
                            }
                            break;
                    }
                    break;
                    
                case 5:
                    // After landing offsetY is 0, so the increment makes it 1 and the branch below
                    // runs on every frame of this action. offsetY is then put back to 0.
                    this.offsetY++;
                    if(this.offsetY >= 0){
                        // On death, visible toggles every frame and render draws only while
                        // visible, so the actor blinks. After blinkCount frames (10 from placeAt)
                        // it switches to action 2. A survivor instead gets invincibleDuration
                        // frames of invincibility.
                        if(this.health <= 0){
                            this.blinkCount--;
                            this.setVisible(true);
                            if(this.blinkCount % 2 ==0) {
                                this.setVisible(false);
                            }
                            if(this.blinkCount <= 0){
                                this.blinkCount=0;
                                this.changeAction(2);
                            }
                        }else {
                            // Refilled on every frame of action 5. Because the countdown runs
                            // earlier in updateFrame, invincibility only starts to wear off after
                            // the actor leaves this action.
                            this.invincibleTimer=this.invincibleDuration;
                            this.canMove=true;
                        }
                        this.offsetY=0;      
                    }
                    break;

                case 6:
                    // A first attack that connects moves to stage 1 and opens a 10-frame window
                    // for the second attack.
                    if(attackHit){
                        comboChained=true;
                        comboStage=1;
                        comboWindow=10;
                        attackHit=false;
                    }
                    break;
                    
                case 7:
                    // The window is refilled on every frame of these attacks, so the 10 frames
                    // count only after the attack ends and its action changes.
                    if(comboChained){
                        comboStage=2;
                        comboWindow=10;
                    }
                    break;
                    
                case 8:
                    if(comboChained){
                        comboStage=3;
                        comboWindow=10;
                    }
                    break;
                    
                    
                case 9:
                    // The fourth attack ends the combo, so the next press starts again at stage 0.
                    comboStage=0;
                    comboWindow=0;
                    comboChained=false;
                    break;
                    
                case 10:
                    this.applyVelocity();
                    break;
                    
                case 11:
                    this.applyVelocity();
                    break;
                    
                case 13:
                    this.updateExit();
                    break;
                    
                case 15:
                    this.applyVelocity();
                    // Vertical speed gains one gravity step per frame after the move. Unlike
                    // action 20 and the jump, nothing in this case lands the actor.
                    this.setVelocity(this.velocity, this.direction + this.getGravity(), this.delay);
                    break;
                    
                case 17:
                    this.finishJump();
                    break;
                    
                case 18:
                    this.finishFall();
                    break;
                    
                case 20:
                    this.applyVelocity();
                    this.setVelocity(this.velocity, this.direction + this.getGravity(), this.delay);
                    // Landing from action 20 leads straight into action 13, where updateExit sets
                    // exitReached.
                    if(this.offsetY >= 0){
                        this.offsetY=0;
                        this.direction=0;
                        this.changeAction(13);
                        this.canMove=true;
                    }
                    break;
                    
                case 23:
                    showKill=true;
                    break;
            }
            // Actions 11 and 14 use a wider tolerance of 30 and actions 23 and 29 use 100.
            // showKill is cleared here for everything except 23 and 29, and it is set only by
            // action 23.
            if(this.actionIndex != 11 && this.actionIndex != 14) {
                CollisionChecker.hitTolerance=10;
            }else {
                CollisionChecker.hitTolerance=30;
            }
            if(this.actionIndex == 23) {
                CollisionChecker.hitTolerance=100;
            }else if(this.actionIndex==29) {
                CollisionChecker.hitTolerance=100;
            }else {
                showKill=false;
            }
        }
        this.animTimer.follow(this.posX, this.offsetY, this.posY);
        this.hitTimer.update();
    }

    /**
     * The clip is set to a fixed 240 by 320 area before anything is drawn. The effect timers are
     * painted even while the actor is hidden.
     */
    public final void render(Graphics g){
        g.setClip(0, 0, 240, 320);
        // The actor and its health bar are drawn only while visible, which is what produces the
        // death blink.
        if(this.isVisible()) {
            drawShadow(g, 20);
            drawActor(g);
        }
        this.animTimer.paint(g);
        this.hitTimer.paint(g);
        // The frame advances after drawing, so the frame shown is the one reached in the previous
        // call.
        this.advanceFrame();
        // A finished animation chains to the queued action stored in queuedAction, else to idle (0).
        // This only happens while canMove is true, so locked actions such as knockdowns and jumps
        // end themselves.
        if (this.isAnimationDone() && this.canMove) {
            if(this.queuedAction != 0){
                this.changeAction(this.queuedAction);
                this.queueAction(0);
            }else {
                this.changeAction(0);
            }
        }
    }

    /**
     * frameIndex counts from 0 because changeAction(2) reset it, so the revive waits more than 10
     * animation frames into the death action.
     */
    private void tryRevive(){
        if(this.frameIndex > 10){
            try {
                GameState.relivePlayer(this.posX, 0, this.posY);
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    //落地恢复
    private void finishJump(){
        this.applyVelocity();
        this.setVelocity(this.velocity, this.direction + this.getGravity(), this.delay);
        if(this.offsetY >= 0){
            this.offsetY=0;
            this.direction=0;
            this.changeAction(0);
            this.canMove=true;
        }
    }

    /**
     *落地恢复
     */
    private void finishFall(){
        this.applyVelocity();
        this.setVelocity(this.velocity, this.direction + this.getGravity(), this.delay);
        if(this.offsetY >= 0){
            this.offsetY=0;
            this.direction=0;
            this.changeAction(0);
            this.canMove=true;
        }
    }

    /**
     * exitReached is false on frames 0 and 1 of action 13 and true from frame 2 on.
     */
    private void updateExit(){
        if(this.frameIndex > 1) {
            this.exitReached=true;
        }else {
            this.exitReached=false;
        }
    }

    /**
     * Type 0 changes health, 1 changes mana and 2 changes experience. Any other type changes
     * nothing, but the level check below still runs.
     */
    public final void adjustStat(int type, int amount){
        switch(type){
            case 0:
                this.setHealth(this.getHealth() + amount);
                break;

            case 1:
                this.setMana(this.getMana() + amount);
                break;

            case 2:
                this.experience+=amount;
                break;
        }
        // A level-up sets experience to 0 instead of carrying the rest over, and the threshold
        // stays the same. For example, with a threshold of 200, experience 180 plus 50 reaches
        // level+1 with experience 0, so the extra 30 is lost.
        if(this.experience >= this.experienceThreshold){
            this.level++;
            this.experience=0;
        }
        System.out.println("blood  = " + this.getHealth());
        System.out.println("dander = " + this.getMana());
        System.out.println("experience = " + this.experience);
    }

    /**
     * True only when invincibleTimer is 0 and the actor is not in any of the listed actions: 20,
     * death (2), knockdown (4), getting up (5), the specials (14, 23, 29) or the level-up (12).
     */
    public final boolean canAct(){
        if(this.invincibleTimer == 0 && this.actionIndex != 20 && this.actionIndex != 2 && this.actionIndex != 4 && this.actionIndex != 5 && this.actionIndex != 23 && this.actionIndex != 14 && this.actionIndex != 12 && this.actionIndex != 29){
            return true;
        }else {
            return false;
        }
    }
}

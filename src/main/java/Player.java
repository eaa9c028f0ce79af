/*
 * Drives one enemy or hazard on a TileMap, with behaviour chosen by roleType, and checks its hits
 * against MonkeyKingCanvas.player. Positions are map coordinates, and parent.offsetX/offsetY turn
 * them into screen positions when drawing. The ActionData parts hold the animations: action
 * indexes the idle part, currentPart the attack part and deathPart the death part. drawActor draws
 * the idle part while the actor is inactive and hands over to render once setActive(true) has run
 * applyState and started the attack part. setDying starts the death part, which drawDeath then
 * plays. Contact or a projectile calls triggerHit, which knocks the player back.
 */
import javax.microedition.lcdui.Graphics;

public class Player {

	public int roleType = 0;
	public int speed = 0;
	public int hp = 0;
	public int stepLimit = 0;
	public int attackRange = 0;
	public int stepSize = 0;
	public int nextState = 0;
	public boolean frozen = false;
	public long attackStartTime = 0L;
	public boolean dying = false;
	public boolean hitPending = false;
	public boolean attackPending = false;
	public long frozenTime = 0L;
	public long stateDuration = 0L;
	public long lastTick = 0L;
	public int fallTimer = 0;
	public int phase = 0;
	public int shotX = 0;
	public int shotY = 0;
	public int shotDir = 0;
	public int action;
	public int dir = 0;
	public int posX = 0;
	public int posY = 0;
	public int playMode = 0;
	public int drawMode = 0;
	public int dropCount = 0;
	public int[] dropTable;
	public boolean hitFlag = false;
	public boolean active = false;
	public byte actionCount;
	/**
	 * Animations indexed by action, currentPart and deathPart. Roles 17, 24 and 23 also draw
	 * parts[3] as their projectile.
	 */
	public ActionData[] parts;
	public int deathPart = 2;
	public int currentPart = 0;
	public int frameType = 0;
	public int cycle = 0;
	protected TileMap parent;
	/**
	 * Set by triggerHit and cleared by setActive. When the attack part ends, render turns the
	 * actor around if this flag is set.
	 */
	public boolean pendingReset = false;
	// per slot: [0] in use, [1] x, [2] y, [3] horizontal direction, [4] horizontal speed, [5] phase (0 rising, 1 falling, 2 done)
	private int[][] slots = new int[10][8];
	/**
	 * Distance covered in the current patrol direction. patrol and toggleDirection reset it to 0.
	 */
	private int patrolStep = 0;

	public Player(final TileMap parent) {
		this.parent = parent;
	}

	/**
	 * action is the index of the part drawn while inactive.
	 */
	public boolean isAnimating() {
		return this.parts[this.action].isPlaying();
	}

	/**
	 * Sets the part, frame type, duration, death part and next state for the current state. States
	 * not listed keep their previous values.
	 */
	protected void applyState() {
		switch(this.roleType) {
		case 8: {
			this.frameType = 2;
			this.currentPart = 1;
			this.stateDuration = 700L;
			this.deathPart = 2;
			// nextState is the value triggerHit passes to knockBack when this role lands a hit.
			this.nextState = 0;
			break;
		}
		case 9: {
			this.deathPart = 1;
			this.nextState = 0;
			break;
		}
		case 10: {
			this.deathPart = 1;
			break;
		}
		case 11: {
			this.deathPart = 1;
			break;
		}
		case 12: {
			this.deathPart = 1;
			break;
		}
		case 24: {
			this.currentPart = 1;
			this.frameType = 2;
			this.deathPart = 2;
			this.nextState = 0;
			this.stateDuration = 700L;
			break;
		}
		case 25:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33: {
			this.currentPart = 1;
			this.frameType = 2;
			this.stateDuration = 1000L;
			this.deathPart = 2;
			this.nextState = 0;
			// Role 33 shares the one-second values of roles 25 and 29 to 32 but passes 1 to
			// knockBack. Role 27 differs from role 26 in the same way.
			if(33 == this.roleType) {
				this.nextState = 1;
			}
			break;
		}
		case 26:
		case 27: {
			this.frameType = 2;
			this.currentPart = 1;
			this.stateDuration = 700L;
			this.deathPart = 2;
			this.nextState = 0;
			if(27 == this.roleType) {
				this.nextState = 1;
			}
			break;
		}
		case 28: {
			this.deathPart = 1;
			this.nextState = 1;
			break;
		}
		case 22: {
			this.deathPart = 1;
			break;
		}
		case 23: {
			this.frameType = 0;
			this.currentPart = 1;
			this.deathPart = 2;
			this.nextState = 1;
			break;
		}
		case 20: {
			this.frameType = 2;
			this.currentPart = 1;
			this.stateDuration = 200L;
			this.deathPart = 2;
			this.nextState = 0;
			break;
		}
		case 18: {
			this.deathPart = 2;
			// Role 18 moves to the effect position stored on the canvas each time it is activated
			// or starts dying.
			this.posX = MonkeyKingCanvas.effectX;
			this.posY = MonkeyKingCanvas.effectY;
			this.nextState = 1;
			break;
		}
		case 19: {
			this.deathPart = 2;
			this.nextState = 1;
			break;
		}
		case 17: {
			this.currentPart = 1;
			this.frameType = 0;
			this.deathPart = 2;
			this.nextState = 1;
			this.stateDuration = 700L;
			break;
		}
		case 2: {
			this.currentPart = 1;
			this.stateDuration = 100L;
			this.frameType = 2;
			break;
		}
		case 6: {
			this.currentPart = 1;
			this.frameType = 0;
			this.deathPart = 2;
			this.nextState = 1;
			this.stateDuration = 700L;
			break;
		}
		case 7: {
			this.deathPart = 3;
			this.frameType = 0;
			this.stateDuration = 700L;
			this.currentPart = 1;
			this.nextState = 0;
			break;
		}
		case 5: {
			// The first activation takes cycle to 1 and uses part 2, the next takes it to 2 and
			// uses part 1, and the parts keep alternating after that.
			++this.cycle;
			if(this.cycle % 2 == 0) {
				this.currentPart = 1;
			} else {
				this.currentPart = 2;
			}
			this.nextState = 0;
			this.frameType = 2;
			this.stateDuration = 1000L;
			this.deathPart = 3;
			break;
		}
		}
	}

	/**
	 * Rectangle in screen coordinates. Returns 1 on overlap with the player's box shifted by the
	 * map origin. Returns 0 when the player is in state 19, in the knockbackActive window, or has no box.
	 */
	public int checkHit(final int x, final int y, final int w, final int h, final Graphics g) {
		// x, y, w and h are screen coordinates, so the player's map-space box is moved by the map
		// offset before the comparison.
		if(MonkeyKingCanvas.playerState == 19 || MonkeyKingCanvas.knockbackActive) {
			return 0;
		}
		final int[] box = MonkeyKingCanvas.player.getBox(0);
		if(box == null) {
			return 0;
		}
		if(MonkeyKingCanvas.intersects(x, y, w, h, box[0] + MonkeyKingCanvas.mapData.offsetX,
				box[1] + MonkeyKingCanvas.mapData.offsetY, box[2], box[3])) {
			return 1;
		}
		return 0;
	}

	public void drawDeath(final Graphics g) {
		this.parts[this.deathPart].draw(g, this.posX + this.parent.offsetX, this.posY + this.parent.offsetY, 2, 0,
				this.dir);
		// The caller keeps calling this while dying is true. Once the death part stops, dying is
		// cleared and hitPending is set for every role except 11.
		if(!this.isPartPlaying(this.deathPart)) {
			this.dying = false;
			if(this.roleType != 11) {
				this.hitPending = true;
			}
		}
	}

	public void render(final Graphics g) {
		this.parts[this.currentPart].draw(g, this.posX + this.parent.offsetX, this.posY + this.parent.offsetY,
				this.frameType, 0, this.dir);
		// Body contact is checked on every active frame for every role, before the role-specific
		// movement.
		this.checkCollision(g);
		if(this.roleType == 8) {
			// Role 8 shakes the screen on every active frame. shakeOffset is cleared when its
			// attack part ends.
			MonkeyKingCanvas.shake();
		}
		if(this.roleType == 7) {
			// Role 7 winds up in part 1 for one second, then slides in part 2 at speed+1 per frame
			// until fallTimer reaches 40. With speed 2, fallTimer grows by 4 per frame, so the
			// actor slides for 10 frames, 30 pixels, before reset.
			if(this.currentPart == 1 && System.currentTimeMillis() - this.lastTick > 1000L) {
				this.currentPart = 2;
				this.frameType = 0;
				this.startPart(this.currentPart);
			}
			if(this.currentPart == 2) {
				this.posX += ((this.dir == 0) ? (-(this.speed + 1)) : (this.speed + 1));
				this.fallTimer += this.speed + 2;
				if(this.fallTimer >= 40) {
					this.reset();
				}
			}
		} else if(this.roleType == 17 || this.roleType == 24) {
			// After one second a single shot starts 20 pixels ahead of the actor and 20 above it.
			// The phase check stops later frames from relaunching it while it flies, and
			// currentPart drops to 0.
			if(System.currentTimeMillis() - this.lastTick > 1000L) {
				if(this.phase == 0) {
					this.phase = 1;
					this.shotDir = this.dir;
					if(this.dir == 0) {
						this.shotX = this.posX - 20;
					} else {
						this.shotX = this.posX + 20;
					}
					this.shotY = this.posY - 20;
				}
				this.attackPending = false;
				this.currentPart = 0;
			}
			if(this.phase == 1) {
				// The shot moves 4 pixels per frame. Its hit box is 2 wide and 30 tall around the
				// shot point, in screen coordinates.
				this.parts[3].draw(g, this.shotX + this.parent.offsetX, this.shotY + this.parent.offsetY, 0, 1,
						this.shotDir);
				if(this.shotDir == 0) {
					this.shotX -= 4;
				} else {
					this.shotX += 4;
				}
				if(1 == this.checkHit(this.shotX + this.parent.offsetX - 1, this.shotY + this.parent.offsetY - 15, 2, 30, g)) {
					// A hit from state 17 passes 2 to knockBack and one from state 24 passes 1.
					this.nextState = ((this.roleType == 17) ? 2 : 1);
					this.triggerHit(this.shotX, 10);
				}
				// Once the shot passes these screen margins, the actor deactivates, and phase 0
				// allows a new shot on the next activation.
				if(this.shotX + this.parent.offsetX > 186 || this.shotX + this.parent.offsetX < -10) {
					this.phase = 0;
					this.active = false;
				}
			}
		} else if(this.roleType == 23) {
			// Every free slot is filled on the same frame, so on the first active frame all ten
			// projectiles launch from 50 pixels above posY, each with a random direction and
			// sideways speed.
			for(int j = 0; j < this.slots.length; ++j) {
				if(this.slots[j][0] == 0) {
					this.slots[j][1] = this.posX;
					this.slots[j][2] = this.posY - 50;
					this.slots[j][3] = MonkeyKingCanvas.randomInt(0, 1);
					this.slots[j][4] = MonkeyKingCanvas.randomInt(0, 4);
					this.slots[j][5] = 0;
					this.slots[j][0] = 1;
				}
				if(this.slots[j][0] == 1) {
					this.parts[3].draw(g, this.slots[j][1] + this.parent.offsetX, this.slots[j][2] + this.parent.offsetY,
							0, 0, this.dir);
					// The hit box is 10 by 10, centred on the projectile.
					if(1 == this.checkHit(this.slots[j][1] + this.parent.offsetX - 5,
							this.slots[j][2] + this.parent.offsetY - 5, 10, 10, g)) {
						this.nextState = 1;
						this.triggerHit(this.slots[j][1], 10);
					}
					// A rising projectile moves up 4 pixels per frame until it is more than 100
					// above posY. A falling one stops once its screen y passes 208, which frees
					// the slot and deactivates the actor.
					if(this.slots[j][5] == 0) {
						this.slots[j][2] -= 4;
						if(this.posY - this.slots[j][2] > 100) {
							this.slots[j][5] = 1;
						}
					} else if(this.slots[j][5] == 1) {
						this.slots[j][2] += 4;
						if(this.slots[j][2] + this.parent.offsetY > 208) {
							this.slots[j][5] = 2;
							this.slots[j][0] = 0;
							this.attackPending = false;
							this.active = false;
						}
					}
					if(this.slots[j][5] != 2) {
						if(this.slots[j][3] == 0) {
							this.slots[j][1] -= this.slots[j][4];
						} else {
							this.slots[j][1] += this.slots[j][4];
						}
					}
				}
			}
		} else if(this.roleType == 6) {
			// Role 6 paces back and forth, reversing each time fallTimer reaches 40, and resets
			// one second after activation.
			if(System.currentTimeMillis() - this.lastTick > 1000L) {
				this.reset();
			}
			this.posX += ((this.dir == 0) ? (-this.speed) : this.speed);
			this.fallTimer += this.speed + 2;
			if(this.fallTimer >= 40) {
				this.fallTimer = 0;
				this.dir = ((this.dir == 0) ? 1 : 0);
			}
		} else if(!this.isPartPlaying(this.currentPart)) {
			this.reset();
			if(this.roleType == 8) {
				MonkeyKingCanvas.shakeOffset = 0;
			}
			// A landed hit makes the actor turn around, except for role 5.
			if(this.pendingReset && this.roleType != 5) {
				this.toggleDirection();
			}
		}
	}

	/**
	 * Returns the actor to idle: part 0 restarts and drawActor goes back to drawCurrent.
	 */
	public void reset() {
		this.active = false;
		this.setPart(0);
		this.attackPending = false;
	}

	public void checkCollision(final Graphics g) {
		if(MonkeyKingCanvas.playerState == 19 || MonkeyKingCanvas.knockbackActive) {
			return;
		}
		final int[] box = MonkeyKingCanvas.player.getBox(0);
		if(box == null) {
			return;
		}
		// The returned box is shifted in place to map coordinates and compared with the player's
		// box, which is also in map coordinates.
		final int[] box2 = this.parts[this.currentPart].getHitBox();
		if(box2 == null) {
			return;
		}
		// The box is mirrored for direction 1. Example: a box at x 5 with width 10 and posX 100
		// covers 105 to 115 when facing 0 and 85 to 95 when facing 1.
		if(this.dir == 0) {
			box2[0] += this.posX;
		} else {
			box2[0] = this.posX - (box2[0] + box2[2]);
		}
		box2[1] += this.posY;
		if(MonkeyKingCanvas.intersects(box2[0], box2[1], box2[2], box2[3], box[0], box[1], box[2], box[3])) {
			if(this.roleType == 15) {
				this.nextState = 2;
			}
			// Contact passes stepSize as the countdown length, and role 15 passes 2 to knockBack.
			this.triggerHit(this.posX, this.stepSize);
		}
	}

	public int[] getBox(final int alignX) {
		// Uses the idle part's box. alignX 1 always adds posX and ignores direction; any other
		// value mirrors for direction 1, as checkCollision does.
		final int[] box = this.parts[this.action].getBox();
		if(box == null) {
			return null;
		}
		if(alignX == 1) {
			box[0] += this.posX;
		} else if(this.dir == 0) {
			box[0] += this.posX;
		} else {
			box[0] = this.posX - (box[0] + box[2]);
		}
		box[1] += this.posY;
		return box;
	}

	public void triggerHit(final int dx, final int frames) {
		// The player is staggered only outside states 4, 10, 11, 12 and 19 and outside the knockback window.
		// Direction 0 means dx is right of the player. pendingReset is set either way.
		if(MonkeyKingCanvas.playerState != 4 && MonkeyKingCanvas.playerState != 12
				&& MonkeyKingCanvas.playerState != 10 && MonkeyKingCanvas.playerState != 11
				&& MonkeyKingCanvas.playerState != 19 && !MonkeyKingCanvas.knockbackActive) {
			MonkeyKingCanvas.knockBack(this.nextState, (dx > MonkeyKingCanvas.player.posX) ? 0 : 1);
			MonkeyKingCanvas.countdownActive = true;
			// frames becomes the countdown length: 10 from projectiles and stepSize from body
			// contact.
			MonkeyKingCanvas.countdownFrames = frames;
		}
		this.pendingReset = true;
	}

	public void patrol() {
		// Moves speed pixels per call until patrolStep reaches stepLimit, then spends one call
		// turning. With stepLimit 10 and speed 3 the actor moves 4 times, 12 pixels, before it
		// turns.
		if(this.stepLimit == 0 || this.speed == 0) {
			return;
		}
		if(this.dir == 1) {
			if(this.patrolStep < this.stepLimit) {
				this.patrolStep += this.speed;
				this.posX += this.speed;
			} else {
				this.patrolStep = 0;
				this.dir = 0;
			}
		} else if(this.patrolStep < this.stepLimit) {
			this.patrolStep += this.speed;
			this.posX -= this.speed;
		} else {
			this.patrolStep = 0;
			this.dir = 1;
		}
	}

	public void toggleDirection() {
		this.dir = ((this.dir == 0) ? 1 : 0);
		// Clearing the step count gives the next patrol leg its full length.
		this.patrolStep = 0;
	}

	public void approach(final int x) {
		// Steps toward x only when already facing it, and never turns the actor.
		if(x <= this.posX && this.dir == 0) {
			this.posX -= this.speed;
		} else if(x > this.posX && this.dir == 1) {
			this.posX += this.speed;
		}
	}

	public void drawActor(final Graphics g) {
		if(!this.active) {
			this.drawCurrent(g);
			// These roles deal contact damage even while idle, with stepSize 10 as the countdown
			// length. Role 5 with idle part 0 checks contact using part 0.
			if(this.roleType == 5 || this.roleType == 13 || this.roleType == 9 || this.roleType == 19 || this.roleType == 15
					|| this.roleType == 18 || this.roleType == 22) {
				this.stepSize = 10;
				if(this.roleType == 33) {
					this.currentPart = 1;
				} else if(this.roleType == 5 && this.action == 0) {
					this.currentPart = 0;
				}
				this.checkCollision(g);
			}
		} else {
			this.render(g);
		}
	}

	public void drawCurrent(final Graphics g) {
		this.parts[this.action].draw(g, this.posX + this.parent.offsetX, this.posY + this.parent.offsetY,
				this.playMode, this.drawMode, this.dir);
	}

	public boolean isPartPlaying(final int idx) {
		return this.parts[idx].isPlaying();
	}

	public void startPart(final int idx) {
		this.parts[idx].start();
	}

	public void drawPart(final Graphics g, final int idx, final int x, final int y, final int style, final int mode) {
		this.parts[idx].draw(g, x + this.parent.offsetX, y + this.parent.offsetY, style, mode, this.dir);
	}

	public void setPart(final int idx) {
		this.action = idx;
		// For roles 18 and 19, switching to part 1 also makes it the attack part, so
		// checkCollision uses it.
		if(this.roleType == 18 && idx == 1) {
			this.currentPart = 1;
		} else if(this.roleType == 19 && idx == 1) {
			this.currentPart = 1;
		}
		this.startPart(idx);
	}

	public int[] getAttackBox() {
		// Works like getBox but uses the idle part's hit box, mirrored for direction 1.
		final int[] box = this.parts[this.action].getHitBox();
		if(box == null) {
			return null;
		}
		if(this.dir == 0) {
			box[0] += this.posX;
		} else {
			box[0] = this.posX - (box[0] + box[2]);
		}
		box[1] += this.posY;
		return box;
	}

	public void setDying(final boolean dying) {
		// Clearing only stores the flag. Setting reapplies the state and restarts the death part.
		if(!(this.dying = dying)) {
			return;
		}
		this.applyState();
		this.startPart(this.deathPart);
	}

	public void setActive(final boolean active) {
		// Activation reapplies the state and restarts the current part. States 7, 6, 17 and 24
		// time their one-second checks from here.
		if(!(this.active = active)) {
			return;
		}
		this.applyState();
		this.startPart(this.currentPart);
		this.pendingReset = false;
		// fallTimer starts at 0, so the slide of role 7 and the turning of role 6 are measured
		// from activation.
		if(this.roleType == 7 || this.roleType == 6 || this.roleType == 17 || this.roleType == 24) {
			this.lastTick = System.currentTimeMillis();
			this.fallTimer = 0;
		}
	}
}

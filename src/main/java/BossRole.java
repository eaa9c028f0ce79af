import javax.microedition.lcdui.Graphics;

/**
 * The boss of a boss room. The canvas runs no AI for it, so it fights in its own draw: once the
 * opening talk has ended it faces the player, walks up to attackRange, and after stateDuration
 * attacks with part 1, which hurts the player through Player's collision code. Part 2 is its
 * defeat.
 */
public class BossRole extends Player {

	private boolean fighting = false;

	public BossRole(final TileMap parent) {
		super(parent);
		this.stateDuration = 800L;
	}

	/**
	 * The opening talk has ended: fight.
	 */
	public void resumeFight() {
		this.fighting = true;
	}

	/**
	 * hp reached 0. The boss stops and is neither dying nor dead, so the canvas opens its defeat
	 * talk; bossDown tells the HUD.
	 */
	public void onDefeated() {
		this.fighting = false;
		this.active = false;
		this.dying = false;
		MonkeyKingCanvas.bossDown = true;
	}

	public void drawActor(final Graphics g) {
		if(this.hp <= 0) {
			this.drawPart(g, this.deathPart, this.posX, this.posY, 2, 0);
			return;
		}
		if(!this.fighting) {
			this.drawCurrent(g);
			return;
		}
		final int x = MonkeyKingCanvas.player.posX;
		if(!this.active) {
			this.dir = (x < this.posX) ? 0 : 1;
			if(Math.abs(x - this.posX) > this.attackRange) {
				this.approach(x);
			} else if(!this.attackPending) {
				this.attackPending = true;
				this.attackStartTime = System.currentTimeMillis();
			} else if(System.currentTimeMillis() - this.attackStartTime > this.stateDuration) {
				this.currentPart = 1;
				this.frameType = 2;
				this.setActive(true);
			}
		}
		super.drawActor(g);
	}
}

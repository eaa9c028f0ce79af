import javax.microedition.lcdui.Graphics;

/**
 * One part of a role: its frames, played one after another, each for its delay in ms.
 */
public class ActionData {

	public byte frameCount;
	public FrameSprite[] frames;
	private int frameIndex = 0;
	private long frameStart = 0L;
	private long lastFrameTime = -1L;
	private boolean playing = true;

	/**
	 * Restarts the part at its first frame.
	 */
	public void start() {
		this.frameIndex = 0;
		this.frameStart = System.currentTimeMillis();
		this.playing = true;
	}

	/**
	 * Draws the current frame, mirrored for direction 1, then moves on once the frame's delay has
	 * passed. Style 0 loops; styles 1 and 2 play once and hold the last frame. The part moves on
	 * at most once per painted frame, so drawing it several times in one frame keeps its pace.
	 */
	public void draw(final Graphics g, final int x, final int y, final int style, final int mode, final int direction) {
		if(this.frameCount == 0) {
			return;
		}
		this.frames[this.frameIndex].drawFrame(g, x, y, direction);
		if(this.lastFrameTime == MonkeyKingCanvas.frameTime) {
			return;
		}
		this.lastFrameTime = MonkeyKingCanvas.frameTime;
		final long now = System.currentTimeMillis();
		if(now - this.frameStart < this.frames[this.frameIndex].delay) {
			return;
		}
		if(this.frameIndex < this.frameCount - 1) {
			this.frameIndex++;
			this.frameStart = now;
		} else if(style == 0) {
			this.frameIndex = 0;
			this.frameStart = now;
		} else {
			this.playing = false;
		}
	}

	/**
	 * True while the part still plays: a looping part never ends, and a part played once ends
	 * when its last frame's delay has passed.
	 */
	public boolean isPlaying() {
		return this.playing;
	}

	/**
	 * A new array with the current frame's attack box, or null where it has none.
	 */
	public int[] getHitBox() {
		return this.frameCount == 0 ? null : this.frames[this.frameIndex].getAttackRect();
	}

	/**
	 * A new array with the current frame's body box, or null where it has none.
	 */
	public int[] getBox() {
		return this.frameCount == 0 ? null : this.frames[this.frameIndex].getBodyRect();
	}
}

import javax.microedition.lcdui.Graphics;

/**
 * A map tile: its pieces, and for an animated tile the steps that show them in turn, each for
 * its delay in ms. A moving platform is an animated tile whose pieces' boxes move.
 */
public class AnimatedTile {

	public int offsetX;
	public int offsetY;
	public byte pieceCount;
	public byte stepCount;
	public SpriteLayer[] pieces;
	public int[] stepPiece;
	public int[] stepDelay;
	public int[] stepFlag;
	private int step = 0;
	private long stepStart = 0L;

	public AnimatedTile(final TileMap map) {
	}

	/**
	 * The piece that the current step shows, the only piece for a tile without steps.
	 */
	public SpriteLayer currentPiece() {
		return this.pieces[this.stepCount > 0 ? this.stepPiece[this.step] : 0];
	}

	/**
	 * Draws the current piece. Only the first draw of the tile in a frame moves its steps on, so
	 * a tile that stands in many cells keeps its pace.
	 */
	public void draw(final Graphics g, final int x, final int y, final boolean drawnThisFrame) {
		if(!drawnThisFrame && this.stepCount > 0) {
			final long now = System.currentTimeMillis();
			if(now - this.stepStart >= this.stepDelay[this.step]) {
				this.step = (this.step + 1) % this.stepCount;
				this.stepStart = now;
			}
		}
		this.currentPiece().drawSprites(g, x + this.offsetX, y + this.offsetY);
	}
}

import javax.microedition.lcdui.Graphics;

public class SpriteLayer {

	public int[] imageIndex;
	public int[] xs;
	public int[] ys;
	public int[] offsetX;
	public int[] offsetY;
	public int[] widths;
	public int[] heights;
	public byte count;
	public byte layerCount;
	public int boundX;
	public int boundY;
	public int boundW;
	public int boundH;
	TileMap map;

	public SpriteLayer(final TileMap map) {
		this.map = map;
	}

	/**
	 * Each piece is clipped to its own rectangle at (x, y), and its image is shifted by the offset
	 * so only part of it shows. Missing images are loaded on first use.
	 */
	public void drawSprites(final Graphics g, final int x, final int y) {
		for(int i = 0; i < this.count; i++) {
			// only draw pieces that overlap the 128x160 screen
			if(x + this.xs[i] + this.widths[i] >= 0 && x + this.xs[i] <= 128 && y + this.ys[i] + this.heights[i] >= 0
					&& y + this.ys[i] <= 160) {
				g.setClip(this.xs[i] + x, this.ys[i] + y, this.widths[i], this.heights[i]);
				if(this.map.images[this.imageIndex[i]] == null) {
					this.map.loadImage(this.imageIndex[i]);
				}
				g.drawImage(this.map.images[this.imageIndex[i]], this.xs[i] + x - this.offsetX[i],
						this.ys[i] + y - this.offsetY[i], 0);
			}
		}
	}

	/**
	 * Null when the width or height is zero, otherwise a new {x, y, w, h} array.
	 */
	public int[] getFrameRect() {
		if(this.boundW == 0 || this.boundH == 0) {
			return null;
		}
		final int[] rect = new int[4];
		rect[0] = this.boundX;
		rect[1] = this.boundY;
		rect[2] = this.boundW;
		rect[3] = this.boundH;
		return rect;
	}
}

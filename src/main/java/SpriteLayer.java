/*
 * Draws one layered sprite built from image pieces held by its TileMap, loading each image through
 * the map on first use, and reports the sprite's box. Pieces lying wholly off the 128x160 screen
 * are neither drawn nor loaded.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteLayer {

	public int[] partImage;
	public int[] partX;
	public int[] partY;
	public int[] clipX;
	public int[] clipY;
	public int[] clipWidth;
	public int[] clipHeight;
	public byte partCount;
	public byte collisionType;
	public int boxX;
	public int boxY;
	public int boxWidth;
	public int boxHeight;
	TileMap map;

	public SpriteLayer(final TileMap map) {
		this.map = map;
	}

	public void drawSprites(final Graphics g, final int x, final int y) {
		for(int i = 0; i < this.partCount; i++) {
			// only draw pieces that overlap the 128x160 screen
			if(x + this.partX[i] + this.clipWidth[i] >= 0 && x + this.partX[i] <= 128 && y + this.partY[i] + this.clipHeight[i] >= 0
					&& y + this.partY[i] <= 160) {
				// Clipping to the piece and shifting the whole image back by clipX/clipY shows
				// only the source region.
				g.setClip(this.partX[i] + x, this.partY[i] + y, this.clipWidth[i], this.clipHeight[i]);
				if(this.map.images[this.partImage[i]] == null) {
					this.map.loadImage(this.partImage[i]);
				}
				g.drawImage(this.map.images[this.partImage[i]], this.partX[i] + x - this.clipX[i],
						this.partY[i] + y - this.clipY[i], 0);
			}
		}
	}

	/**
	 * Returns null when the box has zero width or height, otherwise a new {x, y, w, h} array that
	 * callers may change in place.
	 */
	public int[] getFrameRect() {
		if(this.boxWidth == 0 || this.boxHeight == 0) {
			return null;
		}
		final int[] rect = new int[4];
		rect[0] = this.boxX;
		rect[1] = this.boxY;
		rect[2] = this.boxWidth;
		rect[3] = this.boxHeight;
		return rect;
	}
}

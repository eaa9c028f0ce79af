/*
 * Holds one animation frame built from several image pieces, plus an attack box, a body box and a
 * center point, and draws that frame. drawFrame places each piece at x/y plus the center and the
 * piece offset. It loads the piece's image into the shared MonkeyKingCanvas.roleImages array the
 * first time it is needed, then copies the piece as it is or mirrors it. getBodyRect and
 * getAttackRect hand the boxes out as new arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class FrameSprite {

	public byte partCount;
	public int delay;
	public int flags;
	/**
	 * Per-piece index into MonkeyKingCanvas.roleImages and resourceNames. The piece arrays below
	 * are all read at the same index i, for each i below partCount.
	 */
	public byte[] partImages;
	public int[] partX;
	public int[] partY;
	public int[] clipX;
	public int[] clipY;
	public int[] clipWidth;
	public int[] clipHeight;
	public int attackX;
	public int attackY;
	public int attackWidth;
	public int attackHeight;
	public int bodyX;
	public int bodyY;
	public int bodyWidth;
	public int bodyHeight;
	public int centerX;
	public int centerY;

	/**
	 * Images are found by resourceNames minus a four-character extension, loaded on first use and
	 * kept in roleImages.
	 */
	public void drawFrame(final Graphics g, final int x, final int y, final int mirror) {
		try {
			if(mirror == 0) {
				for(int i = 0; i < this.partCount; i++) {
					final int sx0 = x + this.centerX + this.partX[i];
					final int sy0 = y + this.centerY + this.partY[i];
					if(MonkeyKingCanvas.roleImages[this.partImages[i]] == null) {
						final String name = MonkeyKingCanvas.resourceNames[this.partImages[i]].substring(0,
								MonkeyKingCanvas.resourceNames[this.partImages[i]].length() - 4);
						MonkeyKingCanvas.roleImages[this.partImages[i]] = MonkeyKingCanvas.loadImage(name);
					}
					// Clipping to the piece's screen rectangle and shifting the whole image back
					// by clipX/clipY shows only the source region. With sx0 at 40 and clipX at 16,
					// the image is drawn from x 24, so its column 16 lands on 40.
					g.setClip(sx0, sy0, this.clipWidth[i], this.clipHeight[i]);
					g.drawImage(MonkeyKingCanvas.roleImages[this.partImages[i]], sx0 - this.clipX[i],
							sy0 - this.clipY[i], 0);
				}
			} else {
				for(int i = 0; i < this.partCount; i++) {
					// piece position reflected around centerX
					final int xOffset = this.centerX + this.centerX
							- (this.partX[i] + this.clipWidth[i]);
					// Example: centerX 10, partX 2 and clipWidth 6 give an xOffset of 12, so sx1
					// is x+22, against x+12 when not mirrored.
					final int sx1 = x + this.centerX + xOffset;
					final int sy1 = y + this.centerY + this.partY[i];
					if(MonkeyKingCanvas.roleImages[this.partImages[i]] == null) {
						final String name = MonkeyKingCanvas.resourceNames[this.partImages[i]].substring(0,
								MonkeyKingCanvas.resourceNames[this.partImages[i]].length() - 4);
						// When an image with one of these names is not yet loaded, the whole
						// mirrored draw ends here, so the remaining pieces are not drawn in this
						// call.
						if(name.equals("8") || name.equals("9") || name.equals("7")) {
							return;
						}
						MonkeyKingCanvas.roleImages[this.partImages[i]] = MonkeyKingCanvas.loadImage(name);
					}
					g.setClip(sx1, sy1, this.clipWidth[i], this.clipHeight[i]);
					// The mirror is applied to the source region starting at the pivot.
					g.drawRegion(MonkeyKingCanvas.roleImages[this.partImages[i]], this.clipX[i],
							this.clipY[i], this.clipWidth[i], this.clipHeight[i], Sprite.TRANS_MIRROR, sx1, sy1, 0);
				}
			}
		} catch(Exception e) {
			// An exception is printed and ends the draw for this call, so pieces after the failing
			// one are not drawn.
			System.out.println(new StringBuffer().append(e).append("drawFrame = ").toString());
		}
	}

	/**
	 * Null when the width or height is zero, otherwise a new {x, y, w, h} array. getAttackRect
	 * follows the same rule.
	 */
	public int[] getBodyRect() {
		if(this.bodyWidth == 0 || this.bodyHeight == 0) {
			return null;
		}
		// A new array is built on each call, so a caller may shift it in place without changing
		// these fields.
		final int[] rect = new int[4];
		rect[0] = this.bodyX;
		rect[1] = this.bodyY;
		rect[2] = this.bodyWidth;
		rect[3] = this.bodyHeight;
		return rect;
	}

	public int[] getAttackRect() {
		if(this.attackWidth == 0 || this.attackHeight == 0) {
			return null;
		}
		final int[] rect = new int[4];
		rect[0] = this.attackX;
		rect[1] = this.attackY;
		rect[2] = this.attackWidth;
		rect[3] = this.attackHeight;
		return rect;
	}
}

import javax.microedition.lcdui.Graphics;

public class FrameSprite {

	public byte frameCount;
	public byte[] imageIndices;
	public int[] offsetsX;
	public int[] offsetsY;
	public int[] pivotX;
	public int[] pivotY;
	public int[] widths;
	public int[] heights;
	public int srcX;
	public int srcY;
	public int srcW;
	public int srcH;
	public int dstX;
	public int dstY;
	public int dstW;
	public int dstH;
	public int centerX;
	public int centerY;

	/**
	 * Images are found by resourceNames minus a four-character extension, loaded on first use and
	 * kept in guaiImages.
	 */
	public void drawFrame(final Graphics g, final int x, final int y, final int mirror) {
		try {
			if(mirror == 0) {
				for(int i = 0; i < this.frameCount; i++) {
					final int sx0 = x + this.centerX + this.offsetsX[i];
					final int sy0 = y + this.centerY + this.offsetsY[i];
					if(MonkeyKingCanvas.guaiImages[this.imageIndices[i]] == null) {
						final String s = MonkeyKingCanvas.resourceNames[this.imageIndices[i]].substring(0,
								MonkeyKingCanvas.resourceNames[this.imageIndices[i]].length() - 4);
						MonkeyKingCanvas.guaiImages[this.imageIndices[i]] = MonkeyKingCanvas.loadImage(s);
					}
					g.setClip(sx0, sy0, this.widths[i], this.heights[i]);
					g.drawImage(MonkeyKingCanvas.guaiImages[this.imageIndices[i]], sx0 - this.pivotX[i],
							sy0 - this.pivotY[i], 0);
				}
			} else {
				for(int i = 0; i < this.frameCount; i++) {
					// piece position reflected around centerX
					final int xOffset = this.centerX + this.centerX
							- (this.offsetsX[i] + this.widths[i]);
					// centerX 10, offset 2 and width 6 give xOffset 12, so the piece starts 22 px
					// right of x.
					final int sx1 = x + this.centerX + xOffset;
					final int sy1 = y + this.centerY + this.offsetsY[i];
					if(MonkeyKingCanvas.guaiImages[this.imageIndices[i]] == null) {
						final String s2 = MonkeyKingCanvas.resourceNames[this.imageIndices[i]].substring(0,
								MonkeyKingCanvas.resourceNames[this.imageIndices[i]].length() - 4);
						// If one of these images is not loaded yet, the rest of the mirrored frame
						// is not drawn.
						if(s2.equals("8") || s2.equals("9") || s2.equals("7")) {
							return;
						}
						MonkeyKingCanvas.guaiImages[this.imageIndices[i]] = MonkeyKingCanvas.loadImage(s2);
					}
					g.setClip(sx1, sy1, this.widths[i], this.heights[i]);
					// Transform 2 is Sprite.TRANS_MIRROR, applied to the source region starting at
					// the pivot.
					g.drawRegion(MonkeyKingCanvas.guaiImages[this.imageIndices[i]], this.pivotX[i],
							this.pivotY[i], this.widths[i], this.heights[i], 2, sx1, sy1, 0);
				}
			}
		} catch(Exception e) {
			// Any exception stops the rest of the frame and is only printed.
			System.out.println(new StringBuffer().append(e).append("drawFrame = ").toString());
		}
	}

	/**
	 * Null when the width or height is zero, otherwise a new {x, y, w, h} array. getSourceRect
	 * follows the same rule.
	 */
	public int[] getDestRect() {
		if(this.dstW == 0 || this.dstH == 0) {
			return null;
		}
		final int[] rect = new int[4];
		rect[0] = this.dstX;
		rect[1] = this.dstY;
		rect[2] = this.dstW;
		rect[3] = this.dstH;
		return rect;
	}

	public int[] getSourceRect() {
		if(this.srcW == 0 || this.srcH == 0) {
			return null;
		}
		final int[] rect = new int[4];
		rect[0] = this.srcX;
		rect[1] = this.srcY;
		rect[2] = this.srcW;
		rect[3] = this.srcH;
		return rect;
	}
}

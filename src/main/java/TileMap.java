import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

	public int offsetX = -40;
	public int offsetY = 0;
	public int startCol;
	public int startRow;
	public int endCol;
	public int endRow;
	public Image[] images;
	public int baseOffset = 0;
	public AnimatedTile[] animatedTiles;
	public Door[] doors;
	public byte doorCount;
	public byte rows;
	public byte columns;
	public boolean[] animatedFlags;
	public byte[][] backLayer;
	public byte[][] frontLayer;
	public byte[][] roleLayer;
	public byte[][] groundLayer;
	public String[] imageNames;

	public void drawBackLayer(Graphics g) {
		// Visible window in tiles, with a 4-tile margin before the screen edge. At offsetX -40:
		// 40/16 = 2, minus 4 is -2, clamped to 0.
		this.startCol = -offsetX / 16 - 4;
		if(this.startCol < 0) {
			this.startCol = 0;
		}
		this.startRow = -offsetY / 16 - 4;
		if(this.startRow < 0) {
			this.startRow = 0;
		}
		// 13 columns by 15 rows from the start, cut back to the map size so the arrays are never
		// indexed past their end.
		this.endCol = this.startCol + 13;
		if(this.endCol > columns) {
			this.endCol = columns;
		}
		this.endRow = this.startRow + 15;
		if(this.endRow > rows) {
			this.endRow = rows;
		}
		// Per-frame flags, one per sprite. The first draw of a sprite gets false and later draws
		// get true.
		for(int i = 0; i < animatedFlags.length; i++) {
			animatedFlags[i] = false;
		}
		try {
			g.setClip(0, 0, 128, 160);
			for(int i = startRow; i < endRow; i++) {
				for(int j = startCol; j < endCol; j++) {
					final byte tile = backLayer[i][j];
					// Tile 0 is empty, and tile n uses animatedTiles[n-1]. Cells equal to groundLayer
					// are skipped because drawFrontLayers draws groundLayer.
					if(tile != 0 && groundLayer[i][j] != backLayer[i][j]) {
						animatedTiles[tile - 1].draw(g, j * 16 + offsetX, i * 16 + offsetY + MonkeyKingCanvas.shakeOffset,
								animatedFlags[tile - 1]);
						if(!animatedFlags[tile - 1]) {
							animatedFlags[tile - 1] = true;
						}
					}
				}
			}
		} catch(Exception e) {
			System.out.println(new StringBuffer().append("error in drawBackLayer").append(e).toString());
		}
	}

	public void loadImage(int idx) {
		// file name without its four-character extension
		String name = imageNames[idx].substring(0, imageNames[idx].length() - 4);
		images[idx] = MonkeyKingCanvas.loadImage(name);
	}

	public void drawFrontLayers(Graphics g) {
		g.setClip(0, 0, 128, 160);
		// This covers the whole map, not the visible window. It keeps the animatedFlags that
		// drawBackLayer reset, so drawBackLayer must run first in a frame.
		for(int i = 0; i < rows; i++) {
			for(int j = 0; j < columns; j++) {
				if(groundLayer[i][j] > 0) {
					final int x0 = j * 16 + offsetX;
					final int y0 = i * 16 + offsetY;
					animatedTiles[groundLayer[i][j] - 1].draw(g, x0, y0 + MonkeyKingCanvas.shakeOffset,
							animatedFlags[groundLayer[i][j] - 1]);
					if(!animatedFlags[groundLayer[i][j] - 1]) {
						animatedFlags[groundLayer[i][j] - 1] = true;
					}
				}
			}
		}
		try {
			for(int i = startRow; i < endRow; i++) {
				for(int j = startCol; j < endCol; j++) {
					if(frontLayer[i][j] != 0 && groundLayer[i][j] != frontLayer[i][j]) {
						final int x2 = j * 16 + offsetX;
						final int y2 = i * 16 + offsetY;
						animatedTiles[frontLayer[i][j] - 1].draw(g, x2, y2 + MonkeyKingCanvas.shakeOffset,
								animatedFlags[frontLayer[i][j] - 1]);
						if(!animatedFlags[frontLayer[i][j] - 1]) {
							animatedFlags[frontLayer[i][j] - 1] = true;
						}
					}
				}
			}
		} catch(Exception e) {
			System.out.println(new StringBuffer().append("error in drawFrontLayers").append(e).toString());
		}
	}
}

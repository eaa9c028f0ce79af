import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

	public int originX = -40;
	public int originY = 0;
	public int startCol;
	public int startRow;
	public int endCol;
	public int endRow;
	public Image[] images;
	public int baseOffset = 0;
	public TitleSection[] tileSprites;
	public MapDoor[] objects;
	public byte rowCount;
	public byte colCount;
	public boolean[] drawn;
	public byte[][] layer0;
	public byte[][] layer1;
	public byte[][] layer2;
	public byte[][] lastLayer;
	public String[] imageFiles;

	public void drawMap0(Graphics g) {
		// Visible window in tiles, with a 4-tile margin before the screen edge. At originX -40:
		// 40/16 = 2, minus 4 is -2, clamped to 0.
		this.startCol = -originX / 16 - 4;
		if(this.startCol < 0) {
			this.startCol = 0;
		}
		this.startRow = -originY / 16 - 4;
		if(this.startRow < 0) {
			this.startRow = 0;
		}
		// 13 columns by 15 rows from the start, cut back to the map size so the arrays are never
		// indexed past their end.
		this.endCol = this.startCol + 13;
		if(this.endCol > colCount) {
			this.endCol = colCount;
		}
		this.endRow = this.startRow + 15;
		if(this.endRow > rowCount) {
			this.endRow = rowCount;
		}
		// Per-frame flags, one per sprite. The first draw of a sprite gets false and later draws
		// get true.
		for(int i = 0; i < drawn.length; i++) {
			drawn[i] = false;
		}
		try {
			g.setClip(0, 0, 128, 160);
			for(int i = startRow; i < endRow; i++) {
				for(int j = startCol; j < endCol; j++) {
					final byte tile = layer0[i][j];
					// Tile 0 is empty, and tile n uses tileSprites[n-1]. Cells equal to lastLayer
					// are skipped because drawMap1 draws lastLayer.
					if(tile != 0 && lastLayer[i][j] != layer0[i][j]) {
						tileSprites[tile - 1].draw(g, j * 16 + originX, i * 16 + originY + MonkeyKingCanvas.blinkFlag,
								drawn[tile - 1]);
						if(!drawn[tile - 1]) {
							drawn[tile - 1] = true;
						}
					}
				}
			}
		} catch(Exception e) {
			System.out.println(new StringBuffer().append("error in drawMap0").append(e).toString());
		}
	}

	public void loadImage(int idx) {
		// file name without its four-character extension
		String name = imageFiles[idx].substring(0, imageFiles[idx].length() - 4);
		images[idx] = MonkeyKingCanvas.loadImage(name);
	}

	public void drawMap1(Graphics g) {
		g.setClip(0, 0, 128, 160);
		// This covers the whole map, not the visible window. It keeps the drawn flags that
		// drawMap0 reset, so drawMap0 must run first in a frame.
		for(int i = 0; i < rowCount; i++) {
			for(int j = 0; j < colCount; j++) {
				if(lastLayer[i][j] > 0) {
					final int x0 = j * 16 + originX;
					final int y0 = i * 16 + originY;
					tileSprites[lastLayer[i][j] - 1].draw(g, x0, y0 + MonkeyKingCanvas.blinkFlag,
							drawn[lastLayer[i][j] - 1]);
					if(!drawn[lastLayer[i][j] - 1]) {
						drawn[lastLayer[i][j] - 1] = true;
					}
				}
			}
		}
		try {
			for(int i = startRow; i < endRow; i++) {
				for(int j = startCol; j < endCol; j++) {
					if(layer1[i][j] != 0 && lastLayer[i][j] != layer1[i][j]) {
						final int x2 = j * 16 + originX;
						final int y2 = i * 16 + originY;
						tileSprites[layer1[i][j] - 1].draw(g, x2, y2 + MonkeyKingCanvas.blinkFlag,
								drawn[layer1[i][j] - 1]);
						if(!drawn[layer1[i][j] - 1]) {
							drawn[layer1[i][j] - 1] = true;
						}
					}
				}
			}
		} catch(Exception e) {
			System.out.println(new StringBuffer().append("error in drawMap1").append(e).toString());
		}
	}
}

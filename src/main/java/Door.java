/**
 * A door of a map, filled by MonkeyKingCanvas.loadMap. x and y are where the player enters it,
 * targetX and targetY where the player starts in the room it leads to.
 */
public class Door {

	public String name;
	public int x;
	public int y;
	public int targetX;
	public int targetY;
	public String scene;
	public int targetArea;
	public int targetRoom;
	public String roleFile;
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Doors, platforms, bosses and talks across the areas. */
public class WorldTest {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
	}

	/** Job 12: in area 1 up at the door actor opens the door once the room's magic is learned. */
	@Test
	public void doors() {
		Phone.room(1, 1, 17, 1, "m1_1", "g1");
		Phone.stand(29 * 16);
		Phone.press(50);
		assertEquals("the door is shut", 6, Phone.num("gameState"));
		assertFalse(Phone.flag("pendingRoomLoad"));
		Phone.waitFor("the master's talk", () -> Phone.num("screenSubState") == 1, 3000);
		Phone.pageThrough(() -> Phone.num("screenSubState") == 1);
		Phone.waitFor("play", () -> Phone.num("gameState") == 1, 3000);
		Phone.set("hasMagicFire", true);
		Phone.press(50);
		Phone.waitScreen(18, 1000);
		Phone.waitScreen(3, 8000);
		assertEquals("m1_2", Phone.get("levelName"));
		assertEquals(2, Phone.num("currentRoom"));
		assertEquals(32, Phone.num(Phone.player(), "posX"));
		// areas 3 and 4: walking into the door is enough
		Phone.room(3, 1, 14, 1, "m3_1", "g3");
		Phone.stand(30 * 16 - 20);
		Phone.down(54);
		Phone.waitScreen(18, 3000);
		Phone.up(54);
		Phone.waitScreen(3, 8000);
		assertEquals("m3_2", Phone.get("levelName"));
	}

	/** Job 13: a role that lands on the moving platform rides it. */
	@Test
	public void platform() {
		Phone.room(1, 3, 17, 1, "m1_3", "g1");
		final Object p = Phone.player();
		Phone.serially(() -> {
			Phone.set(p, "posX", 13 * 16 + 20);
			Phone.set(p, "posY", 250);
			Phone.call("centerCamera");
			return null;
		});
		Phone.waitFor("the landing", () -> Phone.flag("onPlatform"), 2000);
		final int x = Phone.num(p, "posX");
		Phone.waitFor("the ride", () -> Math.abs(Phone.num(p, "posX") - x) >= 16, 3000);
		assertTrue(Phone.flag("onPlatform"));
		assertTrue(Phone.num(p, "posY") < 17 * 16 + 8);
	}

	static void beatBoss() {
		final Object boss = Phone.get("bossRole");
		Phone.set(boss, "hp", 1);
		Phone.waitFor("the player to stand", () -> Phone.num("playerState") < 4, 3000);
		Phone.serially(() -> {
			Phone.set(Phone.player(), "posX", Phone.num(boss, "posX") - 20);
			Phone.set(Phone.player(), "dir", 0);
			Phone.call("keyPressed", 53);
			return null;
		});
		Phone.waitFor("the defeat", () -> Phone.num(boss, "hp") <= 0, 2000);
	}

	/** Job 14: the boss waits through its talk, fights and hurts, and its defeat leads on. */
	@Test
	public void bosses() {
		Phone.room(1, 4, 17, 1, "m1_4", "b1");
		assertEquals(2, Phone.num("gameState"));
		final Object boss = Phone.get("bossRole");
		final int x = Phone.num(boss, "posX");
		Phone.sleep(500);
		assertEquals("the boss waits", x, Phone.num(boss, "posX"));
		Phone.press(53);
		Phone.press(53);
		assertEquals(1, Phone.num("gameState"));
		Phone.waitFor("the boss to come", () -> Phone.num(boss, "posX") < x - 20, 3000);
		Phone.waitFor("its blow", () -> Phone.num("hp") < 100, 8000);
		beatBoss();
		Phone.waitScreen(16, 4000);
		assertEquals("the hell stage", "m0_5", Phone.get("levelName"));
		Phone.press(-7);
		Phone.waitScreen(3, 8000);
		assertEquals("area 2", "m2_1", Phone.get("levelName"));
	}

	/**
	 * The type 14 boss's defeat talk leads to heaven, the type 15 boss's back to play in its room,
	 * the type 16 boss's back to the menu.
	 */
	@Test
	public void bossDefeatTalks() {
		Phone.room(2, 3, 14, 1, "m2_3", "b2");
		Phone.press(-7);
		beatBoss();
		Phone.waitFor("the defeat talk", () -> Phone.num("gameState") == 2, 5000);
		Phone.press(-7);
		Phone.waitScreen(17, 1000);
		Phone.press(-7);
		Phone.waitScreen(3, 8000);
		assertEquals("area 4", "m4_1", Phone.get("levelName"));
		Phone.room(3, 3, 14, 1, "m3_3", "b3");
		Phone.press(-7);
		// the type 15 boss hurts by touch: strike in the safe window after its first touch
		Phone.waitFor("its touch", () -> Phone.flag("knockbackActive"), 8000);
		beatBoss();
		Phone.waitFor("the defeat talk", () -> Phone.num("gameState") == 2, 5000);
		Phone.pageThrough(() -> Phone.num("gameState") == 2);
		Phone.sleep(1000);
		assertEquals("play goes on", 1, Phone.num("gameState"));
		Phone.stand(22 * 16 - 20);
		Phone.down(54);
		Phone.waitScreen(18, 3000);
		Phone.up(54);
		Phone.waitScreen(3, 8000);
		assertEquals("area 4", "m4_1", Phone.get("levelName"));
		Phone.room(4, 3, 13, 1, "m4_3", "b4");
		Phone.press(-7);
		beatBoss();
		Phone.waitFor("the defeat talk", () -> Phone.num("gameState") == 2, 5000);
		Phone.press(53);
		Phone.press(53);
		assertEquals(2, Phone.num("screenState"));
	}

	/** Job 15: 5 pages a talk, one box at a time; the right soft key skips a boss talk. */
	@Test
	public void talks() {
		Phone.room(3, 3, 14, 1, "m3_3", "b3");
		assertEquals(2, Phone.num("gameState"));
		assertEquals(2, Phone.num("talkLineCount"));
		Phone.press(53);
		assertEquals(1, Phone.num("talkLineIndex"));
		assertEquals(2, Phone.num("gameState"));
		Phone.press(53);
		assertEquals(1, Phone.num("gameState"));
		Phone.room(3, 3, 14, 1, "m3_3", "b3");
		Phone.press(-7);
		assertEquals(1, Phone.num("gameState"));
		Phone.call("loadTalk", 22);
		final String[][] rows = (String[][]) Phone.get("talkTextRows");
		assertTrue("a long line wraps onto the box's second line", rows[0][1].length() > 0);
		assertEquals('2', rows[0][0].charAt(0));
	}
}

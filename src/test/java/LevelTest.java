import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Area 1 room 1 and what the player does there. */
public class LevelTest {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
	}

	static void roomOne() {
		Phone.room(1, 1, 17, 1, "m1_1", "g1");
	}

	/** Job 6: Level Mode resets progress, runs the loading screen and opens area 1 room 1. */
	@Test
	public void levelMode() {
		Phone.waitScreen(2, 5000);
		Phone.set("score", 500);
		Phone.set("lives", 2);
		Phone.press(-5);
		Phone.waitScreen(18, 1000);
		Phone.waitScreen(3, 8000);
		assertEquals("m1_1", Phone.get("levelName"));
		assertEquals(1, Phone.num("currentArea"));
		assertEquals(1, Phone.num("currentRoom"));
		assertEquals(0, Phone.num("score"));
		assertEquals(5, Phone.num("lives"));
		Phone.waitFor("play", () -> Phone.num("gameState") == 1, 5000);
		assertTrue("the stage title shows", Phone.flag("cleanRoomFlag"));
		// "Magic Mountain", the longest title, leaves both edges of the screen blank
		final Image shot = Image.createImage(128, 160);
		Phone.call("drawStageTitle", shot.getGraphics(), 1);
		final int[] edges = new int[640];
		shot.getRGB(edges, 0, 2, 0, 0, 2, 160);
		shot.getRGB(edges, 320, 2, 126, 0, 2, 160);
		for(final int rgb : edges) {
			assertEquals("all of the title shows", 0xffffff, rgb & 0xffffff);
		}
	}

	/** Job 7: walking, jumping, crouching and gravity. */
	@Test
	public void moving() {
		roomOne();
		final Object p = Phone.player();
		assertEquals(272, Phone.num(p, "posY"));
		Phone.down(54);
		Phone.sleep(300);
		Phone.up(54);
		assertTrue(Phone.num(p, "posX") > 40);
		Phone.press(50);
		Phone.waitFor("the jump to rise", () -> Phone.num(p, "posY") < 240, 2000);
		Phone.waitFor("the landing", () -> Phone.num(p, "posY") == 272 && Phone.num("playerState") != 6, 3000);
		Phone.down(56);
		assertEquals(3, Phone.num("playerState"));
		Phone.up(56);
		assertEquals(0, Phone.num("playerState"));
	}

	/** Job 8: a swing hits once, scores, and a killed enemy dies and leaves a drop. */
	@Test
	public void fighting() {
		roomOne();
		final Object e = Phone.frozenEnemy(0, 24);
		Phone.press(53);
		Phone.sleep(400);
		assertEquals(20, Phone.num(e, "hp"));
		assertEquals(100, Phone.num("score"));
		Phone.press(53);
		Phone.sleep(400);
		Phone.press(53);
		Phone.waitFor("the death", () -> Phone.enemy(0) == null, 3000);
		assertNotNull(((Object[]) Phone.get("dropItems"))[0]);
	}

	/** Job 9: the skill item pops up, lands and, touched, teaches the room's magic. */
	@Test
	public void drops() {
		roomOne();
		final Object e = Phone.frozenEnemy(1, 24);
		Phone.set(e, "hp", 1);
		Phone.press(53);
		Phone.waitFor("the drop", () -> ((Object[]) Phone.get("dropItems"))[0] != null, 2000);
		final int[] drop = ((int[][]) Phone.get("dropStates"))[0];
		assertEquals(5, drop[2]);
		Phone.waitFor("the landing", () -> drop[5] == 2, 3000);
		Phone.set(Phone.player(), "posX", Phone.num(((Object[]) Phone.get("dropItems"))[0], "posX"));
		Phone.waitFor("the magic talk", () -> Phone.num("gameState") == 6, 2000);
		assertTrue(Phone.flag("hasMagicFire"));
		Phone.waitFor("the talk", () -> Phone.num("screenSubState") == 1, 3000);
		Phone.press(53);
		Phone.press(53);
		Phone.waitFor("play again", () -> Phone.num("gameState") == 1, 4000);
	}

	/** Job 10: magic costs mana and works only once learned. */
	@Test
	public void magic() {
		roomOne();
		final Object e = Phone.frozenEnemy(0, 30);
		Phone.press(48);
		assertEquals(100, Phone.num("mana"));
		Phone.set("hasMagicFire", true);
		Phone.press(48);
		assertEquals(60, Phone.num("mana"));
		assertEquals(15, Phone.num("playerState"));
		Phone.waitFor("the fire to hit", () -> Phone.num(e, "hp") == 10, 2000);
		Phone.waitFor("the cast to end", () -> Phone.num("playerState") == 0, 2000);
		Phone.set("hasOfferingAttack", true);
		Phone.press(55);
		assertEquals(30, Phone.num("mana"));
		assertTrue(Phone.flag("magicActive"));
		Phone.waitFor("the offering to end", () -> !Phone.flag("magicActive"), 3000);
		Phone.set("mana", 100);
		Phone.set("hasFreezing", true);
		final Object f = Phone.enemy(1);
		Phone.set(f, "posX", Phone.num(Phone.player(), "posX") + 60);
		Phone.press(57);
		assertEquals(70, Phone.num("mana"));
		Phone.waitFor("the freeze", () -> (Boolean) Phone.get(f, "frozen"), 2000);
	}

	/** Job 11: an enemy in range arms, attacks after its delay, and its hit knocks the player back. */
	@Test
	public void enemies() {
		roomOne();
		final Object e = Phone.enemy(0);
		Phone.set(e, "posX", Phone.num(Phone.player(), "posX") + 20);
		Phone.set(e, "dir", 0);
		Phone.waitFor("the attack", () -> Phone.num("playerState") == 19, 3000);
		assertTrue(Phone.flag("knockbackActive"));
		Phone.waitFor("the drain", () -> Phone.num("hp") == 90, 2000);
		Phone.waitFor("the knockback window to close", () -> !Phone.flag("knockbackActive"), 4000);
	}

	/** Job 16: hp and mana come back by 10 when the regeneration timer ends. */
	@Test
	public void hud() {
		roomOne();
		Phone.set("hp", 50);
		Phone.set("mana", 95);
		Phone.serially(() -> {
			Phone.callOn(Phone.get("timer"), "start", (byte) 13, 30L);
			return null;
		});
		Phone.sleep(200);
		assertEquals(60, Phone.num("hp"));
		assertEquals(100, Phone.num("mana"));
	}

	/** Job 17: at 0 hp the player dies and comes back at the start with a life less and full hp. */
	@Test
	public void losing() {
		roomOne();
		Phone.set(Phone.player(), "posX", 200);
		Phone.set("mana", 20);
		Phone.set("hp", 1);
		Phone.set("countdownFrames", 5);
		Phone.set("countdownActive", true);
		Phone.waitFor("death", () -> Phone.num("playerState") == 20, 2000);
		Phone.waitFor("the return", () -> Phone.num("lives") == 4, 8000);
		assertEquals(100, Phone.num("hp"));
		assertEquals(100, Phone.num("mana"));
		assertEquals(32, Phone.num(Phone.player(), "posX"));
		Phone.set("lives", 1);
		Phone.set("hp", 1);
		Phone.set("countdownFrames", 5);
		Phone.set("countdownActive", true);
		Phone.waitScreen(12, 8000);
		Phone.waitScreen(2, 6000);
	}

	/** Job 18: pause, resume the same game, and leave to the menu. */
	@Test
	public void pause() {
		roomOne();
		Phone.set(Phone.player(), "posX", 100);
		Phone.press(-6);
		assertEquals(14, Phone.num("screenState"));
		Phone.sleep(300);
		assertEquals(100, Phone.num(Phone.player(), "posX"));
		Phone.press(-5);
		assertEquals(3, Phone.num("screenState"));
		assertEquals("m1_1", Phone.get("levelName"));
		assertEquals(100, Phone.num(Phone.player(), "posX"));
		Phone.press(-6);
		Phone.press(-1);
		Phone.press(-5);
		Phone.waitScreen(2, 1000);
		assertNull(((Object[]) Phone.get("enemies"))[0]);
		assertFalse(Phone.num("screenState") == 3);
	}
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
	}

	/** A fall lands on the floor's top, walls stop a walk, and enemies find ledges. */
	@Test
	public void collisionAndLanding() {
		Phone.room(1, 2, 17, 1, "m1_2", "g1");
		final Object p = Phone.player();
		Phone.set(p, "posY", 230);
		Phone.waitFor("the landing", () -> Phone.num(p, "posY") >= 272 && Phone.num("playerState") != 21, 3000);
		assertEquals(272, Phone.num(p, "posY"));
		Phone.down(54);
		Phone.sleep(1000);
		Phone.up(54);
		assertTrue("the wall at x 128 stops the walk", Phone.num(p, "posX") < 128 - 4);
		assertTrue(Phone.num(p, "posX") > 100);
		final Object e = Phone.enemy(0);
		Phone.set(e, "posX", 21 * 16);
		assertEquals(1, Phone.call("checkCollision", 0, 1, 0, e, 0, 5));
		Phone.set(e, "posX", 23 * 16);
		assertEquals("over the pit", 0, Phone.call("checkCollision", 0, 1, 0, e, 0, 5));
	}

	/** Two taps within 300 ms rush, slower taps walk; 5-5-5 plays the three swings in order. */
	@Test
	public void comboAndRushWindows() {
		Phone.room(1, 1, 17, 1, "m1_1", "g1");
		Phone.press(54);
		Phone.sleep(450);
		Phone.down(54);
		assertEquals(1, Phone.num("playerState"));
		Phone.up(54);
		Phone.sleep(450);
		// a double tap, both presses between the same two frames
		Phone.serially(() -> {
			Phone.press(54);
			Phone.down(54);
			return null;
		});
		assertEquals(2, Phone.num("playerState"));
		Phone.up(54);
		Phone.waitFor("the rush to end", () -> Phone.num("playerState") == 0, 2000);
		final StringBuilder seen = new StringBuilder();
		Phone.serially(() -> {
			Phone.press(53);
			Phone.press(53);
			Phone.press(53);
			return null;
		});
		for(int i = 0; i < 100; i++) {
			final int a = Phone.serially(() -> Phone.num("playerState") == 14 ? Phone.num(Phone.player(), "action") : -1);
			if(a < 0) {
				break;
			}
			if(seen.length() == 0 || seen.charAt(seen.length() - 1) != (char) ('0' + a)) {
				seen.append((char) ('0' + a));
			}
			Phone.sleep(15);
		}
		assertEquals("789", seen.toString());
	}

	/** The roll walks the weights; each item does what it says when touched. */
	@Test
	public void dropsAndTheirRoll() {
		Phone.room(1, 1, 17, 1, "m1_1", "g1");
		final Object e = Phone.enemy(0);
		Phone.set(e, "dropTable", new int[] {2, 0, 4, 100});
		Phone.set(e, "dropCount", 2);
		assertEquals(4, Phone.call("rollDrop", 0));
		Phone.set(e, "dropTable", new int[] {3, 0});
		Phone.set(e, "dropCount", 1);
		assertEquals("no weight reached: the score item", 0, Phone.call("rollDrop", 0));
		// area 1 room 2 loads {2, 50, 3, 50}: every pair is rolled, so the score item never comes
		Phone.room(1, 2, 17, 1, "m1_2", "g1");
		final boolean[] rolled = new boolean[5];
		Phone.serially(() -> {
			final Object[] foes = (Object[]) Phone.get("enemies");
			for(int i = 0; i < foes.length; i++) {
				if(foes[i] != null && Arrays.equals(new int[] {2, 50, 3, 50}, (int[]) Phone.get(foes[i], "dropTable"))) {
					for(int n = 0; n < 200; n++) {
						rolled[(Integer) Phone.call("rollDrop", i)] = true;
					}
				}
			}
			return null;
		});
		assertArrayEquals(new boolean[] {false, false, true, true, false}, rolled);
		final String[] fields = {"score", "lives", "hp", "hp", "mana"};
		final int[] before = {0, 5, 50, 20, 80};
		final int[] after = {200, 6, 80, 100, 100};
		for(int kind = 0; kind < 5; kind++) {
			final int k = kind;
			Phone.room(1, 1, 17, 1, "m1_1", "g1");
			final Object foe = Phone.frozenEnemy(0, 24);
			Phone.set(foe, "dropTable", new int[] {kind, 100});
			Phone.set(foe, "hp", 1);
			Phone.press(53);
			Phone.waitFor("the landing", () -> ((int[][]) Phone.get("dropStates"))[0][5] == 2, 3000);
			Phone.set(fields[kind], before[kind]);
			Phone.set(Phone.player(), "posX", Phone.num(((Object[]) Phone.get("dropItems"))[0], "posX"));
			Phone.waitFor("item " + k, () -> Phone.num(fields[k]) == after[k], 2000);
		}
	}

	/** Each area 1 door needs its own room's magic, and needs up: walking into it does nothing. */
	@Test
	public void doorLocks() {
		Phone.room(1, 2, 17, 1, "m1_2", "g1");
		Phone.set("hasMagicFire", true);
		Phone.set("hasFreezing", true);
		Phone.stand(37 * 16 - 30);
		Phone.down(54);
		Phone.sleep(600);
		Phone.up(54);
		assertFalse(Phone.flag("pendingRoomLoad"));
		Phone.stand(37 * 16);
		Phone.press(50);
		assertEquals("refused without the Offering", 6, Phone.num("gameState"));
		assertFalse(Phone.flag("pendingRoomLoad"));
	}

	/** A hit drains the role's damage; in the knockback window nothing hurts again. */
	@Test
	public void damageAndKnockbackWindow() {
		Phone.room(1, 1, 17, 1, "m1_1", "g1");
		final Object e = Phone.enemy(0);
		Phone.set(e, "posX", 60);
		Phone.set(e, "dir", 0);
		// the enemy steps away in the frame gap that shows the hit, so no later blow counts
		Phone.waitFor("the hit", () -> {
			if(Phone.num("playerState") != 19) {
				return false;
			}
			Phone.set(e, "posX", 600);
			return true;
		}, 3000);
		Phone.waitFor("the drain", () -> !Phone.flag("countdownActive"), 2000);
		assertEquals(90, Phone.num("hp"));
		Phone.waitFor("the landing", () -> Phone.num("playerState") != 19, 2000);
		final Object timer = Phone.get("timer");
		Phone.serially(() -> {
			Phone.set("knockbackActive", true);
			Phone.callOn(timer, "start", (byte) 11, 60000L);
			Phone.set(e, "posX", Phone.num(Phone.player(), "posX") + 20);
			Phone.set(e, "dir", 0);
			Phone.set(e, "attackPending", false);
			Phone.set(e, "attackStartTime", 0L);
			return null;
		});
		// a second arming means the first attack has run to its end
		Phone.waitFor("the enemy to arm", () -> ((Long) Phone.get(e, "attackStartTime")) > 0, 3000);
		final long armed = (Long) Phone.get(e, "attackStartTime");
		Phone.waitFor("a whole attack", () -> ((Long) Phone.get(e, "attackStartTime")) > armed, 4000);
		assertEquals("safe in the window", 90, Phone.num("hp"));
		Phone.callOn(timer, "start", (byte) 11, 0L);
		Phone.waitFor("the next hit", () -> Phone.num("hp") < 90, 5000);
	}

	/** The view centres on the player but never shows past the map's edges. */
	@Test
	public void cameraClamps() {
		Phone.room(1, 1, 17, 1, "m1_1", "g1");
		assertEquals(0, Phone.num(Phone.get("mapData"), "offsetX"));
		assertEquals(-(20 * 16 - 160), Phone.num(Phone.get("mapData"), "offsetY"));
		Phone.stand(300);
		assertEquals(-(300 - 64), Phone.num(Phone.get("mapData"), "offsetX"));
		Phone.stand(32 * 16 - 20);
		assertEquals(-(32 * 16 - 128), Phone.num(Phone.get("mapData"), "offsetX"));
		Phone.down(54);
		Phone.sleep(500);
		assertEquals(-(32 * 16 - 128), Phone.num(Phone.get("mapData"), "offsetX"));
		Phone.up(54);
	}

	/** Lines break before the width and at new lines; a talk shows two lines a box. */
	@Test
	public void talkWrapping() {
		final Object font = Phone.get("font");
		final String[] lines = (String[]) Phone.call("wrapText", "one two three four five six seven eight nine ten",
				font, 118);
		assertTrue(lines.length > 1);
		for(final String line : lines) {
			assertTrue(line, (Integer) Phone.callOn(font, "stringWidth", line) <= 118);
		}
		assertEquals(2, ((String[]) Phone.call("wrapText", "a\nb", font, 118)).length);
		final String text = String.join(" ", lines) + " " + String.join(" ", lines);
		final int wrapped = ((String[]) Phone.call("wrapText", text, font, 118)).length;
		Phone.call("showDialogText", "1" + text);
		final String[][] rows = (String[][]) Phone.get("talkTextRows");
		assertEquals((wrapped + 1) / 2, Phone.num("talkLineCount"));
		assertEquals('1', rows[0][0].charAt(0));
		assertNotEquals("", rows[0][1]);
	}

	/** A slot runs for its time, and starting it again restarts its time. */
	@Test
	public void timers() {
		final Object timer = Phone.get("timer");
		Phone.callOn(timer, "start", (byte) 12, 200L);
		Phone.sleep(150);
		Phone.callOn(timer, "start", (byte) 12, 200L);
		Phone.sleep(100);
		assertTrue((Boolean) Phone.callOn(timer, "isRunning", (byte) 12));
		assertFalse((Boolean) Phone.callOn(timer, "isRunning", (byte) 7));
		Phone.sleep(250);
		assertFalse((Boolean) Phone.callOn(timer, "isRunning", (byte) 12));
	}

	/** A part played once ends after its frames; drawn again in the same frame it keeps its pace. */
	@Test
	public void partsPlayOnceAtTheirPace() {
		Phone.room(1, 1, 17, 1, "m1_1", "g1");
		final Object part = ((Object[]) Phone.get(Phone.player(), "parts"))[7];
		final Graphics g = Image.createImage(128, 160).getGraphics();
		final boolean playing = Phone.serially(() -> {
			Phone.callOn(part, "start");
			for(int i = 0; i < 4; i++) {
				Thread.sleep(80);
				Phone.callOn(part, "draw", g, 0, 0, 2, 0, 0);
			}
			return (Boolean) Phone.callOn(part, "isPlaying");
		});
		assertTrue("four draws in one frame move the part on once", playing);
		Phone.call("setPlayerState", 14, 7, (byte) 0, 3000);
		Phone.waitFor("the swing to end", () -> Phone.num("playerState") == 0, 1000);
	}

	/** Each kind's own move: the charge, the shot, the shake and the flyer's chase. */
	@Test
	public void enemyKinds() {
		Phone.room(2, 1, 14, 2, "m2_1", "g2");
		final Object charger = Phone.enemy(0);
		Phone.stand(Phone.num(charger, "posX") - 25);
		Phone.set(charger, "dir", 0);
		Phone.waitFor("the charge", () -> Phone.num(charger, "currentPart") == 2, 3000);
		final int x = Phone.num(charger, "posX");
		Phone.sleep(100);
		assertTrue(Phone.num(charger, "posX") < x);
		final Object archer = Phone.enemy(1);
		Phone.set(charger, "posX", 20);
		Phone.waitFor("a standing player", () -> Phone.num("playerState") < 4 && !Phone.flag("knockbackActive"), 4000);
		Phone.stand(Phone.num(archer, "posX") - 50);
		Phone.set(archer, "dir", 0);
		Phone.waitFor("the shot", () -> Phone.num(archer, "phase") == 1, 4000);
		Phone.waitFor("its hit", () -> Phone.num("playerState") == 19, 3000);
		Phone.room(2, 2, 14, 1, "m2_2", "g2");
		Phone.waitFor("the knockback window to close", () -> !Phone.flag("knockbackActive"), 4000);
		final Object hawk = Phone.enemy(0);
		Phone.stand(Phone.num(hawk, "posX") - 40);
		final int hx = Phone.num(hawk, "posX");
		Phone.sleep(300);
		assertTrue("the flyer closes in", Phone.num(hawk, "posX") < hx);
		final Object stomper = Phone.enemy(1);
		Phone.set(hawk, "posX", 500);
		Phone.stand(Phone.num(stomper, "posX") - 20);
		Phone.set(stomper, "dir", 0);
		Phone.waitFor("the stomp's shake", () -> Phone.num("shakeOffset") != 0, 3000);
		// the slinger, like the archer, shoots a second after it strikes out
		Phone.room(3, 2, 14, 1, "m3_2", "g3");
		final Object slinger = Phone.enemy(1);
		Phone.set(Phone.enemy(0), "posX", 20);
		Phone.waitFor("a standing player", () -> Phone.num("playerState") < 4 && !Phone.flag("knockbackActive"), 4000);
		Phone.stand(Phone.num(slinger, "posX") - 50);
		Phone.set(slinger, "dir", 0);
		Phone.waitFor("the strike", () -> (Boolean) Phone.get(slinger, "active"), 3000);
		final long struck = System.currentTimeMillis();
		Phone.waitFor("the sling's shot", () -> Phone.num(slinger, "phase") == 1, 3000);
		assertTrue("the shot waits", System.currentTimeMillis() - struck >= 800);
	}
}

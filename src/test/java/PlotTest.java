import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Plot Mode: the training stages and the tutor. */
public class PlotTest {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
	}

	/** Job 19: the stages run in order, the right soft key ending each, then area 1. */
	@Test
	public void plotMode() {
		Phone.waitScreen(2, 5000);
		Phone.press(-2);
		Phone.press(-5);
		for(final int screen : new int[] {5, 6, 7, 9, 13}) {
			Phone.waitScreen(screen, 8000);
			Phone.press(-7);
		}
		Phone.waitScreen(3, 8000);
		assertEquals("m1_1", Phone.get("levelName"));
	}

	/** The first stage: the guide walks to each mark, the talk shows there, then the next stage. */
	@Test
	public void guide() {
		Phone.call("setScreen", 5);
		final Object guide = Phone.enemy(0);
		Phone.waitFor("the talk at the mark", () -> Phone.num("gameState") == 2, 8000);
		assertTrue(Phone.num(guide, "posX") >= 290);
		Phone.pageThrough(() -> Phone.num("gameState") == 2);
		Phone.waitFor("the guide to walk on", () -> Phone.num(guide, "posX") >= 500, 8000);
		Phone.waitScreen(18, 2000);
		Phone.waitScreen(6, 8000);
	}

	/** Job 20: the master asks for one move at a time, and hitting him starts his sparring. */
	@Test
	public void tutor() {
		Phone.call("setScreen", 7);
		Phone.waitFor("the master's talk", () -> Phone.num("gameState") == 2, 8000);
		Phone.pageThrough(() -> Phone.num("gameState") == 2);
		assertEquals(5, Phone.num("gameState"));
		Phone.press(53);
		assertEquals("practice", 4, Phone.num("gameState"));
		Phone.press(54);
		Phone.waitFor("the next move", () -> Phone.num("currentLevelIndex") == 1, 4500);
		Phone.pageThrough(() -> Phone.num("gameState") == 5);
		final Object master = Phone.enemy(0);
		Phone.set(Phone.player(), "posX", Phone.num(master, "posX") - 24);
		Phone.set(Phone.player(), "dir", 0);
		Phone.press(53);
		Phone.waitFor("the sparring", () -> Phone.num("masterState") > 0, 1000);
		Phone.waitFor("his strike", () -> Phone.num("masterState") >= 4, 6000);
		Phone.waitFor("his return", () -> Phone.num("masterState") == 0, 8000);
		assertTrue(Phone.num("hp") < 100);
		Phone.press(-7);
		Phone.waitScreen(9, 8000);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The screens around the game: logo, menu, help and about. */
public class MenuTest {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
	}

	/** Job 1: the logo shows for 1.5 s, then the title menu. */
	@Test
	public void logoThenMenu() {
		Phone.call("setScreen", 1);
		assertEquals(1, Phone.num("screenState"));
		Phone.sleep(1200);
		assertEquals(1, Phone.num("screenState"));
		Phone.waitScreen(2, 3000);
	}

	/** Job 2: up and down cycle the five items with wrap-around. */
	@Test
	public void mainMenu() {
		Phone.call("setScreen", 2);
		Phone.press(-1);
		assertEquals(4, Phone.num("menuIndex"));
		Phone.press(56);
		assertEquals(0, Phone.num("menuIndex"));
		Phone.press(-2);
		Phone.press(-2);
		assertEquals(2, Phone.num("menuIndex"));
		Phone.press(-6);
		assertEquals("Help", 4, Phone.num("screenState"));
		Phone.press(-7);
	}

	/** Job 3: help turns pages with up and down and Back returns to the menu. */
	@Test
	public void help() {
		Phone.call("setScreen", 2);
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(53);
		Phone.waitScreen(4, 500);
		Phone.press(-2);
		Phone.press(-2);
		assertEquals(2, Phone.num("helpIndex"));
		Phone.press(-1);
		assertEquals(1, Phone.num("helpIndex"));
		Phone.press(-7);
		assertEquals(2, Phone.num("screenState"));
	}

	/** Job 4: the credits scroll up; Back, or the end of the text, returns to the menu. */
	@Test
	public void about() {
		Phone.call("setScreen", 2);
		Phone.press(-1);
		Phone.press(-1);
		Phone.press(-5);
		assertEquals(11, Phone.num("screenState"));
		final int y = Phone.num("creditsScrollY");
		Phone.sleep(300);
		assertTrue(Phone.num("creditsScrollY") < y);
		Phone.press(-7);
		assertEquals(2, Phone.num("screenState"));
		Phone.call("setScreen", 11);
		Phone.set("creditsScrollY", -5 * Phone.num("fontHeight"));
		Phone.waitScreen(2, 3000);
	}
}

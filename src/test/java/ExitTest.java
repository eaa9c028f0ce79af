import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

	/** Job 5: Exit ends the game loop and the MIDlet. */
	@Test
	public void exit() throws Exception {
		Phone.start();
		Phone.waitScreen(2, 5000);
		Phone.press(-1);
		// only the press: once the MIDlet has gone the phone takes no more events
		Phone.down(-5);
		final Class<?> midlet = Phone.midlet.getClass();
		final long end = System.currentTimeMillis() + 3000;
		while(Phone.field(midlet, "instance").get(null) != null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertNull("quit ran", Phone.field(midlet, "instance").get(null));
		assertNull("the game loop stopped", Phone.field(Phone.canvas.getClass(), "gameThread").get(Phone.canvas));
	}
}

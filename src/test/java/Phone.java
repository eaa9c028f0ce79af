import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator without a window, the way the phone runs it: MicroEmulator's
 * MIDlet class loader loads the game and serves its resources, and the game's own loop paints.
 * The tests reach the canvas by reflection, and do so between frames (Display.callSerially), as
 * the phone delivers key presses.
 */
public final class Phone {

	static MIDlet midlet;
	static Object canvas;
	static volatile Thread eventThread;

	public static synchronized void start() throws Exception {
		if(midlet != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--appclasspath", "target/classes", "GameMidlet"});
		final long end = System.currentTimeMillis() + 30000;
		while(midlet == null || !midlet.getClass().getName().equals("GameMidlet")) {
			if(System.currentTimeMillis() > end) {
				throw new AssertionError("GameMidlet did not start");
			}
			Thread.sleep(20);
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		canvas = field(midlet.getClass(), "canvas").get(midlet);
	}

	/** Runs the job between two frames and gives its result. */
	public static <T> T serially(final Callable<T> job) {
		if(Thread.currentThread() == eventThread) {
			try {
				return job.call();
			} catch(Exception e) {
				throw new AssertionError(e);
			}
		}
		final Object[] result = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				eventThread = Thread.currentThread();
				try {
					result[0] = job.call();
				} catch(Throwable e) {
					result[1] = e;
				}
				done.countDown();
			}
		});
		try {
			if(!done.await(10, TimeUnit.SECONDS)) {
				throw new AssertionError("the phone did not run the job");
			}
		} catch(InterruptedException e) {
			throw new AssertionError(e);
		}
		if(result[1] != null) {
			throw new AssertionError(result[1]);
		}
		@SuppressWarnings("unchecked")
		final T t = (T) result[0];
		return t;
	}

	static Field field(Class<?> type, final String name) {
		for(; type != null; type = type.getSuperclass()) {
			for(final Field f : type.getDeclaredFields()) {
				if(f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** A field of the canvas (static or not), or of the object given first. */
	public static Object get(final String name) {
		return get(canvas, name);
	}

	public static Object get(final Object owner, final String name) {
		return serially(() -> field(owner.getClass(), name).get(owner));
	}

	public static int num(final String name) {
		return ((Number) get(name)).intValue();
	}

	public static int num(final Object owner, final String name) {
		return ((Number) get(owner, name)).intValue();
	}

	public static boolean flag(final String name) {
		return (Boolean) get(name);
	}

	public static Object player() {
		return get("player");
	}

	public static void set(final String name, final Object value) {
		set(canvas, name, value);
	}

	public static void set(final Object owner, final String name, final Object value) {
		serially(() -> {
			field(owner.getClass(), name).set(owner, value);
			return null;
		});
	}

	/** Calls a method of the canvas (or of the object given first) between frames. */
	public static Object call(final String name, final Object... args) {
		return callOn(canvas, name, args);
	}

	public static Object callOn(final Object owner, final String name, final Object... args) {
		return serially(() -> {
			for(Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
				for(final Method m : type.getDeclaredMethods()) {
					if(m.getName().equals(name) && m.getParameterTypes().length == args.length) {
						m.setAccessible(true);
						return m.invoke(owner, args);
					}
				}
			}
			throw new AssertionError("no method " + name);
		});
	}

	public static void down(final int key) {
		call("keyPressed", key);
	}

	public static void up(final int key) {
		call("keyReleased", key);
	}

	/** A key pressed and let go. */
	public static void press(final int key) {
		down(key);
		up(key);
	}

	public static void sleep(final long ms) {
		try {
			Thread.sleep(ms);
		} catch(InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the condition holds, checking it between frames. */
	public static void waitFor(final String what, final Callable<Boolean> condition, final long ms) {
		final long end = System.currentTimeMillis() + ms;
		while(!serially(condition)) {
			if(System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	public static void waitScreen(final int screen, final long ms) {
		waitFor("screen " + screen, () -> ((Number) field(canvas.getClass(), "screenState").get(null)).intValue() == screen,
				ms);
	}

	/** Opens a room with fresh progress, as the loading screen does, and waits for its bars to open. */
	public static void room(final int area, final int room, final int row, final int column, final String level,
			final String roles) {
		waitFor("the menu or a game", () -> ((Number) field(canvas.getClass(), "screenState").get(null)).intValue() > 1,
				5000);
		serially(() -> {
			callOn(canvas, "resetProgress");
			callOn(canvas, "enterRoom", area, room, row, column, "bm1", level, roles);
			return null;
		});
		waitFor("the bars to open", () -> num("gameState") != 0, 5000);
	}

	public static Object enemy(final int i) {
		return ((Object[]) get("enemies"))[i];
	}

	/** Puts an enemy beside the player, frozen (as the Freezing magic leaves it) so it holds still. */
	public static Object frozenEnemy(final int i, final int dx) {
		final Object e = enemy(i);
		serially(() -> {
			final Object p = player();
			field(e.getClass(), "posX").set(e, num(p, "posX") + dx);
			field(e.getClass(), "posY").set(e, num(p, "posY"));
			field(e.getClass(), "frozen").set(e, true);
			field(e.getClass(), "frozenTime").set(e, System.currentTimeMillis() + 60000);
			return null;
		});
		return e;
	}

	/** Presses 5 while the talk shows. */
	public static void pageThrough(final Callable<Boolean> showing) {
		for(int i = 0; i < 20 && serially(showing); i++) {
			press(53);
		}
	}

	/** Puts the player at x, the view centred on him, and lets a few frames pass. */
	public static void stand(final int x) {
		serially(() -> {
			set(player(), "posX", x);
			call("centerCamera");
			return null;
		});
		sleep(100);
	}
}

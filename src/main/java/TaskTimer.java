/**
 * Timer slots 0-13 (see MonkeyKingCanvas.timer). A slot runs until its time has passed, and
 * starting it again restarts its time.
 */
public class TaskTimer {

	private final long[] endTimes = new long[14];

	public void start(final byte slot, final long ms) {
		this.endTimes[slot] = System.currentTimeMillis() + ms;
	}

	public boolean isRunning(final byte slot) {
		return System.currentTimeMillis() < this.endTimes[slot];
	}
}

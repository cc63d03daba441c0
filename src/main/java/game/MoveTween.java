/*
 * Moves a Widget linearly. Each step() computes the milliseconds since startTime minus delay,
 * places the target at the matching fraction of deltaX/deltaY from startX/startY, and once
 * duration has passed snaps it to the end, posts doneEvent if it is positive and unregisters
 * itself through Fonts.remove.
 */
package game;

public final class MoveTween {
	public int duration;
	public long startTime;
	public int delay;
	public int startX;
	public int startY;
	public int deltaX;
	public int deltaY;
	public int doneEvent;
	public Widget target;

	// Moves the target towards its end position; on completion posts the event and removes itself
	public final void step() {
		int progress = (int) (System.currentTimeMillis() - this.startTime)
				- delay;
		if (progress > duration) {
			if (doneEvent > 0) {
				Fonts.eventQueue.post(doneEvent);
			}
			Fonts.remove(this);
			target.bounds.x = (short) (startX + deltaX);
			target.bounds.y = (short) (startY + deltaY);
		} else if (progress > 0) {
			// progress is greater than 0 and at most duration here, so a duration of 0 never
			// reaches this division. For example, duration 200, progress 50 and deltaX 40 move x
			// to startX+10.
			target.bounds.x = (short) (startX + progress * deltaX / duration);
			target.bounds.y = (short) (startY + progress * deltaY / duration);
		}
	}
}

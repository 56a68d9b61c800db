package belrenor.http;

/**
 * Receives the progress of a transfer.
 */
public interface INotifyProgress {
	/**
	 * @param progress progress from 0 to 100
	 * @param speed speed in bytes a second
	 */
	void notifyProgress(int progress, int speed);
}

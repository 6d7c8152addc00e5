/**
 * Callback a LogDialog invokes when the user tries closing its window.
 */
public interface LogDialogClosingNotifire {
	public abstract void logDialogClosing();
}

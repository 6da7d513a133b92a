package marimba.desktop;

/**
 * Told of a click on a task icon: command is null, or the menu entry chosen.
 */
public
interface TaskIconHandler {
	void iconNotify(int id, String command);
}

package marimba.desktop;

/**
 * A security manager that may refuse calls to the desktop.
 */
public
interface DesktopSecurity {
	void checkDesktopMethod();
}

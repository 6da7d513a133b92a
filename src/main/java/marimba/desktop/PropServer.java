package marimba.desktop;

/**
 * Opens the desktop's properties and then serves their events.
 */
class PropServer extends Thread {

	SolarisDesktop desktop;

	PropServer(SolarisDesktop desktop) {
		this.desktop = desktop;
		desktop.initProps();
		setDaemon(true);
	}

	public void run() {
		desktop.runProps();
	}
}

/*
 * Once a second after an initial idle second, asks the desktop for the next native open-document
 * path and forwards any non-null one to the "TUNER" service. Every Throwable is printed and the
 * loop continues.
 */
package marimba.desktop;

class OpenDocumentThread extends Thread {

	MacOSDesktop desktop;

	OpenDocumentThread(MacOSDesktop desk) {
		this.desktop = desk;
		start();
	}

	public void run() { 
		boolean delay = false;
		String odoc;
		while (true) {
			try {
				if (!delay) {
					Thread.sleep(1000);
					delay = true;
				} else {
					Thread.sleep(1000);
					odoc = desktop.getNextODOC();
					if (odoc != null) {
						MacOSDesktop.print("opening document: " + odoc);
						desktop.sendToService("TUNER", "CMD", odoc);
					} 
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	} 
}

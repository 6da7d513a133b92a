/*
 * Loads an image file and waits until AWT reports it fully loaded or failed. It then grabs a 32x32
 * pixel block and hands it to the desktop's native setFileIcon_n for the target file. imageUpdate
 * is called by the AWT loader and sets imageReady, which run polls every 100 ms.
 */
package marimba.desktop;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

class SetFileIconThread extends Thread implements ImageObserver {

	Image iconImg;
	String filePath, iconPath;
	boolean imageReady;

	SetFileIconThread(String fn, String icn) { 
		filePath = fn;
		iconPath = icn;
		imageReady = false;
	}
	
	public void run() {
		iconImg = Toolkit.getDefaultToolkit().getImage(iconPath);

		Toolkit.getDefaultToolkit().prepareImage(iconImg,32,32,this);
	
		while (imageReady == false) {
			try {
				Thread.sleep(100);
			} catch (Exception e) { }
		}
		// 1024 ints hold 32 rows of 32 pixels; the grabber uses offset 0 and row stride 32.
		int[] pixel = new int[1024];
		PixelGrabber p = new PixelGrabber(iconImg, 0, 0, 32, 32, pixel, 0, 32);
		try {
			p.grabPixels();
		} catch (InterruptedException e) { }

                ((MacOSDesktop) Desktop.getDesktop()).setFileIcon_n(filePath, pixel);
	}

	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		if ((infoflags & ImageObserver.ALLBITS) != 0) {
			imageReady = true;
			return false;
		} else {
			if ((infoflags & ImageObserver.ERROR) != 0) {	
				imageReady = true;
				return false;
			}
		}
		return true;
	}

}

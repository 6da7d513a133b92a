package marimba.gui;

import java.io.OutputStream;

/**
 * An OutputStream whose bytes are appended as text to a text widget.
 */
public class TextOutputStream extends OutputStream {
    TextWidget text;

    public TextOutputStream(TextWidget text) {
        this.text = text;
    }

    public void write(int b) {
        write(new byte[] {(byte)b}, 0, 1);
    }

    public void write(byte b[], int off, int len) {
        String s = new String(b, off, len);
        synchronized (PlayerPanel.backing) {
            text.append(s);
        }
    }
}

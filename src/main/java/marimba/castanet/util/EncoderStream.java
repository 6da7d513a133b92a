package marimba.castanet.util;

/**
 * Encodes a request body that goes through an HTTP proxy (sent with
 * "Content-Encoding: true"). Each byte is xor-ed with a value taken from
 * its position, so encoding an encoded body gives the body back.
 */
public class EncoderStream {
    public static byte[] encode(byte[] data, int len) {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = (byte)(data[i] ^ (0x5a + 7 * i));
        }
        return out;
    }
}

package marimba.castanet.client;

/**
 * Receives the notifications of the objects it was added to.
 */
public interface CastanetObserver extends CastanetConstants {
    void notify(CastanetObject src, int code, Object arg);
}

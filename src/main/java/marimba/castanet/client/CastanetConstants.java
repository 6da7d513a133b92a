package marimba.castanet.client;

/**
 * The constants of the tuner engine: those of the update package.
 */
public interface CastanetConstants extends marimba.castanet.update.CastanetConstants {
}

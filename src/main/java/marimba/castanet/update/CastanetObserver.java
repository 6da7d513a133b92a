package marimba.castanet.update;

/**
 * The CastanetObserver interface notifies an observer of the download status
 * of a Castanet Channel.
 * 
 * @see marimba.castanet.update.CastanetUpdate
 */
public interface CastanetObserver extends CastanetConstants {

    /**
     * Provide the status of the transfer to the observer.
     * @param update The update reporting the status.
     * @param status The current status of the transfer.
     * @param obj Status specific information.
     */
    void notify(CastanetUpdate update, int status, Object obj);
}

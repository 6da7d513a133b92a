package marimba.castanet.client;

/**
 * Package constants of the client. Request types are 700 update, 701 unsubscribe, 702 getfiles,
 * 703 install, 704 repair and 705 redirect; request states are 500 queued, 501 connecting,
 * 502 sending, 503 waiting, 504 receiving, 505 installing, 507 done, 508 failed, 509 cancelled.
 */
interface InternalConstants {
}

package marimba.castanet.http;

/**
 * Implemented by the classes that speak HTTP. HTTPException error codes:
 * 1000 network disabled, 1001 no reply, 1002 malformed reply,
 * 1003 no connection.
 */
public interface HTTPConstants {
}

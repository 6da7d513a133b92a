package marimba.persist;

/**
 * An object that a persistent state can make: it is handed its properties once made.
 */
public interface PersistentObject {
    public void setProperties(PropertyList props);
}

package marimba.persist;

/**
 * The loader a persistent state makes its objects' classes with.
 */
public interface PersistentStateClassLoader {
    public Class loadPersistentClass(String name) throws ClassNotFoundException;
}

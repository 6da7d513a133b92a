package marimba.gui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
Looks up strings in resource bundles; under JDK 1.0 the keys themselves
are returned.
*/

public class StringResources {

    /**
     * Evaluated once when the class loads.
     */
    static final boolean JDK10 = System.getProperty("java.version").startsWith("1.0");

    private ResourceBundle resources;

    public StringResources( String resourceBundleName ) {
	if ( ! JDK10 ) {
	    // Under JDK 1.0 no bundle is loaded and resources stays null; getBundle throws
	    // MissingResourceException if the bundle is absent.
	    resources = ResourceBundle.getBundle( resourceBundleName );
	}
    }

    /**
    Return the String value for the given key.  
    Under JDK 1.0, just return the key passed in.
    @param key The name of the key you wish the value for.
    @return The String value for the key, or null if the key is missing.
    */
    public String getString(String key) {

	if ( JDK10 ) {
	    return key;
	} else {
	    try {
		return resources.getString( key );
	    } catch ( MissingResourceException e ) {
		// A missing key yields null rather than an exception, so callers must handle null.
		return null;
	    }
	}

    }


    /**
    *  Looks up a key in a resource bundle and returns the value.
    *
    *  @param bundleName  Name of the bundle which contains the resource.
    *  @param key  Name of the key of the desired String value.
    *  
    *  @return The String value for the key, the key itself under JDK 1.0,
    *  or null if the bundle or the key is missing.
    */
    public static String getString( String bundleName, String key ) {

	if ( JDK10 ) {
	    return key;
	} else {	

	    ResourceBundle resources = null;

	    try {
		// The bundle is looked up again on every call; a missing bundle also yields null.
		resources = ResourceBundle.getBundle( bundleName );
	    } catch ( MissingResourceException e ) {
		return null;
	    }

	    try {
		return resources.getString( key );
	    } catch ( MissingResourceException e ) {
		return null;
	    }
	}
    }
}

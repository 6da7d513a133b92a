package marimba.util;

import java.io.File;

/**
 * Properties bound to a file, with defaults.
 */
public class Props extends marimba.castanet.util.Props {
    public Props(marimba.castanet.util.Props defaults, File file) {
        super(defaults, file);
    }
}

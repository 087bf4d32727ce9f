// Stand-in for the host platform's class of the same name: only the members this project calls.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The host's log, written to java.util.logging.
 */
public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }
}

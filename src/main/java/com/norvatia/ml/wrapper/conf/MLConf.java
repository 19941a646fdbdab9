/*
 * Picks the home directory for configuration and passes it to ConfManager.initialize. It uses the
 * ml.home.path system property or, when that is unset, the working directory from user.dir.
 */
package com.norvatia.ml.wrapper.conf;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MLConf {

    private static final Logger LOGGER = Logger.getLogger(MLConf.class.getName());

    public static void init() throws MLException {
        String homePath = System.getProperty("ml.home.path");
        if (homePath == null) {
            LOGGER.log(Level.INFO, "\"ml.home.path \" system property is not set. \n Defaulting to \"user.dir\" system property");
            homePath = System.getProperty("user.dir");
        }
        ConfManager.initialize(homePath);
    }

    /**
     * Same fallback as init(), but the caller's path takes the place of the system property. A
     * null argument falls back to user.dir even if ml.home.path is set.
     */
    public static void init(String homePath) throws MLException {
        if (homePath == null) {
            LOGGER.log(Level.INFO, "\"ml.home.path \" system property is not set. \n Defaulting to \"user.dir\" system property");
            homePath = System.getProperty("user.dir");
        }
        ConfManager.initialize(homePath);
    }

}

package com.norvatia.ml.wrapper.conf;

import java.io.File;

/**
 * Holds the home folder that MLConf initializes; model files live in its "models" folder.
 */
public class ConfManager {

    private static String homePath;

    private ConfManager() {
    }

    public static void initialize(String home) {
        homePath = home;
    }

    public static String getModelStoragePath() {
        return homePath + File.separator + "models";
    }
}

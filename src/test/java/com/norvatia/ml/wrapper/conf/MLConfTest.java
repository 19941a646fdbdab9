/*
 * Checks that MLConf.init sets the model storage path from an explicit home, then from the
 * ml.home.path system property, and with neither from user.dir.
 */
package com.norvatia.ml.wrapper.conf;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class MLConfTest {

    @Test
    public void initSetsTheModelStoragePathFromTheHome() throws Exception {
        MLConf.init("/srv/ml");
        assertEquals("/srv/ml" + File.separator + "models", ConfManager.getModelStoragePath());

        System.setProperty("ml.home.path", "/srv/other");
        try {
            MLConf.init();
            assertEquals("/srv/other" + File.separator + "models", ConfManager.getModelStoragePath());
        } finally {
            // Clearing the property is what lets the final init fall back to user.dir.
            System.clearProperty("ml.home.path");
        }
        MLConf.init();
        assertEquals(System.getProperty("user.dir") + File.separator + "models", ConfManager.getModelStoragePath());
    }
}

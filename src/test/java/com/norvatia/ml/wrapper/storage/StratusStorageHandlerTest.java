/*
 * Persists a local model file to the storage service, deletes it locally, fetches it back and
 * compares bytes, then deletes the stored copy and expects a fetch to fail as a caller error.
 */
package com.norvatia.ml.wrapper.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvatia.ml.wrapper.conf.ConfManager;
import com.norvatia.ml.wrapper.conf.MLConf;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.stratus.StratusClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StratusStorageHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void modelFileIsPersistedFetchedAndDeleted() throws Exception {
        // Pointing the home at the temporary folder puts the model at <root>/models/m1/model.zip,
        // the file persistModel and fetchModel use for model id m1.
        MLConf.init(folder.getRoot().getPath());
        Path model = Paths.get(ConfManager.getModelStoragePath(), "m1", "model.zip");
        byte[] content = "model bytes".getBytes(StandardCharsets.UTF_8);
        Files.createDirectories(model.getParent());
        Files.write(model, content);

        FileStorageHandler storage = new StratusStorageHandler();
        storage.persistModel("m1", "42");
        // For user id "42" the model goes to the bucket "zlabsml-non-versioned-42".
        assertTrue(StratusClient.isBucketExists("zlabsml-non-versioned-42"));
        // Deleting first makes sure the bytes compared next came from the store.
        Files.delete(model);
        storage.fetchModel("m1", "42");
        assertArrayEquals(content, Files.readAllBytes(model));

        storage.deleteModel("m1", "42");
        try {
            storage.fetchModel("m1", "42");
            fail("a deleted model file was fetched");
        } catch (MLException expected) {
            assertEquals(StatusCode.BAD_REQUEST, expected.getStatusCode());
        }
    }
}

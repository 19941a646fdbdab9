/*
 * Calls the StratusClient statics directly against the storage service: bucket create, check and
 * delete, and object put, get and delete, each test with its own bucket name.
 */
package com.norvatia.ml.wrapper.stratus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StratusClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bucketsAreCreatedCheckedAndDeletedOnce() throws Exception {
        // createBucket and deleteBucket return whether they changed anything: true the first time,
        // false when the bucket already exists or is already gone.
        assertTrue(StratusClient.createBucket("test-buckets", false, true));
        assertFalse(StratusClient.createBucket("test-buckets", false, true));
        assertTrue(StratusClient.isBucketExists("test-buckets"));
        assertTrue(StratusClient.deleteBucket("test-buckets"));
        assertFalse(StratusClient.isBucketExists("test-buckets"));
        assertFalse(StratusClient.deleteBucket("test-buckets"));
    }

    @Test
    public void objectsArePutFetchedAndDeleted() throws Exception {
        byte[] content = "weights".getBytes(StandardCharsets.UTF_8);
        File source = folder.newFile("source.bin");
        Files.write(source.toPath(), content);
        // putObject takes the key before the bucket, while getObject and deleteObject take the
        // bucket before the key.
        StratusClient.putObject(source.getPath(), "k1", "test-objects");

        File target = new File(folder.getRoot(), "fetched.bin");
        StratusClient.getObject(target.getPath(), "test-objects", "k1");
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));

        StratusClient.deleteObject("test-objects", "k1");
        try {
            // Fetching a deleted object fails as BAD_REQUEST, a caller error rather than an
            // internal one.
            StratusClient.getObject(target.getPath(), "test-objects", "k1");
            fail("a deleted object was fetched");
        } catch (MLException expected) {
            assertEquals(StatusCode.BAD_REQUEST, expected.getStatusCode());
        }
    }
}

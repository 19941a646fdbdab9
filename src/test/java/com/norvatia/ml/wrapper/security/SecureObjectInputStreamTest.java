/*
 * Serializes with SerializationUtils and reads back through SecureObjectInputStream directly,
 * checking that a HashMap of Double passes and a Date is refused.
 */
package com.norvatia.ml.wrapper.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norvatia.ml.wrapper.util.SerializationUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

public class SecureObjectInputStreamTest {

    private static Object read(Serializable object) throws Exception {
        byte[] bytes = SerializationUtils.getSerializedByteArray("test", object);
        try (SecureObjectInputStream in = new SecureObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        }
    }

    @Test
    public void readsOnlyWhiteListedClasses() throws Exception {
        HashMap<String, Double> weights = new HashMap<>();
        weights.put("w", 0.5);
        assertEquals(weights, read(weights));

        try {
            // Refusal must arrive as an IOException; any other outcome, a successful read
            // included, fails the test.
            read(new Date());
            fail("a class off the white list was read");
        } catch (IOException expected) {
            // restricted
        }
    }
}

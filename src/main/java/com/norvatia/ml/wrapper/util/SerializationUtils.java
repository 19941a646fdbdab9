/*
 * Turns a Serializable model into bytes and back; every failure becomes an MLException with
 * INTERNAL_SERVER_ERROR whose message names the algorithm, which is used for nothing else.
 */
package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.security.SecureObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization of model objects. Reading goes through SecureObjectInputStream, so only
 * white-listed classes come back.
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    public static byte[] getSerializedByteArray(String algorithm, Serializable object) throws MLException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // toByteArray runs only after this block has closed the stream, because closing flushes
        // the buffered object data into the byte array.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new MLException("Cannot serialize the model of algorithm " + algorithm, e);
        }
        return bytes.toByteArray();
    }

    public static Object getDeserializedObject(String algorithm, byte[] data) throws MLException {
        // A class the secure stream refuses surfaces as an IOException, as its test expects, so it
        // is wrapped here like any read error.
        try (ObjectInputStream in = new SecureObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new MLException("Cannot deserialize the model of algorithm " + algorithm, e);
        }
    }
}

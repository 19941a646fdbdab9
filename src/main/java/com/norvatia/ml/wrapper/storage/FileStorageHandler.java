package com.norvatia.ml.wrapper.storage;

import com.norvatia.ml.wrapper.exception.MLException;

/**
 * Keeps the data, model and property files of a model, per model id and user (zuid), in a
 * remote store.
 */
public interface FileStorageHandler {

    void persistData(String modelId, String zuid) throws MLException;

    void fetchData(String modelId, String zuid) throws MLException;

    void deleteData(String modelId, String zuid) throws MLException;

    void persistModel(String modelId, String zuid) throws MLException;

    void fetchModel(String modelId, String zuid) throws MLException;

    void deleteModel(String modelId, String zuid) throws MLException;

    void persistProperty(String modelId, String zuid) throws MLException;

    void fetchProperty(String modelId, String zuid) throws MLException;

    void deleteProperty(String modelId, String zuid) throws MLException;
}

package com.norvatia.ml.wrapper.storage;

import com.norvatia.ml.wrapper.conf.ConfManager;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.stratus.StratusClient;

import java.io.File;

public class StratusStorageHandler implements FileStorageHandler {

    @Override
    public void persistData(String modelId, String zuid) throws MLException {
        // For modelId m1 and zuid 42, this uploads <storage path>/m1/data.zip as key m1-data in
        // bucket zlabsml-non-versioned-42.
        String filePath = ConfManager.getModelStoragePath() + File.separator + modelId + File.separator + "data.zip";
        String bucketName = "zlabsml-non-versioned-"+zuid;
        String key = modelId+"-data";
        // putObject is passed the key before the bucket, while getObject and deleteObject get the
        // bucket first. Keep each order as written when editing.
        StratusClient.putObject(filePath, key, bucketName);
    }

    @Override
    public void fetchData(String modelId, String zuid) throws MLException {
        String filePath = ConfManager.getModelStoragePath() + File.separator + modelId + File.separator + "data.zip";
        String bucketName = "zlabsml-non-versioned-"+zuid;
        String key = modelId+"-data";
        StratusClient.getObject(filePath, bucketName, key);
    }

    @Override
    public void deleteData(String modelId, String zuid) throws MLException {
        String bucketName = "zlabsml-non-versioned-"+zuid;
        String key = modelId+"-data";
        // No local path is built here, so this method does not touch the local data.zip.
        StratusClient.deleteObject(bucketName, key);
    }

    @Override
    public void persistModel(String modelId, String zuid) throws MLException {
        // Paths and keys must match those in fetchModel and deleteModel, or stored models cannot
        // be found again.
        String filePath = ConfManager.getModelStoragePath() + File.separator + modelId + File.separator + "model.zip";
        String bucketName = "zlabsml-non-versioned-"+zuid;
        String key = modelId+"-model";
        StratusClient.putObject(filePath, key, bucketName);
    }

    @Override
    public void fetchModel(String modelId, String zuid) throws MLException {
        String filePath = ConfManager.getModelStoragePath() + File.separator + modelId + File.separator + "model.zip";
        String bucketName = "zlabsml-non-versioned-"+zuid;
        String key = modelId+"-model";
        StratusClient.getObject(filePath, bucketName, key);
    }

    @Override
    public void deleteModel(String modelId, String zuid) throws MLException {
        String bucketName = "zlabsml-non-versioned-"+zuid;
        String key = modelId+"-model";
        StratusClient.deleteObject(bucketName, key);
    }

    @Override
    public void persistProperty(String modelId, String zuid) throws MLException {
        String filePath = ConfManager.getModelStoragePath() + File.separator + modelId + File.separator + "property.json";
        String bucketName = "zlabsml-non-versioned-"+zuid;
        String key = modelId+"-property";
        StratusClient.putObject(filePath, key, bucketName);
    }

    @Override
    public void fetchProperty(String modelId, String zuid) throws MLException {
        String filePath = ConfManager.getModelStoragePath() + File.separator + modelId + File.separator + "property.json";
        String bucketName = "zlabsml-non-versioned-"+zuid;
        String key = modelId+"-property";
        StratusClient.getObject(filePath, bucketName, key);
    }

    @Override
    public void deleteProperty(String modelId, String zuid) throws MLException {
        String bucketName = "zlabsml-non-versioned-"+zuid;
        String key = modelId+"-property";
        StratusClient.deleteObject(bucketName, key);
    }

}

package com.norvatia.ml.wrapper.api;

import com.norvatia.ml.wrapper.util.Utils;

/**
 * Names one cached model: the tag is its group (the "default" tag never expires), and the model
 * key tag, made from the model id and the algorithm, is its field inside the tag's hashes.
 */
public class ModelKey {

    private final String modelTag;
    private final String modelId;
    private final String algorithm;

    public ModelKey(String modelTag, String modelId, String algorithm) {
        this.modelTag = modelTag;
        this.modelId = modelId;
        this.algorithm = algorithm;
    }

    public String getModelTag() {
        return modelTag;
    }

    public String getModelId() {
        return modelId;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getModelKeyTag() {
        return Utils.getHashCaseString(modelId, algorithm);
    }
}

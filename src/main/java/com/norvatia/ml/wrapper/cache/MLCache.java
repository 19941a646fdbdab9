/*
 * Declares get, push and remove, each keyed by a ModelKey, for two kinds of entry: a model object
 * of any type and a JSONObject of properties; every method may throw MLException.
 */
package com.norvatia.ml.wrapper.cache;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.exception.MLException;

import org.json.JSONObject;

/**
 * A store of model objects and model properties keyed by ModelKey.
 */
public interface MLCache {

    Object getModel(ModelKey modelKey) throws MLException;

    void pushModel(ModelKey modelKey, Object mlObject) throws MLException;

    Object removeModel(ModelKey modelKey) throws MLException;

    JSONObject getProperty(ModelKey modelKey) throws MLException;

    void pushProperty(ModelKey modelKey, JSONObject property) throws MLException;

    JSONObject removeProperty(ModelKey modelKey) throws MLException;
}

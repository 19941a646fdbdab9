/*
 * Defines how model objects and their JSON properties are stored and read by model key. It also
 * hands out the shared Redis-backed manager.
 */
package com.norvatia.ml.wrapper.cache;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.cache.redis.RedisCacheManager;
import com.norvatia.ml.wrapper.exception.MLException;

import org.json.JSONObject;

public interface CacheManager {

    Object getModelObjectFromCache(ModelKey modelKey) throws MLException;

    void pushModelObjectIntoCache(ModelKey modelKey, Object modelObject) throws MLException;

    JSONObject getPropertyFromCache(ModelKey modelKey) throws MLException;

    void pushPropertyIntoCache(ModelKey modelKey, JSONObject properties) throws MLException;

    /**
     * Returns the one static instance held by RedisCacheManager, so every caller shares the same
     * manager.
     */
    static RedisCacheManager getRedisCacheManager() {
        return RedisCacheManager.getInstance();
    }
}

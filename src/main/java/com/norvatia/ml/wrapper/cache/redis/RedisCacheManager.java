/*
 * A public singleton that forwards model, property and list calls to the shared RedisCache. It
 * also reads and writes last-updated timestamps and deletes keys or hash fields directly through
 * RedisCacheUtils.
 */
package com.norvatia.ml.wrapper.cache.redis;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.cache.CacheManager;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.List;

import org.json.JSONObject;

public class RedisCacheManager implements CacheManager {

    private static final RedisCacheManager REDIS_CACHE_MANAGER = new RedisCacheManager();

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private RedisCacheManager() {
    }

    public static RedisCacheManager getInstance() {
        return REDIS_CACHE_MANAGER;
    }

    @Override
    public Object getModelObjectFromCache(ModelKey modelKey) throws MLException {
        // Throws MLException when no model is stored, whereas getPropertyFromCache returns null.
        return RedisCache.getInstance().getModel(modelKey);
    }

    @Override
    public void pushModelObjectIntoCache(ModelKey modelKey, Object modelObject) throws MLException {
        RedisCache.getInstance().pushModel(modelKey, modelObject);
    }

    /**
     * Registers the model in its group and refreshes the list expiry, which
     * appendListItemsIntoCache does not do.
     */
    public void pushModelIntoCache(ModelKey modelKey, String[] listData) throws MLException {
        RedisCache.getInstance().pushModel(modelKey, listData);
    }

    @Override
    public JSONObject getPropertyFromCache(ModelKey modelKey) throws MLException {
        return RedisCache.getInstance().getProperty(modelKey);
    }

    @Override
    public void pushPropertyIntoCache(ModelKey modelKey, JSONObject properties) throws MLException {
        RedisCache.getInstance().pushProperty(modelKey, properties);
    }

    public void appendListItemsIntoCache(ModelKey modelKey, String[] listData) throws MLException {
        RedisCache.getInstance().addListItems(modelKey, listData);
    }

    public void appendListItemsIntoCache(ModelKey modelKey, String listData) throws MLException {
        RedisCache.getInstance().addListItems(modelKey, listData);
    }

    public List<String> getListItemsFromCache(ModelKey modelKey) throws MLException {
        return RedisCache.getInstance().getList(modelKey);
    }

    public boolean isAvailable(ModelKey modelKey) throws MLException {
        return RedisCache.getInstance().isAvailable(modelKey);
    }

    public long getLastUpdated(ModelKey modelKey) throws MLException {
        // Reads the hash named by the bare model tag, the same key checkModelGroup uses as the
        // group key, with the model id as the field. A missing field yields 0. A non-numeric value
        // makes Long.parseLong throw NumberFormatException.
        String lastUpdated = RedisCacheUtils.getHashValue(modelKey.getModelTag(), modelKey.getModelId());
        return lastUpdated == null ? 0 : Long.parseLong(lastUpdated);
    }

    public void setLastUpdated(ModelKey modelKey) throws MLException {
        // Stores the current epoch milliseconds as a string and sets no expiry. It therefore takes
        // on whatever expiry the group key already has.
        RedisCacheUtils.setHashValue(modelKey.getModelTag(), modelKey.getModelId(),
                String.valueOf(System.currentTimeMillis()));
    }

    public void deleteKey(String key) throws MLException {
        RedisCacheUtils.delete(key);
    }

    public void deleteHashKeyField(String key,String field) throws MLException {
        // Removes only the named field from the hash and leaves its other fields in place.
        RedisCacheUtils.delete(key,field);
    }
}

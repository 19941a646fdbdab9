/*
 * Stores serialized models, JSON properties and string lists in Redis hashes and lists whose key
 * names combine a fixed prefix with the model tag, using the model key tag as the field. Writes of
 * models and properties first call addModelToGroup. That call makes sure a group key and a
 * "modeldetails" hash exist for the tag, each with an "init" timestamp and an expiry. It then
 * records the key tag in the details hash, which isAvailable later checks. Models pass through
 * per-algorithm serialization and a string encoding on the way in, and getModel reverses both
 * steps.
 */
package com.norvatia.ml.wrapper.cache.redis;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.cache.MLCache;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.SerializationUtils;
import com.norvatia.ml.wrapper.util.Utils;
import com.zoho.conf.Configuration;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

class RedisCache implements MLCache {

    /**
     * Created eagerly at class load. The class has no instance fields, so all of its state lives
     * in Redis.
     */
    private static final RedisCache REDIS_CACHE = new RedisCache();

    public static RedisCache getInstance() {
        return REDIS_CACHE;
    }

    /**
     * The group key is the model tag itself. The key tag's "true" flag is written only when
     * isAvailable finds it missing, so repeated pushes leave the existing flag in place.
     */
    private void addModelToGroup(ModelKey modelKey) throws MLException {
        String groupKey = modelKey.getModelTag();
        checkModelGroup(modelKey, groupKey);
        if (!isAvailable(modelKey)) {
            RedisCacheUtils.setHashValue(Utils.getHashCaseString("modeldetails", modelKey.getModelTag()),
                    modelKey.getModelKeyTag(), "true");
        }
    }

    private void checkModelGroup(ModelKey modelKey, String groupKey) throws MLException {
        // Locking on the interned tag string makes threads in this JVM that use the same tag take
        // turns at the existence check and creation. Different tags run in parallel.
        synchronized (groupKey.intern()) {
            if (!isKeyAvailable(groupKey)) {
                String modelDetailsKey = Utils.getHashCaseString("modeldetails", groupKey);
                // With the default of 173700, the details hash gets 173700 + 18000 = 191700 as its
                // expiry.
                long modelExpiryTime = Configuration.getLong("redisCache.expiryTime",
                        173700L);
                // the details hash is kept a little longer than the group key itself
                long modelDetailsExpiryTime = modelExpiryTime + 18000L;
                // An existing details hash is kept as it is when the group key has expired and is
                // rebuilt. Its availability flags therefore carry over.
                if (!isKeyAvailable(modelDetailsKey)) {
                    RedisCacheUtils.setHashValue(modelDetailsKey, "init", String.valueOf(System.currentTimeMillis()));
                    // Keys for the "default" tag are never given an expiry, so they persist.
                    if (!modelKey.getModelTag().equals("default")) {
                        RedisCacheUtils.setExpire(modelDetailsKey, modelDetailsExpiryTime);
                    }
                }
                RedisCacheUtils.setHashValue(groupKey, "init", String.valueOf(System.currentTimeMillis()));
                if (!modelKey.getModelTag().equals("default")) {
                    RedisCacheUtils.setExpire(groupKey, modelExpiryTime);
                }

            }
        }
    }

	@Override
	public Object getModel(ModelKey modelKey) throws MLException {
		String model=RedisCacheUtils.getHashValue(Utils.getHashCaseString("model", modelKey.getModelTag()), modelKey.getModelKeyTag());
        // When Utils.hasValue rejects the stored string, this throws BAD_REQUEST instead of
        // returning null, unlike getProperty.
        if(Utils.hasValue(model)){
            return SerializationUtils.getDeserializedObject(modelKey.getAlgorithm(), Utils.getDecodedByteArray(model));
        }
		throw new MLException(StatusCode.BAD_REQUEST,"Model Not Found",null);
	}

	@Override
	public void pushModel(ModelKey modelKey, Object mlObject) throws MLException {
        addModelToGroup(modelKey);
		// The cast throws ClassCastException for an object that is not Serializable. The group
		// registration above has already run by then.
		String value = Utils.getEncodedByteString(SerializationUtils.getSerializedByteArray(modelKey.getAlgorithm(), (Serializable) mlObject));
		RedisCacheUtils.setHashValue(Utils.getHashCaseString("model", modelKey.getModelTag()),
                modelKey.getModelKeyTag(), value);
	}

    /**
     * Appends to any list already stored for this key rather than replacing it. Each call resets
     * the list's expiry to the configured time, which defaults to 173700.
     */
    public void pushModel(ModelKey modelKey, String[] listData) throws MLException {
        addModelToGroup(modelKey);
        RedisCacheUtils.addListItems(Utils.getHashCaseString("modeldatalist", modelKey.getModelTag(),
                modelKey.getModelKeyTag()), listData);
        RedisCacheUtils.setExpire(Utils.getHashCaseString("modeldatalist", modelKey.getModelTag(),
                modelKey.getModelKeyTag()), Configuration.getLong("redisCache.expiryTime",
                173700L));
    }

	@Override
	public Object removeModel(ModelKey modelKey) {
		return null;
	}

	@Override
	public JSONObject getProperty(ModelKey modelKey) throws MLException {
		// A missing or rejected value makes this return null rather than throw.
		String propertyJson=RedisCacheUtils.getHashValue(Utils.getHashCaseString("property", modelKey.getModelTag()), modelKey.getModelKeyTag());	
		if(Utils.hasValue(propertyJson)){
			return new JSONObject(propertyJson);	
		}
		return null;
	}

	@Override
	public void pushProperty(ModelKey modelKey, JSONObject property) throws MLException {
        addModelToGroup(modelKey);
		String value = property.toString();
		RedisCacheUtils.setHashValue(Utils.getHashCaseString("property", modelKey.getModelTag()),
                modelKey.getModelKeyTag(), value);
	}

	@Override
	public JSONObject removeProperty(ModelKey modelKey) {
		return null;
	}

	/**
	 * Unlike the list form of pushModel, this neither registers the model in its group nor
	 * refreshes the list's expiry.
	 */
	public void addListItems(ModelKey modelKey,String[] listData) throws MLException {
		RedisCacheUtils.addListItems(Utils.getHashCaseString("modeldatalist", modelKey.getModelTag(),
                modelKey.getModelKeyTag()), listData);	
    }
	
    public void addListItems(ModelKey modelKey, String stringData) throws MLException {
        RedisCacheUtils.addListItem(Utils.getHashCaseString("modeldatalist", modelKey.getModelTag(),
                modelKey.getModelKeyTag()), stringData);
    }

	public List<String> getList(ModelKey modelKey) throws MLException {
		return RedisCacheUtils.getListItems(Utils.getHashCaseString("modeldatalist", modelKey.getModelTag(),
                modelKey.getModelKeyTag()));
	}

    /**
     * Deleting first means the list ends up holding only listData. No expiry is set here.
     */
    public void clearAndAddItems(ModelKey modelKey, String[] listData) throws MLException {
        RedisCacheUtils.delete(
                Utils.getHashCaseString("modeldatalist", modelKey.getModelTag(), modelKey.getModelKeyTag()));
        addListItems(modelKey, listData);
    }

    public boolean isAvailable(ModelKey modelKey) throws MLException{
        return RedisCacheUtils.isHExists(Utils.getHashCaseString("modeldetails", modelKey.getModelTag()),
                modelKey.getModelKeyTag());
    }

    /**
     * Checks a raw Redis key name exactly as given, with no prefix added.
     */
    public boolean isKeyAvailable(String key) throws MLException {
        return RedisCacheUtils.isExists(key);
    }

	public Set<String> getAllModelGroup() throws MLException {
		return RedisCacheUtils.getItemsFromSet("modelgroup");
	}
	
}

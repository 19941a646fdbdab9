/*
 * Exercises the Redis-backed cache on a live Redis: round trips of model objects, properties and
 * data lists, key expiry, availability, last-updated stamps and deletion. Each test uses its own
 * tag or model id, so keys written by one cannot satisfy another's checks.
 */
package com.norvatia.ml.wrapper.cache.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.cache.CacheManager;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class RedisCacheManagerTest {

    private final RedisCacheManager cache = CacheManager.getRedisCacheManager();

    /**
     * Redis answers -1 for a key without expiry and -2 for a missing one; the connection goes back
     * to the pool even if the call throws.
     */
    private static long ttl(String key) throws MLException {
        Jedis jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
        try {
            return jedis.ttl(key);
        } finally {
            RedisConnectionPoolHandler.pool.returnRedis(jedis);
        }
    }

    private static StatusCode failureOfGet(ModelKey key) {
        try {
            CacheManager.getRedisCacheManager().getModelObjectFromCache(key);
        } catch (MLException e) {
            return e.getStatusCode();
        }
        // fail throws, so the return after it only satisfies the compiler.
        fail("the model was read");
        return null;
    }

    @Test
    public void modelObjectRoundTrips() throws Exception {
        HashMap<String, Double> weights = new HashMap<>();
        weights.put("w", 0.25);
        ModelKey key = new ModelKey("objects", "m1", "svm");
        cache.pushModelObjectIntoCache(key, weights);
        assertEquals(weights, cache.getModelObjectFromCache(key));
    }

    @Test
    public void missingOrForbiddenModelCannotBeRead() throws Exception {
        // A missing model is a caller error, while a stored Date, which the secure stream refuses,
        // fails as an internal error when read.
        assertEquals(StatusCode.BAD_REQUEST, failureOfGet(new ModelKey("objects", "absent", "svm")));

        ModelKey forbidden = new ModelKey("objects", "m2", "svm");
        cache.pushModelObjectIntoCache(forbidden, new Date());
        assertEquals(StatusCode.INTERNAL_SERVER_ERROR, failureOfGet(forbidden));
    }

    @Test
    public void propertyRoundTripsAndMissingIsNull() throws Exception {
        ModelKey key = new ModelKey("properties", "m1", "svm");
        // Unlike a model, a missing property reads as null instead of throwing.
        assertNull(cache.getPropertyFromCache(key));
        cache.pushPropertyIntoCache(key, new JSONObject().put("depth", 3));
        assertEquals(3, cache.getPropertyFromCache(key).getInt("depth"));
    }

    @Test
    public void dataListsAppendAndExpireExceptUnderTheDefaultTag() throws Exception {
        ModelKey key = new ModelKey("lists", "m1", "svm");
        cache.pushModelIntoCache(key, new String[] {"a", "b"});
        cache.appendListItemsIntoCache(key, new String[] {"c"});
        cache.appendListItemsIntoCache(key, "d");
        assertEquals(Arrays.asList("a", "b", "c", "d"), cache.getListItemsFromCache(key));
        // For tag "lists" and model key tag "m1:svm" the list key is "modeldatalist:lists:m1:svm";
        // it and the tag key expire, and the "modeldetails:lists" key outlives the tag key.
        assertTrue(ttl(Utils.getHashCaseString("modeldatalist", "lists", key.getModelKeyTag())) > 0);
        assertTrue(ttl("lists") > 0);
        assertTrue(ttl(Utils.getHashCaseString("modeldetails", "lists")) > ttl("lists"));

        // Under the "default" tag neither the tag key nor its modeldetails key gets an expiry.
        cache.pushModelIntoCache(new ModelKey("default", "m1", "svm"), new String[] {"a"});
        assertEquals(-1, ttl("default"));
        assertEquals(-1, ttl(Utils.getHashCaseString("modeldetails", "default")));
    }

    @Test
    public void modelIsAvailableOncePushed() throws Exception {
        ModelKey key = new ModelKey("availability", "m1", "svm");
        assertFalse(cache.isAvailable(key));
        cache.pushPropertyIntoCache(key, new JSONObject());
        assertTrue(cache.isAvailable(key));
        // Availability goes by model key tag, so the same model id with algorithm lda ("m1:lda")
        // is still absent.
        assertFalse(cache.isAvailable(new ModelKey("availability", "m1", "lda")));
    }

    @Test
    public void lastUpdatedIsZeroUntilSet() throws Exception {
        ModelKey key = new ModelKey("stamps", "m1", "svm");
        // A key never stamped reads 0; a stamp is a millisecond time no earlier than the call.
        assertEquals(0, cache.getLastUpdated(key));
        long before = System.currentTimeMillis();
        cache.setLastUpdated(key);
        assertTrue(cache.getLastUpdated(key) >= before);
    }

    @Test
    public void deletedKeysAndFieldsAreGone() throws Exception {
        ModelKey key = new ModelKey("deleting", "m1", "svm");
        cache.pushPropertyIntoCache(key, new JSONObject());
        cache.pushModelObjectIntoCache(key, new HashMap<String, Double>());
        // Properties sit in "property:<tag>" and model objects in "model:<tag>", each under the
        // model key tag as field.
        cache.deleteHashKeyField(Utils.getHashCaseString("property", "deleting"), key.getModelKeyTag());
        assertNull(cache.getPropertyFromCache(key));
        cache.deleteKey(Utils.getHashCaseString("model", "deleting"));
        assertEquals(StatusCode.BAD_REQUEST, failureOfGet(key));
    }
}

/*
 * Checks each static RedisCacheUtils operation on a live Redis, all under keys prefixed "utils:",
 * reading results back through the same helpers.
 */
package com.norvatia.ml.wrapper.cache.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class RedisCacheUtilsTest {

    @Test
    public void directOperationsReachRedis() throws Exception {
        RedisCacheUtils.setValue("utils:s", "1");
        // The NX setters write only when the key or hash field is absent: "utils:s" keeps "1" and
        // the new "utils:nx" gets "3".
        RedisCacheUtils.setNXValue("utils:s", "2");
        RedisCacheUtils.setNXValue("utils:nx", "3");
        assertEquals("1", RedisCacheUtils.getValue("utils:s"));
        assertEquals("3", RedisCacheUtils.getValue("utils:nx"));

        RedisCacheUtils.setHashValue("utils:h", "f", "1");
        RedisCacheUtils.setHashNXValue("utils:h", "f", "2");
        assertEquals("1", RedisCacheUtils.getHashValue("utils:h", "f"));
        assertTrue(RedisCacheUtils.isHExists("utils:h", "f"));
        assertFalse(RedisCacheUtils.isHExists("utils:h", "g"));

        RedisCacheUtils.addListItems("utils:l", new String[] {"a", "b"});
        RedisCacheUtils.addListItem("utils:l", "c");
        assertEquals(Arrays.asList("a", "b", "c"), RedisCacheUtils.getListItems("utils:l"));

        RedisCacheUtils.addItemToSet("utils:set", "x");
        // Adding the same member twice leaves one, as in any Redis set.
        RedisCacheUtils.addItemToSet("utils:set", "x");
        assertEquals(Collections.singleton("x"), RedisCacheUtils.getItemsFromSet("utils:set"));

        // getKeys takes a Redis glob pattern; the result must be exactly the five keys written
        // above.
        assertEquals(new HashSet<>(Arrays.asList("utils:s", "utils:nx", "utils:h", "utils:l", "utils:set")),
                RedisCacheUtils.getKeys("utils:*"));

        // An expiry of 0 seconds removes the key at once.
        RedisCacheUtils.setExpire("utils:nx", 0);
        assertFalse(RedisCacheUtils.isExists("utils:nx"));
        // The two-argument delete removes one hash field, the one-argument form the whole key.
        RedisCacheUtils.delete("utils:h", "f");
        assertFalse(RedisCacheUtils.isHExists("utils:h", "f"));
        RedisCacheUtils.delete("utils:s");
        assertFalse(RedisCacheUtils.isExists("utils:s"));
    }
}

/*
 * Runs OAuthRefreshTask against Redis and the accounts server. The task either loads a usable
 * token stored in Redis into the OAuth2 object or fetches a new one and stores it, and its lock
 * key is gone when it returns.
 */
package com.norvatia.ml.wrapper.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.norvatia.ml.wrapper.cache.redis.RedisCacheUtils;
import com.norvatia.ml.wrapper.cache.redis.RedisConnectionPoolHandler;
import com.norvatia.ml.wrapper.stratus.StratusClient;

import java.util.function.Function;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class OAuthRefreshTaskTest {

    private static OAuth2 oauth(String accountsDomainKey) {
        // The client settings are the ones StratusClient uses; only the accounts domain setting
        // name varies.
        return new OAuth2(StratusClient.CLIENT_ID, StratusClient.CLIENT_SECRET, StratusClient.REFRESH_TOKEN, accountsDomainKey);
    }

    /**
     * The borrowed connection goes back to the pool even if the command throws.
     */
    private static <T> T onRedis(Function<Jedis, T> command) throws Exception {
        Jedis jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
        try {
            return command.apply(jedis);
        } finally {
            RedisConnectionPoolHandler.pool.returnRedis(jedis);
        }
    }

    @Test
    public void makesAndStoresATokenWhenNoneIsStored() throws Exception {
        OAuth2 oauth = oauth(StratusClient.ACCOUNTS_DOMAIN);
        new OAuthRefreshTask(oauth, "test.lock", "test.new_token").run();
        assertTrue(oauth.getAccessToken().startsWith("Bearer "));
        assertEquals(oauth.getAccessToken(), RedisCacheUtils.getValue("test.new_token"));
        // The stored token key gets an expiry above 3500 seconds.
        assertTrue(onRedis(jedis -> jedis.ttl("test.new_token")) > 3500);
        assertFalse(RedisCacheUtils.isExists("test.lock"));
    }

    @Test
    public void storedTokenIsLoadedUntilNearExpiry() throws Exception {
        // No accounts domain is set under this name, so asking the accounts server would fail.
        OAuth2 offline = oauth("test.no_accounts_domain");
        onRedis(jedis -> jedis.setex("test.stored_token", 1000, "Bearer stored"));
        // A token with 1000 seconds left is loaded as is; the OAuth2 without an accounts domain
        // shows no request was made.
        new OAuthRefreshTask(offline, "test.lock", "test.stored_token").run();
        assertEquals("Bearer stored", offline.getAccessToken());

        OAuth2 oauth = oauth(StratusClient.ACCOUNTS_DOMAIN);
        onRedis(jedis -> jedis.setex("test.stored_token", 50, "Bearer stored"));
        // With 50 seconds left the task replaces the token, so the refresh threshold lies
        // somewhere between 50 and 1000 seconds.
        new OAuthRefreshTask(oauth, "test.lock", "test.stored_token").run();
        assertNotEquals("Bearer stored", oauth.getAccessToken());
        assertEquals(oauth.getAccessToken(), RedisCacheUtils.getValue("test.stored_token"));
    }
}

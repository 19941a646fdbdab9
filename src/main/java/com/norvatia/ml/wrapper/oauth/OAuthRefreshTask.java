/*
 * Keeps an OAuth access token shared through Redis, and reschedules itself to renew that token.
 * Each run takes a Redis lock. It then either generates a token and stores it with an expiry, or
 * adopts the cached token into the OAuth object. The remaining lifetime sets the delay to the next
 * run. A fresh task on a new daemon Timer is scheduled in every outcome, including failures.
 */
package com.norvatia.ml.wrapper.oauth;

import com.norvatia.ml.wrapper.cache.redis.RedisConnectionPoolHandler;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class OAuthRefreshTask extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(OAuthRefreshTask.class.getName());

    private OAuth2 oauth;
    private String lockName;
    private String tokenName;

    private int tokenValidity = 3600;
    private int tokenGracePeriod = 100;
    /**
     * Half the grace period, which is 50 seconds by default. The next run is set this long before
     * expiry, so it lands inside the grace window and regenerates the token.
     */
    private int taskGracePeriod = tokenGracePeriod / 2;
    private int failureRetryInterval = 60;

    public OAuthRefreshTask(OAuth2 oauth, String lockName, String tokenName) {
        this.oauth = oauth;
        this.lockName = lockName;
        this.tokenName = tokenName;
    }

    public OAuthRefreshTask(OAuth2 oauth, String lockName, String tokenName, int tokenValidity, int tokenValidityGrace, int failureRetryInterval) {
        this.oauth = oauth;
        this.lockName = lockName;
        this.tokenName = tokenName;
        this.tokenValidity = tokenValidity;
        this.tokenGracePeriod = tokenValidityGrace;
        taskGracePeriod = tokenValidityGrace / 2;
        this.failureRetryInterval = failureRetryInterval;
    }

    private OAuthRefreshTask() {
    }

    @Override
    public void run() {
        Jedis jedis = null;
        boolean brokenJedis = false;
        JedisLock lock = new JedisLock(lockName);
        boolean lockAcquired = false;
        // Stays at the retry interval if the run fails before Redis reports a TTL. A lock or
        // connection failure therefore retries after 60 seconds by default.
        long ttl = failureRetryInterval;
        Timer timer = new Timer(tokenName + OAuthRefreshTask.class.getName(), true);
        try {
            jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
            lockAcquired = lock.acquire(jedis);
            if (!lockAcquired) {
                throw new MLException("Cannot accquire lock: " + lockName, null);
            }
            ttl = jedis.ttl(tokenName);
            // Redis returns -2 for a missing key and -1 for a key without expiry, so both
            // regenerate. With defaults, a TTL of 80 regenerates and the next run is 3600 - 50 =
            // 3550 s away. A TTL of 500 reuses the token, and the next run is 500 - 50 = 450 s
            // away.
            if (ttl < tokenGracePeriod) {
                oauth.generateToken();
                String generatedToken = oauth.getAccessToken();
                jedis.setex(tokenName, tokenValidity, generatedToken);
                ttl = tokenValidity - taskGracePeriod;
                LOGGER.log(Level.INFO, "Refreshed token successfully: {0}", tokenName);
            } else {
                oauth.setAccessToken(jedis.get(tokenName));
                ttl = ttl - taskGracePeriod;
                LOGGER.log(Level.INFO, "Fetched token successfully: {0}", tokenName);
            }
        } catch (JedisConnectionException e) {
            brokenJedis = true;
            LOGGER.log(Level.SEVERE, "Error while refreshing token:" + tokenName, e);
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Error while refreshing token:" + tokenName, e);
        } finally {
            if (lockAcquired) {
                lock.release(jedis);
            }
            // Covers a failure after a negative TTL was read, such as a failed generation, by
            // waiting the retry interval instead.
            if (ttl < 1) {
                ttl = failureRetryInterval;
            }
            // A new instance is needed because a TimerTask can be scheduled only once. The ttl is
            // in seconds, while Timer takes milliseconds.
            timer.schedule(new OAuthRefreshTask(oauth, lockName, tokenName, tokenValidity, tokenGracePeriod, failureRetryInterval), ttl * 1000);
            try {
                if (brokenJedis) {
                    RedisConnectionPoolHandler.pool.returnBrokenRedis(jedis);
                } else {
                    RedisConnectionPoolHandler.pool.returnRedis(jedis);
                }
            } catch (MLException e) {
                LOGGER.log(Level.SEVERE, "Cannot return jedis to pool, possible connection leak !!!", e);
            }
        }
    }

}

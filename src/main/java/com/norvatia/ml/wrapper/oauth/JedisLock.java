package com.norvatia.ml.wrapper.oauth;

import redis.clients.jedis.Jedis;

/**
 * A lock shared through Redis: the lock key is set only when absent, and expires by itself so a
 * holder that dies cannot keep it.
 */
public class JedisLock {

    private static final int LOCK_EXPIRY_SECONDS = 30;
    private static final long ACQUIRE_TIMEOUT_MILLIS = 10000L;
    private static final long RETRY_INTERVAL_MILLIS = 100L;

    private final String lockName;

    public JedisLock(String lockName) {
        this.lockName = lockName;
    }

    /**
     * Tries until the timeout; answers whether this caller now holds the lock.
     */
    public boolean acquire(Jedis jedis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ACQUIRE_TIMEOUT_MILLIS;
        while (true) {
            if ("OK".equals(jedis.set(lockName, String.valueOf(System.currentTimeMillis()), "NX", "EX", LOCK_EXPIRY_SECONDS))) {
                return true;
            }
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            Thread.sleep(RETRY_INTERVAL_MILLIS);
        }
    }

    public void release(Jedis jedis) {
        jedis.del(lockName);
    }
}

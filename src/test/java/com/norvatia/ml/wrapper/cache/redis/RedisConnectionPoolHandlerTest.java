/*
 * Shrinks the Redis pool through a setting to show that a changed redis.max_active_connection
 * rebuilds the pool, that borrowing past the limit fails, and that a returned connection can be
 * borrowed again.
 */
package com.norvatia.ml.wrapper.cache.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norvatia.ml.wrapper.exception.MLException;
import com.zoho.conf.Configuration;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class RedisConnectionPoolHandlerTest {

    private static String connectedClients(Jedis jedis) {
        // The INFO clients reply starts with the "# Clients" header, so the second line is the
        // connected_clients count.
        return jedis.info("clients").split("\r\n")[1];
    }

    @Test
    public void changedSettingRebuildsThePoolAndReturnedConnectionsAreReused() throws Exception {
        String clientsWithOneBorrowed;
        Configuration.setValue("redis.max_active_connection", "1");
        try {
            Jedis held = RedisConnectionPoolHandler.pool.getRedisConnection();
            assertEquals("PONG", held.ping());
            try {
                // With a limit of 1 and one connection held, this borrow must throw MLException.
                RedisConnectionPoolHandler.pool.getRedisConnection();
                fail("borrowed past redis.max_active_connection");
            } catch (MLException expected) {
                assertEquals("Failed to connect with Redis", expected.getMessage());
            }
            // Only a connection the pool took back can be borrowed again.
            RedisConnectionPoolHandler.pool.returnRedis(held);
            Jedis again = RedisConnectionPoolHandler.pool.getRedisConnection();
            assertEquals("PONG", again.ping());
            clientsWithOneBorrowed = connectedClients(again);
            RedisConnectionPoolHandler.pool.returnRedis(again);
        } finally {
            // The finally restores the default size even when an assertion fails, so later tests
            // do not run on a one-connection pool.
            Configuration.setValue("redis.max_active_connection",
                    String.valueOf(RedisConnectionPoolHandler.REDIS_MAX_ACTIVE_CONNECTION));
        }
        // The rebuild closed the replaced pool, whose idle connection is gone from the server.
        Jedis fromNewPool = RedisConnectionPoolHandler.pool.getRedisConnection();
        assertEquals(clientsWithOneBorrowed, connectedClients(fromNewPool));
        RedisConnectionPoolHandler.pool.returnRedis(fromNewPool);
    }
}

/*
 * Holds one process-wide sentinel-backed Jedis pool in the static field pool, which
 * RedisCacheUtils borrows from and returns to. reinit builds the pool from "redis.*"
 * configuration, using the constants here as defaults. It reruns whenever such a key changes,
 * swapping in a new pool and destroying the old one. Borrowed connections are wrapped together
 * with the current master's host before being handed out.
 */
package com.norvatia.ml.wrapper.cache.redis;

import com.norvatia.ml.wrapper.exception.MLException;
import com.zoho.conf.Configuration;
import com.zoho.conf.ConfigurationListener;
import com.zoho.redis.instrument.WrappedJedis;

import java.util.Arrays;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;

public class RedisConnectionPoolHandler implements ConfigurationListener {
	private static final Logger LOGGER = Logger.getLogger(RedisConnectionPoolHandler.class.getName());
	public static final int REDIS_MAX_ACTIVE_CONNECTION = 1024;
	public static final int REDIS_MAX_IDLE_CONNECTION = 1024;
	public static final int REDIS_MIN_IDLE_CONNECTION = 0;
	/**
	 * Used as the pool's maximum wait, in milliseconds, for a free connection, not as a socket
	 * timeout.
	 */
	public static final int REDIS_TIMEOUT = 1000;
	private static final String MASTER_NAME = "srpcaRedis";

	/**
	 * Volatile because reinit replaces it while the unsynchronized return methods read it.
	 */
	private volatile JedisSentinelPool sentinelPool;

	/**
	 * Initialized before the static block below runs, so the constructor has already built the
	 * first pool when the listener is registered.
	 */
	public static RedisConnectionPoolHandler pool = new RedisConnectionPoolHandler();

	static {
		// Any change to a "redis.*" key rebuilds the pool through valueChanged and closes the old one.
		Configuration.registerKeyPattern("redis.*", pool);
	}

	public RedisConnectionPoolHandler() {
		reinit();
	}

	private Jedis instrumentJedis(Jedis jedis, String ip) {
		WrappedJedis wrappedJedis = new WrappedJedis("");
		wrappedJedis.setWrappedJedis(jedis, ip);
		return wrappedJedis;
	}

	public synchronized void reinit() {

		String[] sentinels = Configuration.getString("redis.sentinels").split(",");
		// The set drops duplicate sentinel addresses; entries are not trimmed, so a space after a
		// comma stays in the address.
		Set<String> nodes = Arrays.stream(sentinels).collect(Collectors.toSet());

		JedisPoolConfig jedisConfig = new JedisPoolConfig();
		jedisConfig.setMaxTotal(Configuration.getInteger("redis.max_active_connection", REDIS_MAX_ACTIVE_CONNECTION));
		jedisConfig.setMaxWaitMillis(Configuration.getInteger("redis.timeout", REDIS_TIMEOUT));
		jedisConfig.setMaxIdle(Configuration.getInteger("redis.max_idle_connection", REDIS_MAX_IDLE_CONNECTION));
		jedisConfig.setMinIdle(Configuration.getInteger("redis.min_idle_connection", REDIS_MIN_IDLE_CONNECTION));

		JedisSentinelPool oldPool = sentinelPool;
		// The new pool is published before the old one is destroyed, so getRedisConnection, which
		// is locked out during the swap, never borrows from a destroyed pool.
		sentinelPool = new JedisSentinelPool(Configuration.getString("redis.master_name", MASTER_NAME), nodes, jedisConfig);
		if (oldPool != null) {
			oldPool.destroy();
		}
		LOGGER.log(Level.INFO, "JedisPool has been initialized successfully");
	}

	public synchronized Jedis getRedisConnection() throws MLException {
		Jedis jedis = null;
		try {
			jedis = sentinelPool.getResource();
			// The master host is read after borrowing and passed to the wrapper along with the
			// connection.
			jedis = instrumentJedis(jedis, sentinelPool.getCurrentHostMaster().getHost());
		} catch (Exception ex) {
			throw new MLException("Failed to connect with Redis", ex);
		}
		return jedis;
	}

	public void returnBrokenRedis(Jedis jedis) throws MLException {
		try {
			if (jedis != null) {
				sentinelPool.returnBrokenResource(jedis);
				LOGGER.log(Level.INFO, "Successfully returned the broken resource to pool");
			}
		} catch (Exception ex) {
			throw new MLException("cannot return broken jedis", ex);
		}
	}

	public void returnRedis(Jedis jedis) throws MLException {
		try {
			if (jedis != null) {
				sentinelPool.returnResource(jedis);
			}
		} catch (Exception ex) {
			throw new MLException("Exception returning redis connection", ex);
		}
	}

	public void valueChanged(String key, String value) {
		reinit();
	}
}

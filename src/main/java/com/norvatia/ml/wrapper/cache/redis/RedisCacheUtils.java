/*
 * Offers static one-shot Redis commands over strings, hashes, lists, sets, key existence, expiry,
 * deletion and key search, each run on a connection borrowed from RedisConnectionPoolHandler.pool.
 * The methods share no state besides that pool and the logger, and need no call order. Each
 * repeats the same borrow, run, classify and return sequence, so a change to error handling has to
 * be made in every method. Write methods discard the reply Redis sends, so callers cannot see
 * whether a conditional write or an expiry took effect.
 */
package com.norvatia.ml.wrapper.cache.redis;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Every method borrows one connection from the shared pool, runs one command and hands the
 * connection back in finally. Only JedisConnectionException is caught. It is logged, the
 * connection is marked broken and the failure is thrown on as MLException, so a null or false
 * result always means "absent". Other Jedis errors propagate, and the connection goes back as
 * healthy. MLException also comes from the pool, when borrowing or returning fails.
 */
public class RedisCacheUtils {
	/**
	 * One logger serves the whole class; each caught connection failure is logged at SEVERE with
	 * its stack trace before it is rethrown.
	 */
	private static final Logger LOGGER = Logger.getLogger(RedisCacheUtils.class.getName());

	public static void setValue(String key, String value) throws MLException {
		// Starts as null so the finally block can still run when borrowing fails; both return
		// methods skip a null connection.
		Jedis jedis = null;
		// Decides in finally whether the connection goes back as broken or healthy; it turns true
		// only inside the catch block.
		boolean broken = false;
		try {
			// The pool wraps any borrow failure in MLException, which is not a
			// JedisConnectionException, so the catch below never sees it and jedis stays null for
			// finally.
			jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
			// SET overwrites any existing value at the key, whatever its type, and clears any
			// expiry set on it.
			jedis.set(key, value);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			// Must be set before the throw, because finally runs after it and reads this flag.
			broken = true;
			throw new MLException(e.getMessage(), e);
		} finally {
			if (broken) {
				// If this call throws, Java discards the MLException thrown from the catch block,
				// and the caller sees this one instead.
				RedisConnectionPoolHandler.pool.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.pool.returnRedis(jedis);
			}
		}
	}

	public static void setNXValue(String key, String value) throws MLException {
		Jedis jedis = null;
		boolean broken = false;
		try {
			jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
			// SETNX writes only when the key does not exist yet and leaves an existing value as
			// is; the 1 or 0 reply telling which happened is dropped.
			jedis.setnx(key, value);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			broken = true;
			throw new MLException(e.getMessage(), e);
		} finally {
			if (broken) {
				RedisConnectionPoolHandler.pool.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.pool.returnRedis(jedis);
			}
		}
	}

	/**
	 * Returns null for a missing key.
	 */
	public static String getValue(String key) throws MLException {
		Jedis jedis = null;
		// Declared outside try so it can be returned after the finally block has given the
		// connection back.
		String result = null;
		boolean broken = false;
		try {
			jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
			result = jedis.get(key);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			broken = true;
			throw new MLException(e.getMessage(), e);
		} finally {
			if (broken) {
				RedisConnectionPoolHandler.pool.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.pool.returnRedis(jedis);
			}
		}
		return result;
	}

	public static void setHashValue(String key, String field, String value) throws MLException {
		Jedis jedis = null;
		boolean broken = false;
		try {
			jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
			// HSET creates the hash if needed and overwrites an existing field.
			jedis.hset(key, field, value);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			broken = true;
			throw new MLException(e.getMessage(), e);
		} finally {
			if (broken) {
				RedisConnectionPoolHandler.pool.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.pool.returnRedis(jedis);
			}
		}
	}

	public static void setHashNXValue(String key, String field, String value) throws MLException {
		Jedis jedis = null;
		boolean broken = false;
		try {
			jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
			// HSETNX sets the field only if it is absent from the hash; as in setNXValue, the
			// reply saying whether it was set is dropped.
			jedis.hsetnx(key, field, value);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			broken = true;
			throw new MLException(e.getMessage(), e);
		} finally {
			if (broken) {
				RedisConnectionPoolHandler.pool.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.pool.returnRedis(jedis);
			}
		}
	}

	public static String getHashValue(String key, String field) throws MLException {
		Jedis jedis = null;
		boolean broken = false;
		String result = null;
		try {
			jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
			// HGET gives null both when the hash key is missing and when only the field is
			// missing.
			result = jedis.hget(key, field);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			broken = true;
			throw new MLException(e.getMessage(), e);
		} finally {
			if (broken) {
				RedisConnectionPoolHandler.pool.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.pool.returnRedis(jedis);
			}
		}
		return result;
	}

	public static void addListItems(String keyListName, String[] value) throws MLException {
		Jedis jedis = null;
		boolean broken = false;
		try {
			jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
			// RPUSH appends the array's elements to the tail in array order, so pushing {"a","b"}
			// onto ["x"] gives ["x","a","b"]; a missing key starts a new list.
			jedis.rpush(keyListName, value);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			broken = true;
			throw new MLException(e.getMessage(), e);
		} finally {
			if (broken) {
				RedisConnectionPoolHandler.pool.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.pool.returnRedis(jedis);
			}
		}
	}

	public static void addListItem(String keyListName, String value) throws MLException {
		Jedis jedis = null;
		boolean broken = false;
		try {
			jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
			// Same tail append as addListItems, with a single element.
			jedis.rpush(keyListName, value);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			broken = true;
			throw new MLException(e.getMessage(), e);
		} finally {
			if (broken) {
				RedisConnectionPoolHandler.pool.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.pool.returnRedis(jedis);
			}
		}
	}

	public static List<String> getListItems(String keyListName) throws MLException {
		Jedis jedis = null;
		boolean broken = false;
		List<String> result = null;
		try {
			jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
			// The range 0 to -1 covers the whole list, because -1 means the last element. A
			// missing key gives an empty list.
			result = jedis.lrange(keyListName, 0, -1);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			broken = true;
			throw new MLException(e.getMessage(), e);
		} finally {
			if (broken) {
				RedisConnectionPoolHandler.pool.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.pool.returnRedis(jedis);
			}
		}
		return result;
	}

	public static void setExpireTime(String key, int seconds) throws MLException {
		Jedis jedis = null;
		boolean broken = false;
		try {
			jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
			// EXPIRE sets a time to live in seconds; on a missing key it does nothing, and that 0
			// reply is dropped.
			jedis.expire(key, seconds);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			broken = true;
			throw new MLException(e.getMessage(), e);
		} finally {
			if (broken) {
				RedisConnectionPoolHandler.pool.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.pool.returnRedis(jedis);
			}
		}
	}

	/**
	 * False when the hash or the field is missing.
	 */
	public static boolean isHExists(String hKey, String field) throws MLException {
		Jedis jedis = null;
		boolean broken = false;
		boolean available = false;
		try {
			jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
			available = jedis.hexists(hKey, field);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			broken = true;
			throw new MLException(e.getMessage(), e);
		} finally {
			if (broken) {
				RedisConnectionPoolHandler.pool.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.pool.returnRedis(jedis);
			}
		}
		return available;
	}

	public static void addItemToSet(String keySetName, String value) throws MLException {
		Jedis jedis = null;
		boolean broken = false;
		try {
			jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
			// SADD ignores a value already in the set, so adding the same value twice leaves one
			// copy.
			jedis.sadd(keySetName, value);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			broken = true;
			throw new MLException(e.getMessage(), e);
		} finally {
			if (broken) {
				RedisConnectionPoolHandler.pool.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.pool.returnRedis(jedis);
			}
		}
	}

	/**
	 * A missing key gives an empty set.
	 */
	public static Set<String> getItemsFromSet(String keySetName) throws MLException {
		Set<String> result = null;
		Jedis jedis = null;
		boolean broken = false;
		try {
			jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
			result = jedis.smembers(keySetName);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			broken = true;
			throw new MLException(e.getMessage(), e);
		} finally {
			if (broken) {
				RedisConnectionPoolHandler.pool.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.pool.returnRedis(jedis);
			}
		}
		return result;
	}

	public static boolean isExists(String key) throws MLException {
		Jedis jedis = null;
		boolean broken = false;
		boolean result = false;
		try {
			jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
			// True when the key is present, whatever its type: string, hash, list or set.
			result = jedis.exists(key);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			broken = true;
			throw new MLException(e.getMessage(), e);
		} finally {
			if (broken) {
				RedisConnectionPoolHandler.pool.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.pool.returnRedis(jedis);
			}
		}
		return result;
	}

	public static void setExpire(String key, long time) throws MLException {
		Jedis jedis = null;
		boolean broken = false;
		try {
			jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
			// The narrowing cast keeps only the low 32 bits of time, so 4294967301 seconds becomes
			// 5, and a value past Integer.MAX_VALUE can turn negative, which Redis treats as
			// immediate deletion; otherwise this matches setExpireTime.
			jedis.expire(key, (int) time);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			broken = true;
			throw new MLException(e.getMessage(), e);
		} finally {
			if (broken) {
				RedisConnectionPoolHandler.pool.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.pool.returnRedis(jedis);
			}
		}

	}

	public static void delete(String key) throws MLException {
		Jedis jedis = null;
		boolean broken = false;
		try {
			jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
			// DEL on a missing key is no error; the count of removed keys is dropped.
			jedis.del(key);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			broken = true;
			throw new MLException(e.getMessage(), e);
		} finally {
			if (broken) {
				RedisConnectionPoolHandler.pool.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.pool.returnRedis(jedis);
			}
		}
	}

	public static void delete(String key, String field) throws MLException {
		Jedis jedis = null;
		boolean broken = false;
		try {
			jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
			// HDEL removes one field; Redis drops the whole hash once its last field is gone, so
			// isExists on that key then gives false.
			jedis.hdel(key, field);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			broken = true;
			throw new MLException(e.getMessage(), e);
		} finally {
			if (broken) {
				RedisConnectionPoolHandler.pool.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.pool.returnRedis(jedis);
			}
		}
	}

	public static Set<String> getKeys(String pattern) throws MLException {
		Jedis jedis = null;
		Set<String> result = null;
		boolean broken = false;
		try {
			jedis = RedisConnectionPoolHandler.pool.getRedisConnection();
			// KEYS matches a glob pattern against the whole keyspace in one command, so "model:*"
			// returns every key starting with "model:", and no match gives an empty set.
			result = jedis.keys(pattern);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			broken = true;
			throw new MLException(e.getMessage(), e);
		} finally {
			if (broken) {
				RedisConnectionPoolHandler.pool.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.pool.returnRedis(jedis);
			}
		}
		return result;
	}

}

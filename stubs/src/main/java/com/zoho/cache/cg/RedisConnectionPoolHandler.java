// Stand-in for the platform's Redis pool: a JedisPool on the host and port from Configuration.
package com.zoho.cache.cg;

import com.zoho.conf.Configuration;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisConnectionPoolHandler {

	public static final String HOST_KEY = "com.zoho.cache.redis.host";
	public static final String PORT_KEY = "com.zoho.cache.redis.port";
	public static final String TIMEOUT_KEY = "com.zoho.cache.redis.timeout";

	private static volatile JedisPool pool;

	private static JedisPool pool() {
		JedisPool current = pool;
		if (current == null) {
			synchronized (RedisConnectionPoolHandler.class) {
				current = pool;
				if (current == null) {
					String host = Configuration.getString(HOST_KEY);
					current = new JedisPool(new JedisPoolConfig(), host == null ? "localhost" : host.trim(), (int) Configuration.getLong(PORT_KEY, 6379),
							(int) Configuration.getLong(TIMEOUT_KEY, 2000));
					pool = current;
				}
			}
		}
		return current;
	}

	/** A connection of the pool; fails when the server cannot be reached. */
	public static Jedis getRedisConnection() {
		return pool().getResource();
	}

	/** Hands the connection back to the pool. */
	public static void returnRedis(Jedis jedis) {
		if (jedis != null) {
			jedis.close();
		}
	}
}

/*
 * Stores, reads and deletes cached values in Redis through connections borrowed from
 * RedisConnectionPoolHandler. The set, get and remove methods do nothing when the client service
 * reports caching disabled. Each method borrows one connection and runs a single command.
 * Connection and other exceptions are logged at INFO rather than thrown. Object values travel as
 * Java-serialized bytes: the Serializable setter serializes and then delegates to the byte setter,
 * and getDataFromCache deserializes what it reads.
 */
package com.zoho.deluge.util;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.cache.cg.RedisConnectionPoolHandler;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.SerializationException;
import org.apache.commons.lang.SerializationUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class RedisCacheUtils {

    private static final Logger LOGGER = Logger.getLogger(RedisCacheUtils.class.getName());
    
    public static void setDataToCache(String key, Serializable value, int expiry) {
    	
    	if(!ClientServiceFactory.getInstance().isCacheEnabled()){
    		 return ;
    	}
    	// Serialization runs only after the enabled check, so a disabled cache skips its cost.
    	// This call sits outside any try block, so a SerializationException from unserializable
    	// content reaches the caller.
    	setDataToCache(key,SerializationUtils.serialize(value),expiry);
    }
    	
    public static void setDataToCache(String key, byte value[], int expiry) {
    	
    	if(!ClientServiceFactory.getInstance().isCacheEnabled()){
    		 return ;
    	}
    	
        Jedis jedis = null;
        try {
            jedis = RedisConnectionPoolHandler.getRedisConnection();
            // A null connection silently drops the write.
            if (jedis != null) {
                // A positive expiry is seconds to live, set through SETEX. Zero or a negative
                // value stores the key with no expiry, for example expiry 0 keeps it until it is
                // deleted or flushed.
                if (expiry > 0) {
                    jedis.setex(key.getBytes(), expiry, value);
                } else {
                    jedis.set(key.getBytes(), value);
                }
            }
        } catch (JedisConnectionException je) {
            LOGGER.log(Level.INFO, "Exception Occured : Jedis Connection Exception: {0}", je.getMessage());
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occured : Jedis Connection Unavailable");
        } finally {
            // Returning the connection in finally gives it back to the pool on success, early exit
            // and exception alike.
            if (jedis != null) {
                RedisConnectionPoolHandler.returnRedis(jedis);
            }
        }
    }
    
    /**
     * Returns null for a disabled cache, no connection, a missing key or any failure, so callers
     * cannot tell a miss from an error.
     */
    public static byte[] getByteDataFromCache(String key) {

        
    	if(!ClientServiceFactory.getInstance().isCacheEnabled()){
    		 return null;
    	}
    	
        Jedis jedis = null;
        try {
            jedis = RedisConnectionPoolHandler.getRedisConnection();
            if (jedis == null) {
                return null;
            }
            // Every method encodes keys with the platform default charset, so writers and readers
            // must share that charset to reach the same key.
            return jedis.get(key.getBytes());
        } catch (JedisConnectionException je) {
            LOGGER.log(Level.INFO, "Exception Occured : Jedis Connection Exception: {0}", je.getMessage());
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occured : Jedis Connection Unavailable:KEY: {0}", key);
        } finally {
            if (jedis != null) {
                RedisConnectionPoolHandler.returnRedis(jedis);
            }
        }
        return null;
    
        
    }

    public static Object getDataFromCache(String key) {
    	
    	
    	if(!ClientServiceFactory.getInstance().isCacheEnabled()){
   		 return null;
    	}
        Object cacheContent = null;
        Jedis jedis   = null;
        byte[] objectArray = null;
        try {
            jedis = RedisConnectionPoolHandler.getRedisConnection();
            if (jedis != null) {
                objectArray = jedis.get(key.getBytes());
            }
            
        } catch (JedisConnectionException je) {
            LOGGER.log(Level.INFO, "Exception Occured : Jedis Connection Exception: {0}", je.getMessage());
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occured : Jedis Connection Unavailable:KEY: {0}", key);
        }  finally {
            if (jedis != null) {
                RedisConnectionPoolHandler.returnRedis(jedis);
            }
        }
        
        // Deserialization runs after the connection has been returned, so the pool slot is not
        // held during it.
        if (objectArray != null) {
            try {
                cacheContent = SerializationUtils.deserialize(objectArray);
              }
            catch(SerializationException seEx) {
               // Unreadable bytes are deleted so the next read misses instead of failing again.
               // This call still returns null.
               removeDataInCache(key);
            }
        }
        return cacheContent;
    }

    public static boolean removeDataInCache(String key) {
    	
    	
    	if(!ClientServiceFactory.getInstance().isCacheEnabled()){
  		 // With caching disabled there is nothing to remove, so this reports success. False means
  		 // there was no connection or an exception occurred.
  		 return true;
    	}
        Jedis jedis = null;
        try {
            jedis = RedisConnectionPoolHandler.getRedisConnection();
            if (jedis == null) {
                return false;
            }
            jedis.del(key.getBytes());
            return true;
        } catch (JedisConnectionException je) {
            LOGGER.log(Level.INFO, "Exception Occured : Jedis Connection Exception: {0}", je.getMessage());
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occured : Jedis Connection Unavailable");
        } finally {
            if (jedis != null) {
                RedisConnectionPoolHandler.returnRedis(jedis);
            }
        }
        return false;
    }

    
    /**
     * This method skips the caching-enabled check. FLUSHALL clears every key in every database of
     * the connected server, not only keys written through this class.
     */
    public static boolean flushRedisCache() {
    Jedis jedis = null;
    	
        try {
            jedis = RedisConnectionPoolHandler.getRedisConnection();
            if (jedis == null) {
                return false;
            }
            jedis.flushAll();
            return true;
        } catch (JedisConnectionException je) {
            LOGGER.log(Level.INFO, "Exception Occured : Jedis Connection Exception: {0}", je.getMessage());
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occured : Jedis Connection Unavailable");
        } finally {
            if (jedis != null) {
                RedisConnectionPoolHandler.returnRedis(jedis);
            }
        }
        return false;
    }
    
}

/*
 * Stores login tokens, cached user records, role permissions, per-IP request history and SM2 key
 * material in sharded Redis under the prefixes "t.", "u.", "r.", "d.", "a." and "k.". Each
 * primitive borrows a ShardedJedis from the injected pool and returns it in a finally block, so
 * calls share no state beyond the pool. The token and user methods build on the hash primitives
 * with a 7200-second lifetime, which read paths such as verifyToken and getUserInfo extend on each
 * successful lookup.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

@Service
public class RedisService {
	
	private static Logger LOG = LoggerFactory.getLogger(RedisService.class);
	@Autowired private ShardedJedisPool jedisPool;
	
	/**
	 * The flag is read on every call. Tokens stored under one setting are not found by verifyToken
	 * or clearToken after it changes, because the key scheme differs.
	 */
	private boolean singleUser() { return !ConfUtil.IS_MULTI_LOGIN; }
	/**
	 * New Token will set certId & userId & token to the user, and save it to the server
	 * @param userId: the account userId
	 * @param certId: the certificate ID
	 * @return the token with certId, the encrypted userId and the random key as token
	 */
	public Map<String, String> newToken(String userId, String certId) { 
		// The random key encrypts the userId and is also returned as the "token" value, so
		// plainUserId can recover the userId from the token map alone.
		String rdnKey = Digest.randKey(); 
		String encUid = Digest.encrypt(userId, rdnKey);	
		Map<String, String> token = new HashMap<>();
		token.put("certId", certId);
		token.put("userId", encUid); // encrypted userId
		token.put("token", rdnKey);  // random key
		setToken(encUid, token);
		return token;
	}
	
	/**
	 * New Token will set certId & userId & token to the user, and save it to the server. 
	 * It is deprecated, we can use the function newToken(String userId, String certId)
	 * @param userId: the account userId
	 * @return the token with certId-randomKey,userId-encryptedUserId,token-uuid
	 */
	@Deprecated
	public Map<String, String> newToken(String userId) { 
		String certId = Digest.randKey();
		String encUid = Digest.encrypt(userId, certId);
		Map<String, String> token = new HashMap<>();
		token.put("certId", certId);
		token.put("userId", encUid);
		token.put("token", Digest.uuid8());
		setToken(encUid, token);
		return token;
	}
	
	public void setToken(Map<String, String> token) { setToken(token.get("userId"), token); }
	
	private void setToken(String encUid, Map<String, String> token) {
		// With multi-login off, the key is the encrypted userId, so a new login overwrites the
		// user's previous token. With it on, each random key gets its own entry; clearToken and
		// verifyToken must choose the key the same way.
		String rdsUid = singleUser() ? encUid : token.get("token"); // single user or multi-user
		hmset("t." + rdsUid, token, 7200);
	}
	
	/**
	 * Clear the cookies from user's Token, and remove the token from the server
	 * @param token: all the cookies 
	 */
	public void clearToken(Map<String, String> token) {
		LOG.debug("> clearToken...");
		String encUid = token.get("userId");
		String rdsKey = singleUser() ? encUid : token.get("token");
		// The user record is keyed by the plain userId, which is decrypted from the cookie pair.
		// Deleting it affects every session of that account, not only this token.
		del("u." + plainUserId(token)); 	// remove user info
		del("t." + rdsKey); 				// remove User Token
	}
	
	public Map<String, String> verifyToken(Map<String, String> cookies) {
		String uuid = cookies.get("token"), encUid = cookies.get("userId");
		if (uuid != null && encUid != null) {
			String rdsKey = "t." + (singleUser() ? encUid : uuid);
			Map<String, String> token = hmget(rdsKey);
			if (token != null) {
				// The cookie not used to build the key is compared with the stored hash, so both
				// must match. Single mode compares the random key, and multi mode compares the
				// encrypted userId.
				String key = singleUser() ? "token" : "userId";
				String val = singleUser() ? uuid : encUid;
				// expire slides the lifetime back to 7200 s. If the key vanished after hmget, the
				// token is rejected.
				if (val.equals(token.get(key)) && expire(rdsKey)) return token;
			}
		}
		return null;
	}
	
	@Deprecated
	public boolean checkToken(Map<String, String> cookies) { return verifyToken(cookies) != null; }
	
	private String plainUserId(Map<String, String> token) { // get UserId from encrypted userId
		String encUid = token.get("userId");
		return Digest.decrypt(encUid, token.get("token"));
	}
	
	public void setActionRole(String key, Map<String, String> actMap) { hmset("r." + key, actMap, 7200); }
	
	public String getActionRole(String key, String act) {
		String rk = "r." + key;
		// Refreshing the TTL also serves as an existence test, so a missing role hash yields null
		// without a hget.
		return expire(rk) ? hget(rk, act) : null;
	}
	
	public void setUserInfo(Map<String, String> user) { 
		hmset("u." + user.get("userId"), user, 7200); 
	}
	
	public Map<String, String> getUserInfo(Object userId) { 
		String rdsKey = "u." + userId;
		return expire(rdsKey) ? hmget(rdsKey) : null; 
	}
	
	
	/*-------------------------------------------------*/ 
	// module base function
	/*-------------------------------------------------*/ 
	public boolean set(String key, String val) { return set(key, val, 0); }
	
	public boolean set(String key, String val, int sec) {
		LOG.debug("> set..." + key);
		boolean result = true;
		ShardedJedis jedis = jedisPool.getResource();
		try {
			if (sec > 0) jedis.setex(key, sec, val);
			else jedis.set(key, val);
		} catch (Exception e) {
			result = false;
			LOG.error(e.getMessage());
		} finally {
			close(jedis);
		}
		return result;
	}
	
	public boolean hmset(String key, Map<String, String> map) { return hmset(key, map, 0); }
	
	public boolean hmset(String key, Map<String, String> map, int sec) {
		LOG.debug("> hmset..." + key);
		boolean result = true;
		ShardedJedis jedis = jedisPool.getResource();
		try {
			jedis.hmset(key, map);
			// The TTL goes through a separate pooled call. If that call fails, the hash stays
			// stored without expiry and true is still returned.
			if (sec > 0) expire(key, sec);
		} catch (Exception e) {
			result = false;
			LOG.error("->hmset..." + e.getMessage());
		} finally {
			close(jedis);
		}
		return result;
	}
	
	public Map<String, String> hmget(String key) {
		LOG.debug("> hmget..." + key);
		Map<String, String> result = null;
		ShardedJedis jedis = jedisPool.getResource();
		try {
			result = jedis.hgetAll(key);
			// hgetAll gives an empty map for a missing key. Turning that into null lets callers
			// test absence with a null check.
			if (result != null && result.isEmpty()) result = null;
		} catch (Exception e) {
			LOG.error(e.getMessage());
		} finally {
			close(jedis);
		}
		return result;
	}
	
	public String hget(String key, String field) {
		LOG.debug("> hget..." + key);
		String result = null;
		ShardedJedis jedis = jedisPool.getResource();
		try {
			result = jedis.hget(key, field);
		} catch (Exception e) {
			LOG.error(e.getMessage());
		} finally {
			close(jedis);
		}
		return result;
	}
	
	public boolean hset(String key, String field, String val) { return hset(key, field, val, 0); }
	
	public boolean hset(String key, String field, String val, int sec) {
		LOG.debug("> hset..." + key);
		boolean result = true;
		ShardedJedis jedis = jedisPool.getResource();
		try {
			jedis.hset(key, field, val);
			if (sec > 0) expire(key, sec);
		} catch (Exception e) {
			result = false;
			LOG.error(e.getMessage());
		} finally {
			close(jedis);
		}
		return result;
	}
	
	public String get(String key) {
		LOG.debug("> get..." + key);
		String result = null;
		ShardedJedis jedis = jedisPool.getResource();
		try {
			result = jedis.get(key);
		} catch (Exception e) {
			LOG.error(e.getMessage());
		} finally {
			close(jedis);
		}
		return result;
	}
	
	public List<String> getKeys(String pattern) {
		ShardedJedis jedis = jedisPool.getResource(); 
		// Keys are spread over shards, so KEYS runs on every shard and the results are merged.
		// Exceptions are not caught and reach the caller after the connection is closed.
		Collection<Jedis> allShards = jedis.getAllShards();
		List<String> keyList = new ArrayList<>();
		try {
			for (Jedis j: allShards) {
				Set<String> set = j.keys(pattern);
				keyList.addAll(set);
			}
		} finally {
			close(jedis);
		}
		return keyList;
	}
	
	public boolean del(String key) {
		Long count = 0L;
		ShardedJedis jedis = jedisPool.getResource();
		try {
			count = jedis.del(key);
		} catch (Exception e) {
			LOG.error(e.getMessage());
		} finally {
			close(jedis);
		}
		return count > 0;
	}
	
	public boolean delKeys(String pattern) {
		ShardedJedis jedis = jedisPool.getResource();
		Collection<Jedis> allShards = jedis.getAllShards();
		Long count = 0L;
		try {
			for (Jedis j: allShards) {
				Set<String> set = j.keys(pattern);
				for (String key: set) {
					// Keys are found per shard but deleted through the sharded client, which
					// routes each key back to its own shard.
					count += jedis.del(key);
				} 
			}
		} finally {
			close(jedis);
		}
		return count > 0;
	}
	
	public boolean delKeys(List<String> keyList) {
		ShardedJedis jedis = jedisPool.getResource();
		Long count = 0L;
		try {
			for (String key: keyList) {
				count += jedis.del(key);
			} 
		} finally {
			close(jedis);
		}
		return count > 0;
	}
	
	public boolean hdel(String key, String... fields) {
		Long count = 0L;
		ShardedJedis jedis = jedisPool.getResource();
		try {
			count = jedis.hdel(key, fields);
		} catch (Exception e) {
			LOG.error(e.getMessage());
		} finally {
			close(jedis);
		}
		return count > 0;
	}
	
	public boolean exists(String key) {
		ShardedJedis jedis = jedisPool.getResource();
		try {
			return jedis.exists(key); 
		} catch (Exception e) {
			LOG.error(e.getMessage());
			return false;
		} finally { close(jedis); }
	}
	
	public boolean expire(String key) { return expire(key, 7200); }
	
	public boolean expire(String key, int sec) {
		long result = 0;
		ShardedJedis jedis = jedisPool.getResource();
		try {
			result = jedis.expire(key, sec);
		} catch (Exception e) {
			LOG.error(e.getMessage());
			e.printStackTrace();
		} finally {
			close(jedis);
		}
		// Redis answers 1 only for an existing key, so false means the key is gone or the call
		// failed.
		return result > 0; 
	}
	
	private void close(ShardedJedis jedis) { if(jedis != null) jedis.close(); }
	
	/*-------------------------------------------------*/ 

	public boolean isBlocked(String ip) { int[] num = {60, 1800, 10, 50}; return isBlocked(ip, num); }
	
	/**
	 * The first half of num holds window lengths in seconds, in ascending order, and the second
	 * half holds the matching request limits. Timestamps are kept oldest first in "d."+ip. With
	 * the defaults, if 10 stored timestamps all fall within 60 s, then at i = 0 the value len - i
	 * = 10 reaches num[2] = 10. The record is locked for 1800 s and stays locked until the key
	 * expires.
	 */
	public boolean isBlocked(String ip, int[] num) {
		String rk = "d." + ip;
		Map<String, String> addr = hmget(rk);
		String time = String.valueOf(new Date().getTime());
		int loop = num.length/2;
		if (addr == null) {
			addr = new HashMap<>();
			addr.put("locked", "0");
		} else {
			if ("1".equals(addr.get("locked"))) return true;
			String arr[] = addr.get("time").split(",");
			int len = arr.length, i, k = len;
			for (i = 0; i < len; i++) {
				long diff = (new Date().getTime() - Long.parseLong(arr[i])) / 1000;
				// k marks the first timestamp younger than the longest window. Older entries are
				// dropped when the list is rebuilt below.
				if (k == len && diff < num[loop - 1]) k = i;
				for (int n = 0; n < loop; n++) {
					if (diff >= num[n]) continue;
					// Entries are oldest first, so len - i counts this entry plus every newer one,
					// which is the number of requests inside window n.
					if ((len - i) >= num[n + loop]) {
						addr.put("locked", "1");
						hmset(rk, addr, num[loop - 1]);
						return true;
					} else { break; }
				}
			}
			for (int j = len - 1; j >= k; j--) { time = arr[j] + "," + time; }
		}
		addr.put("time", time);
		hmset(rk, addr, num[loop - 1]);
		return false;
	}
	
	/*-------------------------------------------------*/ 
	// 根据一次性密钥存储 SM2密钥对，返回公钥
	
	public String getSm2PubKey(String ticket, int sec) {
		// Both copies of the private key expire after sec seconds. ThirdService.isSecretKey later
		// finds the private key from the public key sent as parameter "k".
		Map<String, String> keyPair = Digest.genSm2Pair();
		String pubk = keyPair.get(ConfUtil.PUB_KEY);
		String prik = keyPair.get(ConfUtil.PRI_KEY);
		set("a." + ticket, prik, sec); // 一次性密钥
		set("k." + pubk, prik, sec);   // SM2密钥对
		return pubk;
	}
	
	public String getSm2PriKey(String pubk) { return get("k." + pubk); }
	
}

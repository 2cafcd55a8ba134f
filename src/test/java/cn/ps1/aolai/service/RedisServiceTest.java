/*
 * Tests RedisService against a live Redis: login tokens in single-login and multi-login mode,
 * action roles, cached users, plain keys and hashes with expiry, the call-rate guard and one-time
 * SM2 key pairs. Test keys carry a ".test." segment so the @After step can drop them by pattern.
 * Token keys, which are built from encrypted values, are tracked in a list as well.
 */
package cn.ps1.aolai.service;

import static org.junit.Assert.*;

import cn.ps1.aolai.AolaiConfig;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = AolaiConfig.class)
public class RedisServiceTest {

	@Autowired private RedisService redis;
	@Autowired private ShardedJedisPool jedisPool;
	/**
	 * Holds the "t." keys built from encrypted ids and token values, which need not match the
	 * *.test.* pattern.
	 */
	private List<String> keys = new ArrayList<>();

	@After
	public void clean() {
		redis.delKeys("*.test.*");
		redis.delKeys(keys);
	}

	private Map<String, String> login(String userId, String certId) {
		Map<String, String> token = redis.newToken(userId, certId);
		keys.addAll(Arrays.asList("t." + token.get("userId"), "t." + token.get("token")));
		return token;
	}

	private Map<String, String> user(String userId) {
		Map<String, String> user = new HashMap<>();
		user.put("userId", userId);
		user.put("userName", "Test");
		redis.setUserInfo(user);
		return user;
	}

	@Test
	public void tokensInSingleLogin() {
		user("u.test.1");
		Map<String, String> token = login("u.test.1", "cert1");
		assertEquals("cert1", token.get("certId"));
		// The issued userId field is the plain id encrypted with the token value as key.
		assertEquals("u.test.1", Digest.decrypt(token.get("userId"), token.get("token")));
		// verifyToken is given a copy and must return a map equal to the issued token.
		assertEquals(token, redis.verifyToken(new HashMap<>(token)));
		assertTrue(redis.checkToken(token));
		Map<String, String> wrong = new HashMap<>(token);
		// A random token value, or an id encrypted for another user, must both be rejected.
		wrong.put("token", Digest.randKey());
		assertNull(redis.verifyToken(wrong));
		wrong = new HashMap<>(token);
		wrong.put("userId", Digest.encrypt("u.test.2", token.get("token")));
		assertNull(redis.verifyToken(wrong));
		// A map without userId is rejected with null, not an exception.
		assertNull(redis.verifyToken(Collections.singletonMap("token", "x")));
		redis.clearToken(token);
		assertNull(redis.verifyToken(token));
		// clearToken also drops the cached user info.
		assertNull(redis.getUserInfo("u.test.1"));
	}

	@Test
	public void tokensInMultiLogin() {
		// IS_MULTI_LOGIN is a static switch shared by all tests, so the finally block puts it back
		// before any other test runs.
		ConfUtil.IS_MULTI_LOGIN = true;
		try {
			Map<String, String> one = login("u.test.1", "cert1");
			Map<String, String> two = login("u.test.1", "cert2");
			assertNotNull(redis.verifyToken(one));
			assertNotNull(redis.verifyToken(two));
			Map<String, String> wrong = new HashMap<>(one);
			// Pairing one login's token with the other login's userId fails, so each encrypted id
			// stays bound to its own token.
			wrong.put("userId", two.get("userId"));
			assertNull(redis.verifyToken(wrong));
			redis.clearToken(one);
			assertNull(redis.verifyToken(one));
			assertNotNull(redis.verifyToken(two));
			redis.clearToken(two);
		} finally {
			ConfUtil.IS_MULTI_LOGIN = false;
		}
	}

	@Test
	@SuppressWarnings("deprecation")
	public void deprecatedTokenAndSetToken() {
		Map<String, String> token = redis.newToken("u.test.1");
		keys.add("t." + token.get("userId"));
		// In the one-argument form, certId serves as the key for the encrypted userId.
		assertEquals("u.test.1", Digest.decrypt(token.get("userId"), token.get("certId")));
		assertNotNull(redis.verifyToken(token));
		// Deleting t.<encrypted userId> alone is enough to break verification. setToken writes the
		// token back.
		redis.del("t." + token.get("userId"));
		assertNull(redis.verifyToken(token));
		redis.setToken(token);
		assertTrue(redis.checkToken(token));
	}

	@Test
	public void actionRoles() {
		redis.setActionRole("aolai.test.d1", Collections.singletonMap("/user/add", "1"));
		assertEquals("1", redis.getActionRole("aolai.test.d1", "/user/add"));
		assertNull(redis.getActionRole("aolai.test.d1", "/user/del"));
		redis.del("r.aolai.test.d1");
		assertNull(redis.getActionRole("aolai.test.d1", "/user/add"));
	}

	@Test
	public void userInfo() {
		Map<String, String> user = user("u.test.1");
		assertEquals(user, redis.getUserInfo("u.test.1"));
		// Cached users live under "u." plus the userId.
		redis.del("u.u.test.1");
		assertNull(redis.getUserInfo("u.test.1"));
	}

	@Test
	public void keysAndHashes() throws Exception {
		assertTrue(redis.set("k.test.a", "1"));
		assertEquals("1", redis.get("k.test.a"));
		// The last argument is a lifetime in seconds. After the 1.1 s sleep, k.test.b and h.test.b
		// are gone while k.test.a, which has no lifetime, remains.
		assertTrue(redis.set("k.test.b", "2", 1));
		assertEquals("2", redis.get("k.test.b"));
		assertTrue(redis.hmset("h.test.a", Collections.singletonMap("f1", "v1")));
		assertTrue(redis.hset("h.test.a", "f2", "v2"));
		assertEquals("v2", redis.hget("h.test.a", "f2"));
		assertTrue(redis.hdel("h.test.a", "f1"));
		assertEquals(Collections.singletonMap("f2", "v2"), redis.hmget("h.test.a"));
		assertTrue(redis.hset("h.test.b", "f", "v", 1));
		assertTrue(redis.exists("h.test.a"));
		// expire on a key that does not exist returns false.
		assertFalse(redis.expire("h.test.none"));
		Thread.sleep(1100);
		assertNull(redis.get("k.test.b"));
		assertNull(redis.hmget("h.test.b"));
		assertEquals("1", redis.get("k.test.a"));
		assertTrue(redis.expire("k.test.a", 60));
		// Only h.test.a matches, because h.test.b has already expired.
		assertEquals(Arrays.asList("h.test.a"), redis.getKeys("h.test.*"));
		// The call still returns true although one of the listed keys does not exist.
		assertTrue(redis.delKeys(Arrays.asList("h.test.a", "h.test.none")));
		assertTrue(redis.delKeys("k.test.*"));
		assertFalse(redis.exists("k.test.a"));
		assertFalse(redis.del("k.test.a"));
		assertTrue(redis.getKeys("*.test.*").isEmpty());
	}

	@Test
	public void floodGuard() {
		// With {60, 3}, three calls within 60 s pass, and the fourth and later are blocked. Counts
		// are kept per id, so test.2 starts fresh. The one-argument form's default limit is not
		// reached by a single call.
		int[] num = { 60, 3 };
		assertFalse(redis.isBlocked("test.1", num));
		assertFalse(redis.isBlocked("test.1", num));
		assertFalse(redis.isBlocked("test.1", num));
		assertTrue(redis.isBlocked("test.1", num));
		assertTrue(redis.isBlocked("test.1", num));
		assertFalse(redis.isBlocked("test.2", num));
		assertFalse(redis.isBlocked("test.3"));
	}

	@Test
	public void floodGuardWindows() {
		long now = System.currentTimeMillis();
		// 窗口外的调用不计数，保留的时间按先后排列
		redis.hset("d.test.1", "time", (now - 90000) + "," + (now - 2000) + "," + (now - 1000));
		assertFalse(redis.isBlocked("test.1", new int[] { 60, 3 }));
		String[] times = redis.hget("d.test.1", "time").split(",");
		// The 90 s old entry falls outside the 60 s window and is dropped. The two recent ones
		// stay in order, and the new call is appended, giving three.
		assertEquals(Arrays.asList("" + (now - 2000), "" + (now - 1000)), Arrays.asList(times).subList(0, 2));
		assertEquals(3, times.length);
		// 第二个窗口：1秒内最多10次，60秒内最多3次；锁定保持到最大窗口
		redis.hset("d.test.2", "time", (now - 5000) + "," + (now - 4000) + "," + (now - 3000));
		// Windows come first, then limits in the same order: 1 s allows at most 10 calls, 60 s
		// allows at most 3. Three calls in the last 5 s plus this one make 4, so the call is
		// blocked. A TTL above 1 shows the lock outlasts the 1 s window.
		assertTrue(redis.isBlocked("test.2", new int[] { 1, 60, 10, 3 }));
		try (ShardedJedis jedis = jedisPool.getResource()) {
			assertTrue(jedis.ttl("d.test.2") > 1);
		}
		// 大窗口未超限时仍检查小窗口：60秒内最多3次，1800秒内最多50次
		redis.hset("d.test.3", "time", (now - 100000) + "," + (now - 3000) + "," + (now - 2000) + "," + (now - 1000));
		// The 60 s window holds three calls plus this one, which is 4 and over 3. The 1800 s
		// window holds 4 of 50. The call is still blocked.
		assertTrue(redis.isBlocked("test.3", new int[] { 60, 1800, 3, 50 }));
	}

	@Test
	public void sm2KeyPair() {
		String pubk = redis.getSm2PubKey("test.1", 0);
		String prik = redis.getSm2PriKey(pubk);
		// The private key is stored under "a." plus the id and is found again through "k." plus
		// the public key. Once that entry is deleted, getSm2PriKey returns null.
		assertEquals(prik, redis.get("a.test.1"));
		assertEquals("一次性", Digest.sm2Decrypt(Digest.sm2Encrypt("一次性", pubk), prik));
		redis.del("k." + pubk);
		assertNull(redis.getSm2PriKey(pubk));
	}

}

/*
 * Tests ThirdService's request gate against live Redis and the database. It covers app and SM2
 * keys, and SM4-encrypted requests from a signed-in user with field, base and role checks. It also
 * covers actions opened to other apps through ACTION rows, a missing cached user, cert keys issued
 * from CERT rows, and third-party login by cookies. setUp writes two CERT rows, a cached user, a
 * token whose certId is the SM4 key and one role grant; clean removes them.
 */
package cn.ps1.aolai.service;

import static org.junit.Assert.*;

import cn.ps1.aolai.AolaiConfig;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.DigitTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = AolaiConfig.class)
public class ThirdServiceTest {

	private static final String UID = "u.test.1", ROLE = "aolai.test.d1";
	/**
	 * 32 hex digits, the form the SM4 helpers take as a key.
	 */
	private static final String SM4_KEY = "0123456789abcdeffedcba9876543210";

	@Autowired private ThirdService third;
	@Autowired private RedisService redis;
	@Autowired private DataSource dataSource;
	private JdbcTemplate db;
	private Map<String, String> token;

	@Before
	public void setUp() {
		db = new JdbcTemplate(dataSource);
		// The row flagged '1' (test.1) can be issued a key; the row flagged '0' (test.0) is
		// refused.
		db.update("INSERT INTO CERT VALUES ('test.1', 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', '1'), ('test.0', 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', '0')");
		Map<String, String> user = new HashMap<>();
		user.put("userId", UID);
		user.put("compId", "test");
		user.put("dutyId", "d1");
		user.put("userLang", "ZH");
		// userBase maps the app code to this user's base id, which is why baseId 9 is accepted and
		// 8 is refused.
		user.put("userBase", "{\"aolai\":\"9\"}");
		redis.setUserInfo(user);
		token = redis.newToken(UID, SM4_KEY);
		redis.setActionRole(ROLE, Collections.singletonMap("/user/add", "1"));
	}

	@After
	public void clean() {
		db.update("DELETE FROM CERT WHERE \"certId\" LIKE 'test.%'");
		db.update("DELETE FROM ACTION WHERE \"actApp\" = 'aolai' AND \"actUri\" LIKE '/test/%'");
		redis.clearToken(token);
		redis.delKeys("*.test.*");
		redis.del("a.aolai");
		redis.del("r." + ROLE);
	}

	private MockHttpServletRequest request(String uri, String json) {
		// The URI carries the /app context path, which getRequestURI strips before role lookup.
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/app" + uri);
		req.setContextPath("/app");
		if (json != null) req.addParameter("jsonstr", Digest.sm4Encrypt(json, SM4_KEY));
		return req;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> json(MockHttpServletRequest req) {
		return (Map<String, Object>) req.getAttribute("json");
	}

	/**
	 * Asserts that authAccess refuses the request and returns the JSON body written to the
	 * response.
	 */
	private String refusal(MockHttpServletRequest req) throws Exception {
		MockHttpServletResponse rsp = new MockHttpServletResponse();
		assertFalse(third.authAccess(req, rsp, token));
		return rsp.getContentAsString();
	}

	@Test
	public void secretKeys() {
		MockHttpServletRequest req = new MockHttpServletRequest();
		assertFalse(third.isSecretKey(req));
		req.addParameter("k", ConfUtil.APP_KEY);
		assertTrue(third.isSecretKey(req));
		// The plain app key is accepted without any jsonstr being parsed into a json attribute.
		assertNull(req.getAttribute("json"));
		// MD5 应用密钥：base 由 baseId 生成，不能由参数带入
		req = new MockHttpServletRequest();
		req.addParameter("k", ConfUtil.ENC_KEY);
		// The base field sent by the caller is replaced. i18n comes out as EN because the mock
		// request's default locale is English.
		req.addParameter("jsonstr", "{\"baseId\":\"7\",\"base\":\"other.\",\"x\":\"1\"}");
		assertTrue(third.isSecretKey(req));
		assertEquals(ConfUtil.BASE_NAME + "7" + ConfUtil.BASE_DOT, json(req).get("base"));
		assertEquals("EN", json(req).get("i18n"));
		// SM2 公钥：jsonstr 用公钥加密
		String pubk = redis.getSm2PubKey("test.1", 60);
		req = new MockHttpServletRequest();
		req.addParameter("k", pubk);
		req.addParameter("jsonstr", Digest.sm2Encrypt("{\"x\":\"国密\"}", pubk));
		assertTrue(third.isSecretKey(req));
		assertEquals("国密", json(req).get("x"));
		// The SM2 path builds no base field.
		assertFalse(json(req).containsKey("base"));
		redis.del("k." + pubk);
		// Once k.<pubKey> is deleted, the same public key is no longer accepted.
		assertFalse(third.isSecretKey(req));
	}

	@Test
	public void signedInRequests() throws Exception {
		MockHttpServletRequest req = request("/user/add", "{\"userName\":\"新用户\",\"baseId\":\"9\"}");
		assertTrue(third.authAccess(req, new MockHttpServletResponse(), token));
		// The decrypted fields are joined by appCode, a base built from baseId, i18n taken from
		// the user's userLang, and a userId request attribute.
		assertEquals("新用户", json(req).get("userName"));
		assertEquals("aolai", json(req).get("appCode"));
		assertEquals("aolai_9.", json(req).get("base"));
		assertEquals("ZH", json(req).get("i18n"));
		assertEquals(UID, req.getAttribute("userId"));
		// 必须的字段、baseId、角色权限
		assertEquals("{\"status\":\"2\"}", refusal(request("/user/add", "{\"baseId\":\"9\"}")));
		assertEquals("{\"status\":\"2\"}", refusal(request("/user/add", "{\"userName\":\"a\",\"baseId\":\"8\"}")));
		assertEquals("{\"status\":\"5\"}", refusal(request("/user/del", null)));
	}

	@Test
	public void otherAppRequests() throws Exception {
		String json = "{\"appCode\":\"other\"}";
		assertEquals("{\"status\":\"5\"}", refusal(request("/test/open", json)));
		// Both actions belong to app aolai and differ only in the last flag: '1' lets the other
		// app's request in, '0' keeps it at status 5.
		db.update("INSERT INTO ACTION VALUES ('aolai', '/test/open', '0', '1'), ('aolai', '/test/closed', '0', '0')");
		assertTrue(third.authAccess(request("/test/open", json), new MockHttpServletResponse(), token));
		assertEquals("{\"status\":\"5\"}", refusal(request("/test/closed", json)));
	}

	@Test
	public void noCachedUser() throws Exception {
		// Without a cached user, authAccess answers status 3 and verifyToken fails as well.
		redis.del("u." + UID);
		assertEquals("{\"status\":\"3\"}", refusal(request("/user/add", null)));
		assertNull(redis.verifyToken(token));
		MockHttpServletResponse rsp = new MockHttpServletResponse();
		// invlidToken writes its refusal as UTF-8 JSON and returns false.
		assertFalse(third.invlidToken(rsp));
		assertEquals("application/json;charset=UTF-8", rsp.getContentType());
	}

	@SuppressWarnings("unchecked")
	private String certKey(String ticket) {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.addParameter("ticket", ticket);
		Map<String, Object> result = (Map<String, Object>) third.getCertKey(req);
		if (!"1".equals(result.get("status"))) return (String) result.get("status");
		return ((Map<String, String>) result.get("result")).get("certKey");
	}

	@Test
	public void certKeys() {
		String certKey = certKey("test.1");
		assertNotEquals("2", certKey);
		// The lowest 26 characters of the issued key, once sorted, are exactly A to Z, so it holds
		// each capital letter once.
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ", new String(certKey.chars().sorted().toArray(), 0, 26));
		// The key is stored both ways: a.<certId> gives the key and k.<key> gives the certId.
		assertEquals(certKey, redis.get("a.test.1"));
		assertEquals("test.1", redis.get("k." + certKey));
		redis.del("k." + certKey);
		// An empty ticket, an unknown cert, a cert flagged '0', and a closed API (IS_API_OPEN
		// false) all give status 2.
		assertEquals("2", certKey(""));
		assertEquals("2", certKey("test.none"));
		assertEquals("2", certKey("test.0"));
		ConfUtil.IS_API_OPEN = false;
		try {
			assertEquals("2", certKey("test.1"));
		} finally {
			// IS_API_OPEN is static and shared, so the finally block restores it for other tests.
			ConfUtil.IS_API_OPEN = true;
		}
	}

	@Test
	public void thirdPartyLogin() {
		String certKey = certKey("test.1");
		// With the k. entry gone, login has only bindId to reach the issued key.
		redis.del("k." + certKey);
		Map<String, String> cookies = new HashMap<>();
		cookies.put("userId", Digest.encrypt(UID, certKey));
		// Login fails with no bindId, with an unknown bindId, and with an id whose user is not
		// cached. On success, certId is set to the bindId and the cookie map becomes a verifiable
		// token.
		assertFalse(third.thirdLogin(null, null, cookies));
		cookies.put("bindId", "test.none");
		assertFalse(third.thirdLogin(null, null, cookies));
		cookies.put("bindId", "test.1");
		cookies.put("userId", Digest.encrypt("u.test.none", certKey));
		assertFalse(third.thirdLogin(null, null, cookies));
		cookies.put("userId", Digest.encrypt(UID, certKey));
		assertTrue(third.thirdLogin(null, null, cookies));
		assertEquals("test.1", cookies.get("certId"));
		assertNotNull(redis.verifyToken(cookies));
		redis.clearToken(cookies);
	}

}

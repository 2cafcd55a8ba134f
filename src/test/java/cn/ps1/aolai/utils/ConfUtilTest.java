/*
 * Tests ConfUtil's readers and loaded constants against the test settings. A default applies only
 * when a key is absent, not when it is present but empty, and a missing params or valid entry
 * reads as an empty string.
 */
package cn.ps1.aolai.utils;

import static org.junit.Assert.*;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

public class ConfUtilTest {

	@Test
	public void readsSettings() {
		assertEquals("aolai", ConfUtil.getConf("app.code"));
		assertEquals("def", ConfUtil.getConf("no.such.key", "def"));
		assertEquals("", ConfUtil.getConf("no.such.key"));
		// 配置项为空时不用默认值
		assertEquals("", ConfUtil.getConf("multi.login", "def"));
		assertEquals("certId,certKey", ConfUtil.getParam("getCertInfo"));
		assertEquals("", ConfUtil.getParam("no.such.key"));
		assertEquals("userName", ConfUtil.getValid("user/add"));
		assertEquals("", ConfUtil.getValid("no.such.key"));
	}

	@Test
	public void loadsSwitchesAndValues() {
		// ENC_KEY is the MD5 hex of APP_KEY.
		assertEquals(DigestUtils.md5Hex(ConfUtil.APP_KEY), ConfUtil.ENC_KEY);
		assertEquals("baseId", ConfUtil.BASE_DBID);
		assertArrayEquals(new String[] { "ZH", "EN" }, ConfUtil.I18N_LOCALES);
		assertEquals(120000, ConfUtil.HTTP_TIMEOUT);
		assertTrue(ConfUtil.IS_API_OPEN);
		assertFalse(ConfUtil.IS_MULTI_LOGIN);
	}

}

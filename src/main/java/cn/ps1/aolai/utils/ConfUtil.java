/*
 * Loads the config, params and valid resource bundles on first use of the class, then its static
 * block copies config entries into public static settings. The getters never throw: getConf falls
 * back to a default only when the lookup fails, while getParam and getValid fall back to "".
 * Static members initialise in text order, so the bundles and the empty field defaults exist
 * before the static block overwrites them.
 */
package cn.ps1.aolai.utils;

import java.util.ResourceBundle;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfUtil {
	
	private static Logger LOG = LoggerFactory.getLogger(ConfUtil.class);

	/**
	 * getBundle throws MissingResourceException if a bundle is absent, which aborts class
	 * initialisation.
	 */
	private static ResourceBundle CONF = ResourceBundle.getBundle("config");
	private static ResourceBundle PARAM = ResourceBundle.getBundle("params");
	private static ResourceBundle VALID = ResourceBundle.getBundle("valid");
	
	// 常用键名、分割符号
	public static final String PUB_KEY = "pubk", PRI_KEY = "prik", JSONSTR = "jsonstr";
	public static final String IPADDR = "ipaddr", TOKEN = "token";
	public static final String CERT_K = "k";
	/**
	 * A regex for split, so "ZH;EN" and "ZH,EN" both give {"ZH","EN"}.
	 */
	public static final String COMMA = ",|;";
	public static final String USERID = "userId", CERTID = "certId", TRACEID = "traceId";
	public static final String MENUROLE = "getMenuRole", CERTINFO = "getCertInfo";
	
	// 应用信息
	public static String APP_KEY = "", ENC_KEY = "", APP_CODE = "", APP_CORE = "", APP_MAIN = "";
	
	// 连接信息
	public static String BASE_DBID = "", BASE_DOT = "", BASE_NAME = "", BASE_MAIN = "";
	
	// 语言地区
	public static String[] I18N_LOCALES = new String[0];
	
	// HTTP 请求
	public static String SSO_URL = "", VALID_MUST = "", LIMIT_ROWS = "";
	public static int HTTP_TIMEOUT = 0;

	// SQL关键字
	public static final String[] SQL_EXPR = {
		"=", ">", "<", ">=", "<=", "<>", "!=", "!", "REGEXP", 
		"RLIKE", "IS", "NOT", "NULL", "AND", "OR", "LIKE", 
		"IN", "(", ")", "BETWEEN"
	};
	
	// 跟踪标识、API服务等开关
	public static boolean IS_TRACKING = false, IS_API_OPEN = false;
	public static boolean IS_ENC_RESP = false, IS_LOG_RESP = false;
	public static boolean IS_ENC_OMIT = false, IS_MULTI_LOGIN = false;
	public static boolean IS_CUSTOM_COLS = false;
	
	static {
		APP_KEY  = getConf("app.key", "www.app.example");
		// Needs APP_KEY set first; md5Hex yields 32 lowercase hex characters.
		ENC_KEY  = DigestUtils.md5Hex(APP_KEY);

		// 应用信息
		APP_CODE = getConf("app.code");
		APP_CORE = getConf("app.core");
		APP_MAIN = getConf("app.main");
		// 连接信息
		BASE_DBID = getConf("base.dbid", "baseId");
		BASE_DOT  = getConf("base.dot", ".");
		BASE_NAME = getConf("base.name");
		BASE_MAIN = getConf("base.main", "public");
		// 语言地区
		I18N_LOCALES = getConf("i18n.locales", "ZH,EN").split(COMMA);
		// HTTP 请求
		SSO_URL   = getConf("sso.url");
		VALID_MUST = getConf("valid.must");
		LIMIT_ROWS = getConf("limit.rows");
		String timeout = getConf("http.timeout");
		// Only all-digit values are parsed: "5000" gives 5000, while "" or "30s" give 120000.
		// Digits beyond int range make parseInt throw during class initialisation.
		HTTP_TIMEOUT = timeout.matches("\\d+") ? Integer.parseInt(timeout) : 120000;
		
		// 跟踪标识、API服务
		IS_TRACKING = getConf("app.trace").length() > 0;
		IS_API_OPEN = getConf("api.open").length() > 0;
		
		IS_ENC_RESP = getConf("enc.resp").length() > 0;
		IS_LOG_RESP = getConf("log.resp").length() > 0;
		IS_ENC_OMIT = getConf("enc.omit").length() > 0;
		IS_MULTI_LOGIN = getConf("multi.login").length() > 0;
		IS_CUSTOM_COLS = getConf("cols.custom").length() > 0;
	}
	
	/**
	 * 读配置文件值
	 * 包含异常处理
	 * @param key config键名
	 * @param def 预定义默认值，只有异常时使用，配置项值为空允许返回空
	 * @return 键值
	 */
	public static String getConf(String key, String def) {
		String val = "";
		try {
			val = CONF.getString(key);
		} catch (Exception e) {
			LOG.warn("> getConf..." + e.getMessage());
			// Only a failed lookup, such as a missing key, uses def; a key present with an empty
			// value returns "".
			val = def;
		}
		return val;
	}
	public static String getConf(String key) {
		return getConf(key, "");
	}
	
	public static String getParam(String key) {
		String val = "";
		try {
			val = PARAM.getString(key);
		} catch (Exception e) {
			LOG.warn("> getParam..." + e.getMessage());
		}
		return val;
	}
	
	public static String getValid(String key) {
		String val = "";
		try {
			val = VALID.getString(key);
		} catch (Exception e) {
			LOG.warn("> getValid..." + e.getMessage());
		}
		return val;
	}
	
}

/*
 * Holds stateless helpers shared by the services: JSON conversion through one Jackson mapper,
 * result maps carrying a status code, parameter checks, turning row lists into maps, and readers
 * for the request's in-app path, cached user and language.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

@Service
public class UtilsService {

	private static Logger LOG = LoggerFactory.getLogger(UtilsService.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Json字符串转成Map，无效时返回空Map */
	public <T> Map<String, T> json2Map(String str) {
		// Blank input, input that parses to null, and input that fails to parse (the failure is
		// logged) all end up returning a new empty map.
		try {
			Map<String, T> map = null;
			if (str != null && str.trim().length() > 0)
				map = MAPPER.readValue(str, new TypeReference<HashMap<String, T>>() {});
			if (map != null) return map;
		} catch (Exception e) {
			LOG.warn("> json2Map..." + e.getMessage());
		}
		return new HashMap<>();
	}

	/** 对象转成Json字符串 */
	public String obj2Str(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (Exception e) {
			LOG.error("> obj2Str..." + e.getMessage());
			// A failed conversion is logged and gives an empty string, never an exception.
			return "";
		}
	}

	public Map<String, Object> result(String status) {
		Map<String, Object> map = new HashMap<>();
		map.put("status", status);
		return map;
	}

	public Map<String, Object> success(Object obj) {
		Map<String, Object> map = result("1");
		map.put("result", obj);
		return map;
	}

	/**
	 * Only null and "" count as empty; whitespace such as " " does not.
	 */
	public boolean isEmpty(Object obj) { return obj == null || obj.toString().length() == 0; }

	public boolean isInteger(String str) {
		try {
			// null, non-digits and values outside int range all throw inside the try and give
			// false.
			Integer.parseInt(str);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** 每个键都有非空值 */
	public boolean availParams(Map<?, ?> params, String[] keys) {
		for (String key : keys) {
			// The check stops at the first missing or empty key. An empty keys array gives true.
			if (isEmpty(params.get(key))) return false;
		}
		return true;
	}

	public Map<String, String> list2Map(List<Map<String, String>> list, String key, String val) {
		Map<String, String> map = new HashMap<>();
		for (Map<String, String> row : list) {
			// When two rows share a key value the later row wins. Rows without the key are stored
			// under the null key.
			map.put(row.get(key), row.get(val));
		}
		return map;
	}

	/** 应用内的路径，以 / 开头 */
	public String getRequestURI(HttpServletRequest req) {
		// With context path "/app", the URI "/app/user/add" becomes "/user/add".
		return req.getRequestURI().substring(req.getContextPath().length());
	}

	/** authAccess 放入请求中的当前用户 */
	@SuppressWarnings("unchecked")
	public Map<String, String> userSelf(HttpServletRequest req) {
		Object user = req.getAttribute("user");
		// An empty map comes back when no user was set; the cast is unchecked.
		return user == null ? new HashMap<>() : (Map<String, String>) user;
	}

	/** 请求的语言，不在 i18n.locales 中时取第一个 */
	public String getLocale(HttpServletRequest req) {
		String lang = req.getLocale().getLanguage();
		for (String locale : ConfUtil.I18N_LOCALES) {
			if (locale.equalsIgnoreCase(lang)) return locale;
		}
		// The language is compared ignoring case, so with locales ZH, EN a request in "en" gives
		// "EN". Any unlisted language gets the first entry.
		return ConfUtil.I18N_LOCALES[0];
	}

}

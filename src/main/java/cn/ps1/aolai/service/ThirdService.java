/*
 * Authenticates requests with tokens and keys held by RedisService, and passes the parameter map
 * on as request attribute "json". authAccess checks the session user, SM4-decrypts "jsonstr" with
 * the token's certId, and checks role or app permission, required fields and the database id.
 * Every rejection writes a JSON status and returns false. getCertKey gives a third party a certKey
 * for its ticket, and thirdLogin then accepts a userId encrypted with it.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ThirdService {
	private static final String TICKET = "ticket";
	private static final String COMPID = "compId";
	private static final String DUTYID = "dutyId";
	private static final String BINDID = "bindId";
	private static final String APPCODE = "appCode";
	
	private static Logger LOG = LoggerFactory.getLogger(ThirdService.class);
	
	@Autowired private AolaiService aolai;
	@Autowired private RedisService redis;
	@Autowired private UtilsService utils;
	
	private boolean verifyAppKey(Object k) { return ConfUtil.APP_KEY.equals(k) || ConfUtil.ENC_KEY.equals(k); }
	
	// third-party login: bindId is the ticket of getCertKey, userId is encrypted with its certKey
	@SuppressWarnings("unused")
	public boolean thirdLogin(HttpServletRequest req, HttpServletResponse rsp, Map<String, String> cookies) {
		if (cookies.containsKey(BINDID) && cookies.containsKey("userId")) {
			// getCertKey stored the certKey under "a."+ticket, so bindId must be that ticket and
			// userId must be encrypted with that certKey. The user must also be cached under "u.".
			String bindId = cookies.get(BINDID), certKey = redis.get("a." + bindId);
			String userId = certKey == null ? null : Digest.decrypt(cookies.get("userId"), certKey);
			if (userId != null && redis.getUserInfo(userId) != null) {
				// The ticket becomes the token's certId, which authAccess later uses as the SM4
				// key for parameters.
				cookies.putAll(redis.newToken(userId, bindId));
				return true;
			}
		}
		return false;
	}
	
	public boolean isSecretKey(HttpServletRequest req) {
		Object k = req.getParameter("k");
		if(k == null) return false;
		String jsonStr = req.getParameter("jsonstr");
		if (this.verifyAppKey(k)) { // 应用密钥，无需解密
			LOG.debug("-> verifyAppKey..." + jsonStr);
			// A valid app key without jsonstr passes, but no "json" attribute is set.
			if (jsonStr == null) return true;
			return this.setAttrib(req, utils.json2Map(jsonStr));
		}
		// k is treated as a public key from getSm2PubKey. Its stored private key decrypts the
		// SM2-encrypted jsonstr.
		String priKey = redis.get("k." + k);
		if(priKey != null && jsonStr != null) {
			jsonStr = Digest.sm2Decrypt(jsonStr, priKey);
			Map<String, Object> params = utils.json2Map(jsonStr);
			return setAttrib(req, params);
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private boolean setAttrib(HttpServletRequest req, Map<String, Object> params) {
		// With no JSON body, the plain request parameters become the map. When a JSON body is
		// present, any "base" in it is removed, so there "base" comes only from the database id
		// below.
		if(params.isEmpty()) {
			Enumeration<String> names = req.getParameterNames(); 
			while (names.hasMoreElements()) {
				String key = names.nextElement();
				params.put(key, req.getParameter(key));
			}
		} else if (params.containsKey("base")) {
			params.remove("base");
		}
		Object dbid = params.get(ConfUtil.BASE_DBID);
		if (dbid != null) params.put("base", ConfUtil.BASE_NAME + dbid + ConfUtil.BASE_DOT);
		if (!params.containsKey("i18n")) params.put("i18n", this.getUserLang(req));
		req.setAttribute("json", params);
		LOG.info("> setAttrib(jsonParams)..." + params);
		return true;
	}
	
	private String getUserLang(HttpServletRequest req) {
		String lang = (String) utils.userSelf(req).get("userLang");
		return utils.isEmpty(lang) ? utils.getLocale(req).toUpperCase() : lang;
	}
	
	public boolean authAccess(HttpServletRequest req, HttpServletResponse rsp, Map<String, String> token) throws Exception {
		// 验证 token，无效或过期则返回无效 token
		Map<String, String> user = getSessionUser(token);
		// A missing user record means the session is gone, so the token is cleared as well and
		// status "3" is written.
		if (user == null) {
			redis.clearToken(token);
			return invlidToken(rsp);
		}
		String certId = token.get("certId");
		Map<String, Object> params = decryptParams(req, user, certId);
		String app = ConfUtil.APP_CODE, uri = utils.getRequestURI(req);
		LOG.debug("> request from " + app + uri + "=" + params);
		// 如果前端参数存在 appCode 字段，检查是否有权限调用这个 app 的接口
		if (utils.isEmpty(params.get(APPCODE))) {
			params.put(APPCODE, app);
			// 调用本 app 的接口需要 role 权限校验
			if (app.length() > 0 && !trustedRole(params, user, uri))
				return denyAccess(rsp);
		} else if (!havePermit(app, uri)) {
			return denyAccess(rsp);
		}
		// 检查 MUST 需要的字段
		if (!checkParams(params, uri.substring(1))) return invalidParams(rsp);
		// 检查当前用户的 baseId 是否与传入参数一致
		if (app.length() > 0 && params.containsKey(ConfUtil.BASE_DBID)) {
			Map<String, String> userBase = utils.json2Map(user.get("userBase"));
			String dbid = userBase.get(app);
			// If the user has no base, or base "0", for this app, any database id is accepted.
			// Otherwise the requested id must equal the user's base.
			if (utils.isEmpty(dbid) || "0".equals(dbid)) {
				;
			} else if (!dbid.equals(params.get(ConfUtil.BASE_DBID))) {
				return invalidParams(rsp);
			}
		}
		return setAttrib(req, params); // set params to http Attribute
	}
	
	private Map<String, String> getSessionUser(Map<String, String> token) {
		String rdnKey = token.get("token");
		String userId = Digest.decrypt(token.get("userId"), rdnKey);
		return redis.getUserInfo(userId);
	}
	
	private Map<String, Object> decryptParams(HttpServletRequest req, Map<String, String> user, String certId) {
		req.setAttribute("user", user); // put the user to the request for later use
		req.setAttribute("userId", user.get("userId")); // put the userId to the request for later use
		req.setAttribute("certId", certId);
		// 参数解密, return a Json map
		String jsonStr = req.getParameter("jsonstr");
		// Unless encryption is omitted, jsonstr is SM4 ciphertext keyed by the token's certId.
		if (!ConfUtil.IS_ENC_OMIT && !utils.isEmpty(jsonStr))
			jsonStr = Digest.sm4Decrypt(jsonStr, certId);
		return utils.json2Map(jsonStr);
	}
	
	private boolean checkParams(Map<?, ?> params, String uri) {
		// Globally required fields come first, then per-URI ones. If the combined string is empty,
		// no fields are required.
		String keys = ConfUtil.VALID_MUST + ConfUtil.getValid(uri); // json 约束必须有的字段，另外配置判断需要的字段
		String[] keyArr = keys.split(ConfUtil.COMMA); // 两种方式，或者逗号或者分号
		return keys.length() == 0 || utils.availParams(params, keyArr);
	}
	
	private boolean havePermit(String app, String uri) {
		if (app.length() == 0) return true;
		String rk = "a." + app;
		Map<String, String> permit = redis.hmget(rk);
		// The action list is cached under "a."+app for 7200 s. Hits do not extend that lifetime,
		// and an empty list is never cached, so each request queries again.
		if (permit == null) {
			permit = getActionList(app);
			LOG.debug("> havePermit..." + permit);
			if (permit.isEmpty()) return false;
			redis.hmset(rk, permit, 7200);
		}
		return permit.containsKey(uri);
	}
	
	private Map<String, String> getActionList(String app) {
		Map<String, Object> where = new HashMap<>();
		where.put("actApp", app);
		where.put("actMark", "0");
		where.put("actState", "1");
		List<Map<String, String>> list = aolai.findList("ACTION", where);
		return utils.list2Map(list, "actUri", "actState");
	}
	
	private boolean trustedRole(Map<String, Object> params, Map<String, String> user, String uri) {
		Map<String, Object> map = aolai.getRoleParams(params, user);
		// The role key joins appCode, compId and dutyId with dots. getActionRole also extends the
		// key's lifetime.
		String key = map.get(APPCODE) + "." + map.get(COMPID) + "." + map.get(DUTYID);
		return redis.getActionRole(key, uri) != null;
	}
	
	public boolean invlidToken(HttpServletResponse rsp) throws Exception { 
		return invalidResult(rsp, "3");
	}
	
	private boolean invalidParams(HttpServletResponse rsp) throws Exception { return invalidResult(rsp, "2"); }

	private boolean denyAccess(HttpServletResponse rsp) throws Exception { return invalidResult(rsp, "5"); }
	
	/**
	 * Status "3" means invalid token, "2" invalid parameters and "5" access denied. The writer is
	 * closed, so nothing more can be written to the response.
	 */
	private boolean invalidResult(HttpServletResponse rsp, String status) throws Exception {
		rsp.setContentType("application/json;charset=UTF-8");
		rsp.setCharacterEncoding("UTF-8");
		PrintWriter out = rsp.getWriter();
		out.write(utils.obj2Str(utils.result(status)));
		out.flush();
		out.close();
		return false;
	}
	
	/*-------------------------------------------------*/ 
	public Object getCertKey(HttpServletRequest req) {
		String ticket = req.getParameter(TICKET);
		if (utils.isEmpty(ticket) || !ConfUtil.IS_API_OPEN)
			return utils.result("2");
		Map<String, Object> where = new HashMap<>();
		where.put("certState", "1");
		where.put("certId", ticket);// 绑定的ticket
		Map<String, String> result = aolai.findOne("CERT", where, ConfUtil.CERTINFO);
		// A result without a status entry is treated as no active certificate for this ticket.
		if (!result.containsKey("status")) return utils.result("2");
		// The msec value is used by RedisService.set as seconds. Missing or non-integer input
		// gives 36000.
		int ms = getMsec(req.getParameter("msec"));
		String certKey = Digest.randStr(result.get("certKey"));
		// a.ticket lets thirdLogin find the certKey, and k.certKey maps back to the ticket.
		redis.set("a." + ticket, certKey, ms);  //存储ticket、certKey
		redis.set("k." + certKey, ticket, ms);
		result.put("certKey", certKey);
		return utils.success(result);
	}
	
	private int getMsec(String msec) {
		return utils.isInteger(msec) ? Integer.parseInt(msec) : 36000;
	}
	
}

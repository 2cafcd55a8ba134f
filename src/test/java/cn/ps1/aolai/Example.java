/*
 * Runs one signed-in request end to end against live Redis. It caches a user and issues a token
 * whose certId is a random SM4 key. It grants the user's role a single action and sends an
 * SM4-encrypted jsonstr through authAccess. It then clears the token and shows the same request
 * refused.
 */
package cn.ps1.aolai;

import cn.ps1.aolai.service.RedisService;
import cn.ps1.aolai.service.ThirdService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.DigitTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * 示例：一个已登录用户的请求，从登录到退出
 */
public class Example {

	public static void main(String[] args) throws Exception {
		try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AolaiConfig.class)) {
			RedisService redis = ctx.getBean(RedisService.class);
			ThirdService third = ctx.getBean(ThirdService.class);

			// 缓存用户，登录（certId 为 SM4 密钥），给用户的角色授权 /user/add
			Map<String, String> user = new HashMap<>();
			user.put("userId", "demo");
			user.put("compId", "c1");
			user.put("dutyId", "d1");
			redis.setUserInfo(user);
			// Sixteen random characters become 32 hex digits, the key form that sm4Encrypt takes.
			String sm4Key = DigitTools.toHexStr(Digest.randKey(16).getBytes());
			Map<String, String> token = redis.newToken("demo", sm4Key);
			// The role name is app code, compId and dutyId joined by dots, here matching the
			// cached user's c1 and d1.
			String role = ConfUtil.APP_CODE + ".c1.d1";
			redis.setActionRole(role, Collections.singletonMap("/user/add", "1"));

			// 容器交来的请求，jsonstr 用 SM4 加密
			MockHttpServletRequest req = new MockHttpServletRequest("POST", "/user/add");
			req.addParameter("jsonstr", Digest.sm4Encrypt("{\"userName\":\"张三\"}", sm4Key));
			System.out.println("authAccess: " + third.authAccess(req, new MockHttpServletResponse(), token));
			System.out.println("json: " + req.getAttribute("json"));

			// 退出后同一请求被拒绝
			redis.clearToken(token);
			MockHttpServletResponse rsp = new MockHttpServletResponse();
			System.out.println("after clearToken: " + third.authAccess(req, rsp, token) + " " + rsp.getContentAsString());
			// Grants are stored under "r." plus the role name, and clearToken does not remove
			// them, so this line deletes them.
			redis.del("r." + role);
		}
	}

}

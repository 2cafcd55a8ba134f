/*
 * Reads rows from tables in the main schema, keeping those whose columns equal the given values,
 * and returns each value as a string. findList and findOne both go through query, which turns the
 * where map into a parameterised SELECT run on a new JdbcTemplate. getRoleParams builds the
 * parameter map used for role lookups from the request and the current user.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class AolaiService {

	private static Logger LOG = LoggerFactory.getLogger(AolaiService.class);
	@Autowired private DataSource dataSource;

	/** 主库表中各字段等于 where 值的记录，值为字符串 */
	public List<Map<String, String>> findList(String table, Map<String, Object> where) {
		return query("*", table, where);
	}

	/** 查询一条记录，找到时加 status=1；key 为 params 中列出返回字段的键名 */
	public Map<String, String> findOne(String table, Map<String, Object> where, String key) {
		String cols = "*", keys = ConfUtil.getParam(key);
		// The params entry lists column names split on ConfUtil.COMMA. Each name is double-quoted
		// and the names are rejoined with commas, so a "certId,certKey" entry selects
		// "certId","certKey". An empty entry keeps *.
		if (keys.length() > 0) cols = "\"" + String.join("\",\"", keys.split(ConfUtil.COMMA)) + "\"";
		List<Map<String, String>> list = query(cols, table, where);
		// When no row is found the result is an empty map with no status key, which callers can
		// tell apart from a hit. Only the first row is used when there are several.
		if (list.isEmpty()) return new HashMap<>();
		Map<String, String> row = list.get(0);
		row.put("status", "1");
		return row;
	}

	private List<Map<String, String>> query(String cols, String table, Map<String, Object> where) {
		StringBuilder sql = new StringBuilder("SELECT " + cols + " FROM ");
		sql.append(ConfUtil.BASE_MAIN).append(ConfUtil.BASE_DOT).append(table).append(" WHERE 1=1");
		List<Object> args = new ArrayList<>();
		for (Map.Entry<String, Object> e : where.entrySet()) {
			// Column names are pasted into the SQL text, while values travel as ? parameters in
			// the same order. An empty where map leaves only 1=1 and returns every row.
			sql.append(" AND \"").append(e.getKey()).append("\"=?");
			args.add(e.getValue());
		}
		LOG.debug("> query..." + sql);
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, Object> row : new JdbcTemplate(dataSource).queryForList(sql.toString(), args.toArray())) {
			Map<String, String> map = new HashMap<>();
			// A null column stays null instead of becoming the text "null".
			row.forEach((k, v) -> map.put(k, v == null ? null : v.toString()));
			list.add(map);
		}
		return list;
	}

	/** 角色参数：请求的 appCode，当前用户的 compId、dutyId */
	public Map<String, Object> getRoleParams(Map<String, Object> params, Map<String, String> user) {
		Map<String, Object> map = new HashMap<>();
		map.put("appCode", params.get("appCode"));
		map.put("compId", user.get("compId"));
		map.put("dutyId", user.get("dutyId"));
		return map;
	}

}

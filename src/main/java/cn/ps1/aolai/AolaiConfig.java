/*
 * Builds the Redis pool (one shard) and the JDBC data source that the scanned services share,
 * reading both from settings through ConfUtil.getConf.
 */
package cn.ps1.aolai;

import cn.ps1.aolai.utils.ConfUtil;

import java.util.Collections;

import javax.sql.DataSource;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedisPool;

/**
 * Spring 上下文：扫描 cn.ps1.aolai，连接 Redis 和数据库（config.properties）
 */
@Configuration
@ComponentScan("cn.ps1.aolai")
public class AolaiConfig {

	/**
	 * Spring calls close on the pool when the context shuts down, so every pooled Redis connection
	 * is released.
	 */
	@Bean(destroyMethod = "close")
	public ShardedJedisPool jedisPool() {
		// Host and port fall back to localhost and 6379 only when the key is absent. A port that
		// is not a number makes parseInt throw, and the context then fails to start.
		int port = Integer.parseInt(ConfUtil.getConf("redis.port", "6379"));
		JedisShardInfo shard = new JedisShardInfo(ConfUtil.getConf("redis.host", "localhost"), port);
		return new ShardedJedisPool(new GenericObjectPoolConfig<>(), Collections.singletonList(shard));
	}

	@Bean
	public DataSource dataSource() {
		return new DriverManagerDataSource(ConfUtil.getConf("jdbc.url"),
				ConfUtil.getConf("jdbc.username"), ConfUtil.getConf("jdbc.password"));
	}

}

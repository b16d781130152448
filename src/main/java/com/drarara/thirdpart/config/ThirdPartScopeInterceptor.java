package com.drarara.thirdpart.config;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.springblade.core.mp.intercept.QueryInterceptor;

/**
 * 数据隔离拦截器
 * Joins the query chain of blade-core-mybatis. Tenant isolation is applied by the tenant handler;
 * this service defines no further data-scope rule, so queries pass through unchanged.
 */
public class ThirdPartScopeInterceptor implements QueryInterceptor {

	@Override
	public void intercept(Executor executor, MappedStatement ms, Object parameter, RowBounds rowBounds, ResultHandler resultHandler, BoundSql boundSql) {
	}
}

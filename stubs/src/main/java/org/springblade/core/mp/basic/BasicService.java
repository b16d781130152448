/*
 * Stand-in for BladeX's mp.basic.BasicService (not in the open-source blade-core-mybatis 3.7.1):
 * the service contract of the open-source BaseService, which gives every call this service makes.
 */
package org.springblade.core.mp.basic;

import org.springblade.core.mp.base.BaseService;

public interface BasicService<T> extends BaseService<T> {
}

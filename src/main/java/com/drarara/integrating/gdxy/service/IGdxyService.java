/*
 * Contract for one sync run; the Boolean reports whether it succeeded.
 */
package com.drarara.integrating.gdxy.service;

/**
 * 同步宿舍数据
 */
public interface IGdxyService{


	Boolean combined();
}

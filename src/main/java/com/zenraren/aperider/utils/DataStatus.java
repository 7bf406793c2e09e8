/*
 * Three-state status carried by DataResponse to mark a request's progress.
 */
package com.zenraren.aperider.utils;

/**
 * 请求状态：加载中、成功、失败
 */
public enum DataStatus {
    LOADING,
    SUCCESS,
    ERROR
}

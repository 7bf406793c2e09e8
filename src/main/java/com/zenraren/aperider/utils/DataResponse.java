/*
 * Immutable result wrapper whose three factories each fix the status and leave the unused fields
 * null: loading carries nothing, success carries only data, and error carries only the throwable.
 */
package com.zenraren.aperider.utils;

/**
 * LiveData 中传递的请求结果：状态、数据、错误
 */
public class DataResponse<T> {
    public final DataStatus status;
    public final T data;
    public final Throwable error;

    /**
     * Private, so instances come only from the factories and status and payload stay consistent.
     */
    private DataResponse(DataStatus status, T data, Throwable error) {
        this.status = status;
        this.data = data;
        this.error = error;
    }

    public static <T> DataResponse<T> loading() {
        return new DataResponse<>(DataStatus.LOADING, null, null);
    }

    public static <T> DataResponse<T> success(T data) {
        return new DataResponse<>(DataStatus.SUCCESS, data, null);
    }

    public static <T> DataResponse<T> error(Throwable error) {
        return new DataResponse<>(DataStatus.ERROR, null, error);
    }
}

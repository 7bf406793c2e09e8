package com.zenraren.aperider.features.googlemap;

import java.io.Serializable;

/**
 * 服务器返回数据的 bean 基类
 */
public class BaseBean implements Serializable {
}

/*
 * Response data of an unlock request: lock MAC, timestamp, connection flag, reward rule, city
 * boundary and result flag. Every flag is a string and must be compared as one, for example
 * "1".equals(getData()).
 */
package com.zenraren.aperider.features.googlemap.bean;

/**
 * 开锁请求（30004 POST）的 data
 */
public class LockBean {
    private String mac;
    private String date;          // 开锁时间戳，与锁的 timestamp 同一单位
    private String tcpConnected;  // "0" 锁没有 GPRS 连接
    private RedpackRule redpackRule;
    private BoundaryArea cityVo;
    private String data;          // "1" 可开锁 "0" 编号错误

    public String getMac() {
        return mac;
    }

    public String getDate() {
        return date;
    }

    public String getTcpConnected() {
        return tcpConnected;
    }

    public RedpackRule getRedpackRule() {
        return redpackRule;
    }

    public BoundaryArea getCityVo() {
        return cityVo;
    }

    public String getData() {
        return data;
    }

    /**
     * Nested reward rule; its area ids come as one string.
     */
    public static class RedpackRule {
        private String area_ids;

        public String getArea_ids() {
            return area_ids;
        }
    }
}

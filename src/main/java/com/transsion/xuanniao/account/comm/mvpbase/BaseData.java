/*
 * Error body parsed by Gson: a numeric code, a message, and an optional extension holding an end
 * time.
 */
package com.transsion.xuanniao.account.comm.mvpbase;

public class BaseData {
    public int code;
    public String message;
    public ErrorExtend errorExtend;

    public static class ErrorExtend {
        public long endTime;

        public long getEndTime() {
            return endTime;
        }
    }
}

/*
 * Answer holding one ticket; getTicket gives null until it is filled.
 */
package com.transsion.xuanniao.account.model.data;

public class AcquireCodeRes {
    private String ticket;

    public String getTicket() {
        return ticket;
    }
}

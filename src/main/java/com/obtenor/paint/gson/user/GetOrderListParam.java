/*
 * Paging request body holding a page number and a page size, each set through its own setter and 0
 * until set.
 */
package com.obtenor.paint.gson.user;

/**
 * getOrderList request.
 */
public class GetOrderListParam {
    private int pageNum;
    private int pageSize;

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}

/*
 * Gson target for the order-list responses returned by UserService.getOrderList and
 * gvGetOrderList. The top level carries a status code and message. result holds paging counters
 * and one page of orders, and each ListBean is one order row. Gson fills the private fields
 * directly by name, so the getters and setters serve only callers. Any field absent from the JSON
 * keeps its Java default.
 */
package com.obtenor.paint.gson.user;

import java.util.List;

/**
 * 订单列表
 */
public class GetOrderListResult {

    /**
     * These default to 0 and null, so a response without result makes getResult return null;
     * callers must check it before reading the page.
     */
    private int code;
    private String msg;
    private ResultBean result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    /**
     * Paging counters are stored exactly as received, with no cross-check against the list. list
     * stays null, not empty, when the response omits it.
     */
    public static class ResultBean {

        private int total;
        private int pageNum;
        private int pageSize;
        private ExtraBean extra;
        private List<ListBean> list;

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public ExtraBean getExtra() {
            return extra;
        }

        public void setExtra(ExtraBean extra) {
            this.extra = extra;
        }

        public List<ListBean> getList() {
            return list;
        }

        public void setList(List<ListBean> list) {
            this.list = list;
        }

        /**
         * Declares no fields, so Gson accepts any JSON object here but keeps none of its contents.
         */
        public static class ExtraBean {
        }

        /**
         * One order as sent by the server. All time and status values stay strings, so any parsing
         * or comparison of them happens in callers.
         */
        public static class ListBean {

            /**
             * Defaults to 0 when the JSON lacks an id, which cannot be told apart from a real id
             * of 0.
             */
            private int id;
            private String orderSn;
            private String username;
            private String orderDesc;
            private String packageName;
            /**
             * Held as a double, so amounts such as 0.1 are stored approximately and printing the
             * raw value may show extra digits.
             */
            private double payableAmount;
            /**
             * payStatus, invoiceStatus and orderType are free strings; no set of allowed values is
             * fixed here.
             */
            private String payStatus;
            private String completeTime;
            private String invoiceStatus;
            private String payTime;
            private String orderType;
            private String createAt;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getOrderSn() {
                return orderSn;
            }

            public void setOrderSn(String orderSn) {
                this.orderSn = orderSn;
            }

            public String getUsername() {
                return username;
            }

            public void setUsername(String username) {
                this.username = username;
            }

            public String getOrderDesc() {
                return orderDesc;
            }

            public void setOrderDesc(String orderDesc) {
                this.orderDesc = orderDesc;
            }

            public String getPackageName() {
                return packageName;
            }

            public void setPackageName(String packageName) {
                this.packageName = packageName;
            }

            public double getPayableAmount() {
                return payableAmount;
            }

            public void setPayableAmount(double payableAmount) {
                this.payableAmount = payableAmount;
            }

            public String getPayStatus() {
                return payStatus;
            }

            public void setPayStatus(String payStatus) {
                this.payStatus = payStatus;
            }

            public String getCompleteTime() {
                return completeTime;
            }

            public void setCompleteTime(String completeTime) {
                this.completeTime = completeTime;
            }

            public String getInvoiceStatus() {
                return invoiceStatus;
            }

            public void setInvoiceStatus(String invoiceStatus) {
                this.invoiceStatus = invoiceStatus;
            }

            public String getPayTime() {
                return payTime;
            }

            public void setPayTime(String payTime) {
                this.payTime = payTime;
            }

            public String getOrderType() {
                return orderType;
            }

            public void setOrderType(String orderType) {
                this.orderType = orderType;
            }

            public String getCreateAt() {
                return createAt;
            }

            public void setCreateAt(String createAt) {
                this.createAt = createAt;
            }
        }
    }
}

/*
 * Holds a WeChat-pay order reply nested as result, then data, then orderData, with one bean class
 * for each level. The three shortcut getters at the bottom go through data(), which returns an
 * empty DataBean when result or its data is null. Callers therefore read null fields instead of
 * hitting a NullPointerException when the reply carries no data. The nested getters and setters
 * let code reach or fill any level directly.
 */
package com.obtenor.paint.gson.user;

/**
 * WeChat pay order: codeUrl for the QR code, partnerId and prepayId for the app.
 */
public class WXPlaceOrderResult extends BaseResult {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    public static class ResultBean {
        private DataBean data;

        public DataBean getData() {
            return data;
        }

        public void setData(DataBean data) {
            this.data = data;
        }

        public static class DataBean {
            private String codeUrl;
            private String price;
            private String partnerId;
            private String prepayId;
            private OrderDataBean orderData;

            public String getCodeUrl() {
                return codeUrl;
            }

            public void setCodeUrl(String codeUrl) {
                this.codeUrl = codeUrl;
            }

            public String getPrice() {
                return price;
            }

            public void setPrice(String price) {
                this.price = price;
            }

            public String getPartnerId() {
                return partnerId;
            }

            public void setPartnerId(String partnerId) {
                this.partnerId = partnerId;
            }

            public String getPrepayId() {
                return prepayId;
            }

            public void setPrepayId(String prepayId) {
                this.prepayId = prepayId;
            }

            public OrderDataBean getOrderData() {
                return orderData;
            }

            public void setOrderData(OrderDataBean orderData) {
                this.orderData = orderData;
            }

            public static class OrderDataBean {
                private String orderNo;

                public String getOrderNo() {
                    return orderNo;
                }

                public void setOrderNo(String orderNo) {
                    this.orderNo = orderNo;
                }
            }
        }
    }

    /**
     * The substitute DataBean is created fresh on each call and never stored, so it only serves
     * reads. Its fields are all null, and each shortcut getter passes that null on.
     */
    private ResultBean.DataBean data() {
        return result == null || result.data == null ? new ResultBean.DataBean() : result.data;
    }

    public String getPartnerId() {
        // Null when the reply has no result or no data, through the empty DataBean from data().
        return data().partnerId;
    }

    public String getPrepayId() {
        return data().prepayId;
    }

    public String getOrderId() {
        // A missing orderData gives null as well, so a reply without order details never throws
        // here.
        return data().orderData == null ? null : data().orderData.orderNo;
    }
}

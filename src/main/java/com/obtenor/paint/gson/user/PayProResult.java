/*
 * Payment reply whose result nests a second success flag, plus a data block with the price and
 * three Strings. Both nesting levels can be null.
 */
package com.obtenor.paint.gson.user;

public class PayProResult extends BaseResult {
    /**
     * Null until set, and the data inside it can be null too, so check result and then data before
     * reading price.
     */
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    /**
     * isSuccess here reads the body's own success flag, not the inherited code check. A reply can
     * carry CODE_SUCCESS with success false, so a caller that needs both must test both.
     */
    public static class ResultBean {
        private boolean success;
        private DataBean data;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public DataBean getData() {
            return data;
        }

        public void setData(DataBean data) {
            this.data = data;
        }

        /**
         * price in fen (hundredths of a yuan).
         */
        public static class DataBean {
            /**
             * Whole fen held as an int: 1990 here is 19.90 yuan.
             */
            private int price;
            private String codeUrl;
            private String partnerId;
            private String prepayId;

            public int getPrice() {
                return price;
            }

            public void setPrice(int price) {
                this.price = price;
            }

            public String getCodeUrl() {
                return codeUrl;
            }

            public void setCodeUrl(String codeUrl) {
                this.codeUrl = codeUrl;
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
        }
    }
}

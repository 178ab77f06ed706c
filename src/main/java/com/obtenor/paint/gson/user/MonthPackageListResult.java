/*
 * Reply carrying a list of package entries, each with an int id and name, describe and price
 * Strings. TimePackageListResult reuses this shape unchanged.
 */
package com.obtenor.paint.gson.user;

import java.util.List;

public class MonthPackageListResult extends BaseResult {
    /**
     * No initializer, so getResult returns null rather than an empty list when no list was set;
     * check it before iterating.
     */
    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public void setResult(List<ResultBean> result) {
        this.result = result;
    }

    public static class ResultBean {
        private int id;
        private String name;
        private String describe;
        /**
         * Kept as a String exactly as sent, so any arithmetic on it needs parsing first.
         */
        private String price;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescribe() {
            return describe;
        }

        public void setDescribe(String describe) {
            this.describe = describe;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }
    }
}

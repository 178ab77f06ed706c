/*
 * Reply holding the user's package status in one nested bean: a free flag, remaining time, the
 * month package's start and end, and a member cap.
 */
package com.obtenor.paint.gson.user;

public class UserPackageInfo extends BaseResult {
    /**
     * Null until set, and nothing in the class creates it, so check it before reading the bean.
     */
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    /**
     * remainTime in minutes; startTime and endTime in epoch ms, endTime -1 when no month package.
     */
    public static class ResultBean {
        private boolean free;
        /**
         * Whole minutes: 90 means one hour and thirty minutes.
         */
        private int remainTime;
        private long startTime;
        /**
         * Test for -1 before treating this as a date, because read as epoch milliseconds it would
         * land one millisecond before 1970.
         */
        private long endTime;
        /**
         * An int cap that is 0 until set.
         */
        private int maximumMember;

        public boolean isFree() {
            return free;
        }

        public void setFree(boolean free) {
            this.free = free;
        }

        public int getRemainTime() {
            return remainTime;
        }

        public void setRemainTime(int remainTime) {
            this.remainTime = remainTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public int getMaximumMember() {
            return maximumMember;
        }

        public void setMaximumMember(int maximumMember) {
            this.maximumMember = maximumMember;
        }
    }
}

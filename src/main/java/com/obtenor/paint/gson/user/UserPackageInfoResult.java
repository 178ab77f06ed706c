/*
 * Reply listing the user's packages, one entry per package with its type, target id, name, end
 * time and remaining time.
 */
package com.obtenor.paint.gson.user;

import java.util.List;

public class UserPackageInfoResult extends BaseResult {
    /**
     * No initializer, so getResult is null rather than an empty list when the reply had no list.
     */
    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public void setResult(List<ResultBean> result) {
        this.result = result;
    }

    public static class ResultBean {
        /**
         * packageType and targetId have the same names and types as the pair that OrderParam and
         * CreateRoomParam set, so an entry's values can be passed straight to their setters.
         */
        private String packageType;
        private int targetId;
        private String packageName;
        /**
         * Unlike UserPackageInfo, this class attaches no unit and no -1 rule to endTime or
         * timeRemain.
         */
        private long endTime;
        private int timeRemain;

        public String getPackageType() {
            return packageType;
        }

        public void setPackageType(String packageType) {
            this.packageType = packageType;
        }

        public int getTargetId() {
            return targetId;
        }

        public void setTargetId(int targetId) {
            this.targetId = targetId;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public int getTimeRemain() {
            return timeRemain;
        }

        public void setTimeRemain(int timeRemain) {
            this.timeRemain = timeRemain;
        }
    }
}

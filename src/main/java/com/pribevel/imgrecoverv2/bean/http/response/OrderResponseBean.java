package com.pribevel.imgrecoverv2.bean.http.response;

/**
 * The server's answer to an order: what recovering imgcount photos costs.
 */
public class OrderResponseBean {
    private Head head;
    private Data data;

    public Head getHead() {
        return head;
    }

    public Data getData() {
        return data;
    }

    /**
     * resultCode "0" is success; any other comes with the reason in resultMsg.
     */
    public static class Head {
        private String resultCode;
        private String resultMsg;

        public String getResultCode() {
            return resultCode;
        }

        public String getResultMsg() {
            return resultMsg;
        }
    }

    public static class Data {
        private String imgcount;
        private String paytitle;
        private String paycontent;
        private String payprice;

        public String getImgcount() {
            return imgcount;
        }

        public String getPaytitle() {
            return paytitle;
        }

        public String getPaycontent() {
            return paycontent;
        }

        public String getPayprice() {
            return payprice;
        }
    }
}

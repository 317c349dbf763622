package com.pribevel.imgrecoverv2.bean.http.response;

/**
 * The server's answer to a pay request: the order to hand to the pay platform.
 */
public class PayResponseBean {
    private OrderResponseBean.Head head;
    private Data data;

    public OrderResponseBean.Head getHead() {
        return head;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String payorderno;
        private String payplatformno;
        private String payorder;

        public String getPayorderno() {
            return payorderno;
        }

        public String getPayplatformno() {
            return payplatformno;
        }

        public String getPayorder() {
            return payorder;
        }
    }
}

/*
 * Pulls resultStatus and result out of a raw result map. A null map leaves both null, and a
 * missing key leaves that field null.
 */
package com.pribevel.imgrecoverv2.dao.bean;

import java.util.Map;

/**
 * Alipay's answer to a payment.
 */
public class PayResult {
    private final String resultStatus;
    private final String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
        result = rawResult == null ? null : rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}

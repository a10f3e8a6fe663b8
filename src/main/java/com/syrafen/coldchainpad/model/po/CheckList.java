package com.syrafen.coldchainpad.model.po;

/**
 * One item that the server checked, read by Gson from its JSON reply.
 */
public class CheckList {
    private String name;
    /**
     * This stays false when the reply leaves the field out.
     */
    private boolean checkResult;

    public String getName() {
        return name;
    }

    public boolean getCheckResult() {
        return checkResult;
    }
}

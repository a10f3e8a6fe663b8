package com.syrafen.coldchainpad.model.po;

import java.util.List;

/**
 * The server's verdict on a module, read by Gson from its JSON reply.
 */
public class DtuResult {
    private boolean result;
    /**
     * This stays null when the reply has no checkList.
     */
    private List<CheckList> checkList;

    public boolean getResult() {
        return result;
    }

    public List<CheckList> getCheckList() {
        return checkList;
    }
}

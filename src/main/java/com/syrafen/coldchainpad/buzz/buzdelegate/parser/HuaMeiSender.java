/*
 * Builds outgoing command bytes one at a time. Each builder stamps the current msgId into a
 * CommonData, serializes it into datas and returns this, so the caller can hand the sender to the
 * stream, whose parse() call returns the last built bytes.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import android.util.Log;

import com.bugull.okstream.iocore.ISendable;
import com.google.gson.Gson;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import java.util.ArrayList;

public class HuaMeiSender implements ISendable {

    private byte[] datas;
    private Gson gson = new Gson();

    /**
     * Starts at 0 and goes up by one after each built command, until resetMsgId sets it back to 0.
     */
    private int msgId = 0;

    public void resetMsgId() {
        msgId = 0;
    }

    public HuaMeiSender sendConnectCmd() {
        Log.d("xxxx","in connected cmd");
        // Every builder follows this pattern: wrap the name, msgId and payload, serialize into
        // datas, then advance msgId.
        CommonData<Object> data = new CommonData<>("ack", msgId, null);
        datas = data.combineToBytes(gson);
        Log.d("xxxx",new String(datas));
        msgId++;
        return this;
    }

    public HuaMeiSender sendGetInfoCmd() {
        Log.d("xxxx","in getinfo cmd");
        CommonData<Object> data = new CommonData<>("info", msgId, null);
        datas = data.combineToBytes(gson);
        msgId++;
        return this;
    }

    public HuaMeiSender sendQueryCmd() {
        Log.d("xxxx","in query cmd");
        ArrayList<String> queryList = new ArrayList<>();
        queryList.add("GPO_Compressor");
        queryList.add("GPO_Fan");
        queryList.add("GPO_Dry");
        queryList.add("GPO_Beep");
        CommonData<ArrayList<String>> data = new CommonData<ArrayList<String>>("query", msgId, queryList);
        datas = data.combineToBytes(gson);
        msgId++;
        return this;
    }

    /**
     * Builds nothing and leaves msgId unchanged, so parse() still returns the previous command's
     * bytes.
     */
    public HuaMeiSender sendSetCmd(int msgId) {
        // TODO 此次未实现该功能
        return this;
    }

    @Override
    public byte[] parse() {
        // Null until a builder has run. The same array is returned on every call until another
        // builder replaces it.
        return datas;
    }

}

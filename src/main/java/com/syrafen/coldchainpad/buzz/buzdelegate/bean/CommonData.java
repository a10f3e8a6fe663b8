/*
 * Represents one serial command frame made of cmd, msgId and params. It is serialised to JSON with
 * Gson and wrapped in a text envelope of a start marker, a hex length, the JSON body, a hex
 * checksum and an end marker. combineToBytes builds that envelope for sending, and getInstance
 * parses received bytes back into a frame with string params. getKeyValue pulls the pressed key
 * number out of a report frame.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.bean;

import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 串口交互命令数据类定义
 *
 */
public class CommonData<T> extends SerialData {
    private String cmd;
    private int msgId;
    private T params;

    public CommonData() {
    }

    /**
     * Wraps raw bytes through the SerialData constructor, leaving cmd and params unset.
     */
    public CommonData(byte[] data) {
        super(data);
    }

    public CommonData(String cmd, int msgId, T params) {
        this.cmd = cmd;
        this.msgId = msgId;
        this.params = params;
    }

    /**
     * 转换成规定格式的输出
     *      stx;长度；内容字符串；校验字;etx
     *      <STX;1234;{"XXX":"xxx"};F1B2;ETX>
     *
     * 长度=数据的地址以及校验码所占长度+内容字符串内容长度
     * 数据的地址以及校验码所占长度=“<STX;”的长度+4+“;”的长度+“;”的长度+4+“;ETX>”的长度
     *
     * 校验字=从<STX;后一位开始，一直到内容后的‘;’为止（含）的所有字节进行累加
     * 累加后取低16位，以4位大写十六进制表示
     */
    public byte[] combineToBytes(Gson gson) {
        //1 组装json字符串
        String dataString = gson.toJson(this);

        //2 缓存长度,缓存长度=数据的地址以及校验码所占长度+内容字符串内容长度
        // 数据的地址以及校验码所占长度   = 5+4+1+1+4+5
        int bufsize = 5 + 4 + 1 + 1 + 4 + 5 + dataString.length();

        // The buffer is sized for the whole frame up front, 20 envelope bytes plus the JSON
        // length; e.g. a 30-character body gives 50.
        ByteBuffer bb = ByteBuffer.allocate(bufsize);

        bb.put("<STX;".getBytes());//五个字节

        //3 长度,4个字节,每个字节一位十六进制
        byte lengthDigit0 = (Integer.toHexString(bufsize/16/16/16).toUpperCase()).getBytes()[0];
        byte lengthDigit1 = (Integer.toHexString(bufsize/16/16%16).toUpperCase()).getBytes()[0];
        byte lengthDigit2 = (Integer.toHexString(bufsize/16%16).toUpperCase()).getBytes()[0];
        byte lengthDigit3 = (Integer.toHexString(bufsize%16).toUpperCase()).getBytes()[0];

        // The four length digits are bufsize in base 16, most significant first; e.g. 50 is
        // written as the characters 0, 0, 3, 2.
        bb.put(lengthDigit0);
        bb.put(lengthDigit1);
        bb.put(lengthDigit2);
        bb.put(lengthDigit3);
        bb.put((";").getBytes());

        // 4 json内容
        bb.put(dataString.getBytes());
        bb.put((";").getBytes());
        // 切换为读模式, 开始计算校验位
        ((Buffer) bb).flip();

        // 5 从下标5开始累加,即从<STX;后面一位开始
        int checkSum = 0;
        // After flip, remaining() equals the number of bytes written so far, so the sum runs from
        // index 5 through the ';' after the JSON, with the length digits included.
        for (int i=5; i < bb.remaining(); i++) {
            // 按无符号字节取值
            int trueValue = bb.get(i) & 0xff;

            checkSum += trueValue;
        }
        // 取16进制 4位
        String checkSumHex = Integer.toHexString(checkSum & 0xffff);
        // Left-pads the masked sum to four digits; e.g. a sum of 70000 keeps 4464, which is hex
        // 1170, and a sum of 26 becomes 001A.
        for (int i=checkSumHex.length(); i < 4; checkSumHex = "0" + checkSumHex, i++);
        checkSumHex = checkSumHex.toUpperCase(); // 全大写 FA5

        //回到写模式,继续追加
        bb.compact();
        // compact after a flip with nothing read puts the position back at the end of the written
        // bytes and the limit at capacity, so the checksum and end marker follow the ';'.
        bb.put(checkSumHex.getBytes());
        bb.put((";").getBytes());
        bb.put(("ETX>").getBytes());
        Logger.d(new String(bb.array()));
        return bb.array();

    }

    /**
     * Gson exceptions on malformed input reach the caller through throws Exception.
     */
    public static CommonData<HashMap<String,String>> getInstance(Gson gson, byte[] data) throws Exception {
        // 反序列化时候，一个类中带有一个泛型，这种泛型解析不出，得先转化一下
        TypeToken<CommonData<HashMap<String,String>>> token =
            new TypeToken<CommonData<HashMap<String,String>>>() {};

        CommonData<HashMap<String,String>> commonData = gson.fromJson(new String(data), token.getType());
        commonData.setRawData(data);
        return commonData;
    }

    /**
     * Returns the first params value as an integer only for report frames. A non-numeric value, an
     * empty map or null params are caught and give null, as does any other cmd.
     */
    public Integer getKeyValue() {
        if("report".equals(cmd)) {
            try {
                HashMap<String, String> map = (HashMap<String, String>) params;
                Set<Map.Entry<String, String>> entrys = map.entrySet();
                String result = entrys.iterator().next().getValue();
                return Integer.parseInt(result);
            } catch(Exception e) {
                e.printStackTrace();
            }

        }
        return null;
    }


    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public T getParams() {
        return params;
    }

    public void setParams(T params) {
        this.params = params;
    }
}

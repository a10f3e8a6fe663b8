/*
 * Runs one test session per serial port, at locations 0 to 3, for a device that speaks the framed
 * protocol built by CommonData. Each incoming frame goes to parse, which branches on its command.
 * A syn frame resets the port's state and answers with a connect command, and a nak frame either
 * requests module info at once or starts a once-per-second key check. Info and query frames merge
 * the reported fields into the port's data map, and query then uploads that map through the
 * network callback. Per-port state lives in parallel arrays indexed by serial location, and init
 * must run before any frame because it sizes the key array.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.HuaMeiConst;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.HuaMeiParser;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.HuaMeiSender;
import com.syrafen.coldchainpad.model.po.CheckList;
import com.syrafen.coldchainpad.model.po.DtuResult;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * The per-port arrays hold four entries each, matching HuaMeiConst.SERIAL_COUNT, so serialLocation
 * must be 0 to 3. Each Handler posts to the main looper, so key checks run on the main thread.
 */
public class SerialDexDelegateImpl extends AbsSerialDexDelegate {

    // 当前串口deliver的参数
    private HashMap<String, String>[] datasMap = new HashMap[] {new HashMap<String, String>(),
        new HashMap<String, String>(), new HashMap<String, String>(), new HashMap<String, String>()};

    // 每个串口的按键检测Handler
    private final Handler[] handlers = new Handler[] {new Handler(Looper.getMainLooper()),
        new Handler(Looper.getMainLooper()), new Handler(Looper.getMainLooper()), new Handler(Looper.getMainLooper())};

    // 每个串口的按键检测任务
    private final MTask[] keyTasks = new MTask[] {new MTask(0), new MTask(1), new MTask(2), new MTask(3)};

    // 四个通道按键检测的次数(数组)
    private final int[] currentIndexes = new int[] {0, 0, 0, 0};

    // 每个通道检测的总次数
    private final int ALLCOUNT = 30;

    // 每个通道待按键的个数
    private int keyCount = 0;

    // 具体串口读取出来键值的集合
    private boolean[][] keys;

    public IParser provideParser() {
        return new HuaMeiParser();
    }

    /**
     * parse casts its sender argument to HuaMeiSender, so the sender in use must be of the type
     * built here.
     */
    public ISendable provideSender() {
        return new HuaMeiSender();
    }

    @Override
    public void init(HashMap<String, String> params) {

        Logger.d("huamei init");
        // 把自己的params赋值给了父类
        super.init(params);
        // KEY_COUNT from the configuration sets how many keys must be pressed; when it is absent
        // the count is 4, and a non-numeric value makes parseInt throw NumberFormatException.
        String keycount = params.get("KEY_COUNT");
        // 待按键个数，配置文件读取
        keyCount = keycount == null ? 4 : Integer.parseInt(keycount);

        // Allocated here rather than at declaration because its width depends on keyCount, and
        // parse and MTask both index it.
        keys = new boolean[HuaMeiConst.SERIAL_COUNT][keyCount];
    }

    /**
     * Clears every key flag for one port, so a new session starts with no key pressed.
     */
    private void resetKeys(int serialLocation) {
        for (int i = 0; i < keyCount; i++) {
            keys[serialLocation][i] = false;
        }
    }

    /**
     * Returns true only if every key flag for the port is set, stopping at the first false; with
     * keyCount 0 the loop never runs and the result stays true.
     */
    private boolean getKeysState(int serialLocation) {
        boolean result = true;
        for (boolean pressed : keys[serialLocation]) {
            result = pressed;
            if (!result) {
                break;
            }
        }
        return result;
    }

    /**
     * Dispatches one frame by its cmd, and frames that are not CommonData are only logged. Each
     * branch is a separate if, so only the branch matching cmd runs.
     */
    protected void parse(SerialData data, int serialLocation, SerialConnectionManager manager, ISendable sender) {
        Logger.d(data);
        HuaMeiSender huameiSender = (HuaMeiSender)sender;
        if (data instanceof CommonData) {
            CommonData<HashMap<String, String>> commonData = (CommonData<HashMap<String, String>>)data;
            if (commonData.getCmd().equals("syn")) {
                // 链接报文
                currentIndexes[serialLocation] = 0;
                resetKeys(serialLocation);
                // 1、重置按键数组。
                // 2、先取消正在跑的按键检测任务，清空当前串口已取到的数据
                handlers[serialLocation].removeCallbacksAndMessages(null);
                // Clearing and then copying params means each session starts from the configured
                // entries alone, with fields from earlier devices dropped; later frames add to
                // this map, and query uploads it.
                datasMap[serialLocation].clear();
                datasMap[serialLocation].putAll(params);
                // 重置消息序号
                huameiSender.resetMsgId();
                if (statusCallback != null) {
                    statusCallback.start(serialLocation);
                }
                // The connect command goes out last, after the key flags, the pending key checks
                // and the data map have all been reset.
                manager.send(huameiSender.sendConnectCmd());
            }

            if (commonData.getCmd().equals("nak")) {
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<Pair<Object, Integer>, String>(
                        new Pair<Object, Integer>("串口通信正常", 1), ""), serialLocation);
                }
                // 1、keyCount = 0 不需要按键，直接获取信息
                // 2、keyCount > 0，启动定时任务，每1秒检查一次按键是否全部按下

                if (keyCount == 0) {
                    // Sends through the port's stored manager and sender from the inherited arrays
                    // rather than the arguments, which is the same pair MTask uses.
                    managers[serialLocation].send(((HuaMeiSender)senders[serialLocation]).sendGetInfoCmd());
                } else {
                    uiValueCallback.delieveUiValue(new Pair<Pair<Object, Integer>, String>(
                        new Pair<Object, Integer>("正在获取按键信息,请依次按下按键", 2), ""), serialLocation);
                    // The first check runs one second later; MTask then reposts itself until all
                    // keys are pressed or ALLCOUNT checks have run, about 30 seconds.
                    handlers[serialLocation].postDelayed(keyTasks[serialLocation], 1000);
                }
            }
            // 获取模块信息
            if (commonData.getCmd().equals("info")) {
                // The reported fields are shown and merged first, so the copies below can read
                // Gsm_Imei and Mcu_Ver from this same frame.
                parseDataAndDelieveUiValue(commonData.getParams(), serialLocation);

                // Copies the IMEI under MAC and the MCU version under VERSION, so the uploaded map
                // also carries them under those keys.
                if (datasMap[serialLocation].get("Gsm_Imei") != null) {
                    datasMap[serialLocation].put("MAC", datasMap[serialLocation].get("Gsm_Imei"));
                }

                if (datasMap[serialLocation].get("Mcu_Ver") != null) {
                    datasMap[serialLocation].put("VERSION", datasMap[serialLocation].get("Mcu_Ver"));
                }
                // Asking for the query data moves the session on to the upload step.
                manager.send(huameiSender.sendQueryCmd());
            }
            // 按键报文
            if (commonData.getCmd().equals("report")) {
                // Key values are 1-based: a report with value 1 marks keys[loc][0], and values
                // above keyCount are ignored. MTask reads these flags on its next check.
                if (commonData.getKeyValue() != null) {
                    if (commonData.getKeyValue() - 1 < keys[serialLocation].length) {
                        keys[serialLocation][commonData.getKeyValue() - 1] = true;
                    }
                }
            }
            // 开始上送
            if (commonData.getCmd().equals("query")) {
                // Merged before the upload, so datasMap holds the configured entries plus every
                // info and query field.
                parseDataAndDelieveUiValue(commonData.getParams(), serialLocation);
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<Pair<Object, Integer>, String>(
                        new Pair<Object, Integer>("开始上报服务器", 2), ""), serialLocation);
                }
                // Uploads under the request name dtuResultUp2. Each outcome below ends with
                // statusCallback.end, and it passes true only when the reply's result flag is set.
                netCallback.net("dtuResultUp2", datasMap[serialLocation], serialLocation,
                    new ISerialDexNetListener() {

                        @Override
                        public void netSuccess(Object data, Integer serialLocation) {
                            // The reply is cast to DtuResult, so the network side must hand back
                            // that type.
                            DtuResult result = (DtuResult)data;
                            if (result.getResult()) {
                                if (uiValueCallback != null) {
                                    uiValueCallback.delieveUiValue(new Pair<Pair<Object, Integer>, String>(
                                        new Pair<Object, Integer>("上报成功", 1), ""), serialLocation);
                                }

                                if (statusCallback != null) {
                                    statusCallback.end(true, serialLocation);
                                }
                            } else {

                                // Collects the names of the failed checks, each followed by two
                                // spaces, for the failure reason; e.g. check A failing and check B
                                // passing gives "A  ".
                                StringBuilder sb = new StringBuilder();
                                for (CheckList check : result.getCheckList()) {
                                    if (!check.getCheckResult()) {
                                        sb.append(check.getName()).append("  ");
                                    }
                                }

                                if (uiValueCallback != null) {
                                    uiValueCallback.delieveUiValue(new Pair<Pair<Object, Integer>, String>(
                                        new Pair<Object, Integer>("上报失败", 1), ""), serialLocation);
                                    uiValueCallback.delieveUiValue(new Pair<Pair<Object, Integer>, String>(
                                        new Pair<Object, Integer>("失败原因:" + sb.toString(), 1), ""), serialLocation);
                                }

                                if (statusCallback != null) {
                                    statusCallback.end(false, serialLocation);
                                }

                            }
                        }

                        @Override
                        public void netError(Throwable t, Integer serialLocation) {

                            // An UnknownHostException is shown as a network connection fault; any
                            // other error shows its own message.
                            if (t instanceof UnknownHostException) {
                                if (uiValueCallback != null) {
                                    uiValueCallback.delieveUiValue(new Pair<Pair<Object, Integer>, String>(
                                        new Pair<Object, Integer>("上报失败,网络连接故障", 2), ""), serialLocation);
                                }
                            } else {
                                if (uiValueCallback != null) {
                                    uiValueCallback.delieveUiValue(new Pair<Pair<Object, Integer>, String>(
                                        new Pair<Object, Integer>("上报失败 " + t.getMessage(), 2), ""), serialLocation);
                                }
                            }
                            if (statusCallback != null) {
                                statusCallback.end(false, serialLocation);
                            }

                        }
                    });

            }

            if (commonData.getCmd().equals("set")) {
            }
        }
    }

    public void manualResult(Pair<String, String> keyresult, Integer serialLocation) {
    }

    /**
     * 将解析出来的key:value传到deliver中进行显示，有配置名称的用配置名称显示，并存入当前串口的数据
     */
    private void parseDataAndDelieveUiValue(HashMap<String, String> mapData, int serialLocation) {
        // Each field is shown as its configured display name and value when params holds a name
        // for its key, and otherwise as the raw key and value; e.g. key Mcu_Ver with value 1.2 and
        // no configured name shows Mcu_Ver:1.2.
        for (Map.Entry<String, String> entry : mapData.entrySet()) {
            if (params.get(entry.getKey()) != null) {
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(
                        new Pair<Pair<Object, Integer>, String>(new Pair<Object, Integer>(
                            params.get(entry.getKey()) + ":" + entry.getValue(), 1), ""), serialLocation);
                }
            } else {
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(
                        new Pair<Pair<Object, Integer>, String>(new Pair<Object, Integer>(
                            entry.getKey() + ":" + entry.getValue(), 1), ""), serialLocation);
                }

            }
        }
        // Merged after display, so a device field replaces a configured entry of the same name in
        // the port's map.
        datasMap[serialLocation].putAll(mapData);
    }


    /**
     * Polls one port's key flags. One instance per port is built up front, so
     * removeCallbacksAndMessages on a syn frame can cancel it and postDelayed can repost the same
     * object.
     */
    public class MTask implements Runnable {

        private final int serialLocation;

        public MTask(int serialLocation) {
            this.serialLocation = serialLocation;
        }

        @Override
        public void run() {

            // currentIndexes counts the checks in this round and is reset to 0 whenever a round
            // ends, so the next nak starts a fresh round.
            currentIndexes[serialLocation]++;
            // 所有按键是否都已按下
            boolean checkResult = getKeysState(serialLocation);
            // 达到检测总次数时给出最终结果
            if (currentIndexes[serialLocation] == ALLCOUNT) {

                // On the ALLCOUNT-th check the task never reposts: it either goes on as on success
                // or reports failure, and then polling stops.
                if (checkResult) {

                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<Pair<Object, Integer>, String>(
                            new Pair<Object, Integer>("按键校验通过", 1), ""), serialLocation);
                    }

                    // Requesting module info here leads into the info branch of parse.
                    managers[serialLocation].send(((HuaMeiSender)senders[serialLocation]).sendGetInfoCmd());
                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<Pair<Object, Integer>, String>(
                            new Pair<Object, Integer>("正在获取模块信息", 2), ""), serialLocation);
                    }

                } else {
                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<Pair<Object, Integer>, String>(
                            new Pair<Object, Integer>("按键校验失败", 0), ""), serialLocation);
                    }
                }
                currentIndexes[serialLocation] = 0;
            } else {
                // 开启验证
                if (checkResult) {
                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<Pair<Object, Integer>, String>(
                            new Pair<Object, Integer>("按键校验通过", 1), ""), serialLocation);
                    }

                    managers[serialLocation].send(((HuaMeiSender)senders[serialLocation]).sendGetInfoCmd());
                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<Pair<Object, Integer>, String>(
                            new Pair<Object, Integer>("正在获取模块信息", 2), ""), serialLocation);
                    }
                    currentIndexes[serialLocation] = 0;
                } else {
                    handlers[serialLocation].postDelayed(this, 1000);
                }

            }

        }
    }

}

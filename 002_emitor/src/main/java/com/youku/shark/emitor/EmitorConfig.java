package com.youku.shark.emitor;

import com.youku.shark.commons.utils.Utils;
import com.youku.shark.commons.utils.ZKConfig;

import java.util.Properties;

public class EmitorConfig extends ZKConfig {

    public EmitorConfig(Properties props) {
        super(props);
    }

    /**
     * get work thread  num
     *
     * @return int
     */
    public int getWorkNum() {
        return Utils.getInt(props, "yklog.emitor.worknum", 1);
    }

    /**
     * 待处理的日志文件个数
     *
     * @return int
     */
    public int getMaxLogType() {
        return Utils.getInt(props, "yklog.emitor.logtype.maxsize", 1000);
    }

    /**
     * check port
     *
     * @return int
     */
    public int getServerPort() {
        return Utils.getInt(props, "yklog.emitor.check.port", 10012);
    }

    /**
     * 日志存储根目录
     *
     * @return String
     */
    public String getLogStore() {
        return Utils.getString(props, "yklog.logstore.root", "/vol/logstore");
    }

    /**
     * 偏移量文件路径
     *
     * @return String
     */
    public String getOffsetFile() {
        return Utils.getString(props, "yklog.emitor.offset.file", "/etc/emit.offset");
    }

    /**
     * 配置文件路径
     *
     * @return String
     */
    public String getConfFile() {
        return Utils.getString(props, "yklog.emitor.conf.path", "/etc/emit.conf");
    }

    /**
     * emit check file
     *
     * @return String
     */
    public String getCheckLogFile() {
        return Utils.getString(props, "emitor.check.file.path", "/vol/emit/check.log");
    }

    /**
     * emit alert msg
     *
     * @return String
     */
    public String getAlertSms() {
        return Utils.getString(props, "emitor.check.sms", "00000000000");
    }

    /**
     * emit alert email
     *
     * @return String
     */
    public String getAlertEmail() {
        return Utils.getString(props, "emitor.check.email", "alert@mail.example");
    }

    /**
     * get emit logs to server speed
     *
     * @return int
     */
    public int getEmitSpeed() {
        return Utils.getInt(props, "emitor.send.speed", 2000);
    }

    /**
     * get emit log line format type
     *
     * @return String
     */
    public String getLogFormat() {
        return Utils.getString(props, "emitor.log.format", null);
    }

    /**
     * get metric log file path
     *
     * @return String
     */
    public String getMetricFile() {
        return Utils.getString(props, "emitor.metric.file.path", null);
    }

    /**
     * send num
     *
     * @return int
     */
    public int getSendNum() {
        return Utils.getInt(props, "yklog.emitor.sendnum", 1);
    }

    /**
     * @return int
     * @方法名称:getMaxLogData     
     * @方法描述:获取数据队列最大长度  
     */
    public int getMaxLogData() {
        return Utils.getInt(props, "yklog.emitor.logdata.que.maxsize", 800000);
    }

    public int getReFileDelay() {
        return Utils.getInt(props, "emitor.read.file.delay", 120 * 1000);
    }

}

/*
 * Holds the emitter state for the whole process: settings from EmitorConfig, per-logtype EmitParam
 * entries parsed from an XML config file, one LogEmitor per logtype kept in a map, and bounded
 * queues handed to other code. Callers get the shared object from getEmitorInstance, call
 * startAndLoadOffset before reloadRegular (reloadRegular reads offsetProp), and later call
 * saveOffset to persist positions. reloadRegular starts each new emitor from the time slice and
 * byte offset stored for its logtype, then queues the logtype name. saveMetric appends per-emitor
 * counters to a metric file that is renamed and recreated when the day changes.
 */
package com.youku.shark.emitor;

import com.youku.shark.commons.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class EmitorInstance {

    /**
     * Created lazily by getEmitorInstance under the lock object.
     */
    private static EmitorInstance emitorInstance = null;

    private static final Logger _LOG = Logger.getLogger(EmitorInstance.class);

    /**
     * Keyed by logtype. reloadRegular only adds entries or replaces their EmitParam; nothing here
     * removes them.
     */
    private Map<String, LogEmitor> emitorMap;

    private List<EmitParam> epList;

    /**
     * Capacity comes from getMaxLogType (default 1000), so put blocks once that many logtype names
     * wait.
     */
    private BlockingQueue<String> logTypeQueue;

    /**
     * Capacity comes from getMaxLogData (default 800000); it is only created and returned here.
     */
    private BlockingQueue<String> logDataQueue;

    public static final Object lock = new Object();

    private EmitorConfig emitConf = new EmitorConfig(Utils.loadPropsByCL(EmitorConstance.SYSCONF_PATH, EmitorInstance.class));

    /**
     * Maps logtype to "slice + EMITOR_OFFSET_SEPARATOR + offset"; it stays null until
     * startAndLoadOffset runs.
     */
    private Properties offsetProp;

    private File configFile;

    private File offsetfile;

    private File metricfile;

    /**
     * Millisecond time at which the last reloadRegular began; isConfUpdate compares the config
     * file's modification time against it.
     */
    private long loadTime;

    /**
     * Date part (yyyy-MM-dd) that the current metric file belongs to; it becomes the file's suffix
     * when it is rotated.
     */
    private String createTime;

    /**
     * Static so other classes can read these two settings without the instance; both are set by
     * the constructor.
     */
    public static String logStorePath;

    public static int reFileDelay;

    private EmitorInstance() {
        logTypeQueue = new ArrayBlockingQueue<String>(emitConf.getMaxLogType());
        logDataQueue = new ArrayBlockingQueue<String>(emitConf.getMaxLogData());
        logStorePath = emitConf.getLogStore();//日志存储位置
        reFileDelay = emitConf.getReFileDelay();//读文件失败等待时间
        epList = new ArrayList<EmitParam>();
        emitorMap = new ConcurrentHashMap<String, LogEmitor>();
        configFile = new File(emitConf.getConfFile());
        offsetfile = new File(emitConf.getOffsetFile());
        if(emitConf.getMetricFile()!=null){
            metricfile = new File(emitConf.getMetricFile());
        }
    }

    /**
     * Creates an empty offset file when none exists, so a first start loads an empty property set.
     */
    public void startAndLoadOffset() throws IOException {
        if (!offsetfile.exists()) {
            if (!offsetfile.createNewFile()) {
                throw new IOException("can not create offsetfile");
            }
        }
        offsetProp = Utils.loadProps(offsetfile.getAbsolutePath());
    }

    /**
     * Rewrites the whole offset file from memory; it does nothing if startAndLoadOffset has not
     * run.
     */
    public void saveOffset() throws IOException {
        if (offsetProp != null) {
            OutputStreamWriter offsetWriter = new OutputStreamWriter(new FileOutputStream(offsetfile));
            offsetProp.store(offsetWriter, "emitor offset,total size:" + offsetProp.size());
            offsetWriter.close();
        }

    }

    public void saveMetric() throws IOException {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if (metricfile == null) {
            return;
        }
        // The first ten characters of the "yyyy-MM-dd HH:mm" pattern are the date, which drives
        // daily rotation.
        if (!metricfile.exists()) {
            this.assignFileTime(df.format(new Date()).substring(0, 10));
        } else {
            String fileTime = df.format(new Date()).substring(0, 10);
            // After a restart with an existing file, the file is assumed to belong to today,
            // whatever day it was written.
            if (createTime == null)
                this.createTime = fileTime;
            else if (!fileTime.equals(createTime)) {
                // On a day change the old file gets its date as a suffix, and a fresh file is
                // created for the new date.
                String dest = metricfile.getCanonicalPath() + EmitorConstance.POINT + createTime;
                if (!metricfile.renameTo(new File(dest))) {
                    throw new IOException("can not rename metricfile : " + dest);
                }
                metricfile = new File(emitConf.getMetricFile());
                this.assignFileTime(fileTime);
            }

        }
        // Append mode: each call adds one line per emitor with its local emit and sent counts.
        FileWriter fw = new FileWriter(metricfile, true);
        for (String key : emitorMap.keySet()) {
            LogEmitor emitor = emitorMap.get(key);
            fw.append("datetime:" + df.format(new Date()) + " logType:" + emitor.getLogType());
            fw.append(" local emit:" + emitor.getEmitSize());
            fw.append(" send to server:" + emitor.getSendLogSize());
            fw.append(System.getProperty("line.separator"));
        }
        fw.close();
    }

    public void assignFileTime(String fileTime) throws IOException {
        // createNewFile returns false if the file already exists, which is reported as an
        // IOException.
        if (!metricfile.createNewFile())
            throw new IOException("can not create metricfile");
        this.createTime = fileTime;
    }

    public static EmitorInstance getEmitorInstance() {
        if (emitorInstance == null) {
            synchronized (lock) {
                if (emitorInstance == null) {
                    emitorInstance = new EmitorInstance();
                    _LOG.info("init EmitorInstance!");
                }
            }
        }
        return emitorInstance;
    }

    /**
     * Parses the config file and creates emitors for logtypes seen for the first time.
     */
    @SuppressWarnings("unchecked")
    public void reloadRegular() throws FileNotFoundException, DocumentException, IOException {
        // Taken before reading, so an edit saved during the load still counts as newer on the next
        // isConfUpdate check.
        loadTime = System.currentTimeMillis();
        _LOG.info("start load emit regular:" + new Date());
        InputStream in = new FileInputStream(configFile);
        SAXReader saxReader = new SAXReader();
        // 不解析外部实体
        try {
            // Turns off external entity and DTD loading. If the parser rejects these features, a
            // warning is logged and parsing goes ahead.
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            _LOG.warn("can not disable external entities", e);
        }

        Document document = saxReader.read(in);
        Element root = document.getRootElement();
        List<EmitParam> tmpList = new ArrayList<EmitParam>();
        // Each child of the root is one logtype with "alias" and "type" attributes. Its child
        // element names select setters, blank values are skipped and unknown names are ignored. A
        // non-numeric rollmin or filedelay throws NumberFormatException and ends the whole reload
        // before epList is replaced.
        for (Iterator<Element> it = root.elementIterator(); it.hasNext();) {
            Element e = it.next();
            EmitParam ep = new EmitParam();
            ep.setAlias(e.attributeValue("alias"));
            ep.setLogtype(e.attributeValue("type"));
            for (Iterator<Element> it2 = e.elementIterator(); it2.hasNext();) {
                Element son = it2.next();
                String paramName = son.getName();
                String paramValue = son.getTextTrim();
                if (StringUtils.isNotBlank(paramValue)) {
                    if (paramName.equals("format")) ep.setFormat(paramValue);
                    else if (paramName.equals("rollmin")) ep.setRollingMin(Integer.parseInt(paramValue));
                    else if (paramName.equals("udp")) ep.setUdpAddress(paramValue);
                    else if (paramName.equals("offline")) ep.setOffLine("true".equals(paramValue));
                    else if (paramName.equals("check")) ep.setCheck(!"false".equals(paramValue));
                    else if (paramName.equals("category")) ep.setCategory(paramValue);
                    else if (paramName.equals("mutable")) ep.setMutable("true".equals(paramValue));
                    else if (paramName.equals("logstore")) ep.setLogStore(paramValue);
                    else if (paramName.equals("dateformat")) ep.setDateFormat(paramValue);
                    else if (paramName.equals("metric")) ep.setMetric("true".equals(paramValue));
                    else if (paramName.equals("sysid")) ep.setSysId(paramValue);
                    else if (paramName.equals("sceneid")) ep.setSceneId(paramValue);
                    else if (paramName.equals("filedelay")) ep.setReFileDelay(Integer.parseInt(paramValue));
                }
            }
            tmpList.add(ep);

        }
        // The list is swapped only after every entry has parsed.
        epList = tmpList;
        //加载监听
        LogEmitor logEmitor = null;
        // Known logtypes just receive their new parameters, even when now marked offline; only
        // new, online logtypes get an emitor.
        for (EmitParam emitParam : epList) {
            logEmitor = emitorMap.get(emitParam.getLogtype());
            if (logEmitor != null) {
                logEmitor.setEmitParam(emitParam);
            } else {
                if (!emitParam.isOffLine()) {//下线日志不进入队列
                    String offset = offsetProp.getProperty(emitParam.getLogtype());
                    // The default format is used even when a dateformat is configured, so stored
                    // slices must follow the rolling-minute pattern.
                    SimpleDateFormat realFormat = emitParam.getDefaultRealFormat();
                    String offset2LongStr = null;
                    Calendar now = Calendar.getInstance();
                    // Aligns the start to the slice boundary: with rollmin 5 and minute 17, 17 / 5
                    // * 5 = 15, giving slice HHmm = ..15.
                    if (emitParam.getRollingMin() != 60 && emitParam.getRollingMin() != 1440) { //分钟日志从所在时间片开始
                        now.set(Calendar.MINUTE, now.get(Calendar.MINUTE) / emitParam.getRollingMin() * emitParam.getRollingMin());
                    }
                    // A missing or separator-less offset starts at the current slice, offset 0,
                    // and records that start in offsetProp.
                    if (StringUtils.isBlank(offset) || offset.indexOf(EmitorConstance.EMITOR_OFFSET_SEPARATOR) == -1) { //以前没有发送过日志
                        String logSlice = realFormat.format(now.getTime());
                        logEmitor = new LogEmitor(emitParam, logSlice, 0);
                        offsetProp.put(emitParam.getLogtype(), logSlice + EmitorConstance.EMITOR_OFFSET_SEPARATOR + 0);
                    } else {//以前发送过日志,
                        // Splits at the first separator: the text before it is the slice, and the
                        // text after it is the byte offset.
                        int separateIndex = offset.indexOf(EmitorConstance.EMITOR_OFFSET_SEPARATOR);
                        String logSlice = offset.substring(0, separateIndex);
                        try {
                            //parse仅对logSlice合法化进行判断
                            realFormat.parse(logSlice);
                            // A slice that parses keeps its stored offset; a slice that does not
                            // parse falls to the catch below.
                            offset2LongStr = offset.substring(separateIndex + 1, offset.length());
                            long offset2Long = 0;
                            try { //transfer logdata's position offset from String to Long
                                // A non-numeric offset leaves offset2Long at 0, so reading
                                // restarts at the slice's beginning.
                                offset2Long = Long.parseLong(offset2LongStr);
                            } catch (NumberFormatException e) {
                                _LOG.warn("initial offset  error, the offset is not a number: "
                                        + emitParam.getLogtype() + "_" + logSlice + "_" + offset2LongStr + ",set to zero!",
                                        e);
                            }
                            logEmitor = new LogEmitor(emitParam, logSlice, offset2Long);
                        } catch (ParseException e) {
                            // Unlike the empty-offset case, offsetProp keeps the old value here.
                            _LOG.warn("initial logSlice error: " + emitParam.getLogtype() + "_" + logSlice, e);
                            //将offset置为当前时间的默认值
                            logEmitor = new LogEmitor(emitParam, realFormat.format(now.getTime()), 0);
                        }
                    }

                    // The emitor is registered before queuing, so a consumer that takes the
                    // logtype can find it in the map.
                    emitorMap.put(emitParam.getLogtype(), logEmitor);
                    try {
                        // Blocks while the queue is full. If interrupted, the stack trace is
                        // printed, and the logtype stays in the map but is not queued.
                        logTypeQueue.put(emitParam.getLogtype());
                        _LOG.info("add logtype [" + emitParam.getLogtype() + "] to queue!");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * 判断配置文件被更新,用于决定是否需要重新加载
     *
     * @return boolean
     */
    public boolean isConfUpdate() {
        // lastModified returns 0 for a missing file, so a missing config reads as unchanged; true
        // only for modification after the last load began.
        if (configFile == null || configFile.lastModified() <= loadTime)
            return false;
        return true;
    }

    public BlockingQueue<String> getLogTypeQueue() {
        return logTypeQueue;
    }

    public Map<String, LogEmitor> getEmitorMap() {
        return emitorMap;
    }

    public Properties getOffsetProp() {
        return offsetProp;
    }

    public EmitorConfig getEmitConf() {
        return emitConf;
    }

    public BlockingQueue<String> getLogDataQueue() {
        return logDataQueue;
    }

}

package com.youku.shark.emitor;

import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringUtils;

public class EmitParam {

    private String logtype;

    private int rollingMin = 60;//默认日志分割时间60分钟

    private String format;//logtype配置的格式

    private boolean compress = true;

    private String udpAddress;

    private boolean offLine = false;//false：日志收集由配置启动；true：下线，启动时读取该标志不收集日志

    private boolean check = true;

    private String category;

    private boolean mutable;//日志内容结构变化的标志

    private String dateFormat;

    private String logStore;

    private String alias;

    private boolean metric;

    private String sysId;

    private String sceneId;

    private Integer reFileDelay;

    /**
     * @return the logtype
     */
    public String getLogtype() {
        return logtype;
    }

    /**
     * @param logtype the logtype to set
     */
    public void setLogtype(String logtype) {
        this.logtype = logtype;
    }

    /**
     * @return the rollingMin
     */
    public int getRollingMin() {
        return rollingMin;
    }

    /**
     * @param rollingMin the rollingMin to set
     */
    public void setRollingMin(int rollingMin) {
        this.rollingMin = rollingMin;
    }

    /**
     * @return the compress
     */
    public boolean isCompress() {
        return compress;
    }

    /**
     * @param compress the compress to set
     */
    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    /**
     * @return the udpAddress
     */
    public String getUdpAddress() {
        return udpAddress;
    }

    /**
     * @param udpAddress the udpAddress to set
     */
    public void setUdpAddress(String udpAddress) {
        this.udpAddress = udpAddress;
    }

    /**
     * @return the offLine
     */
    public boolean isOffLine() {
        return offLine;
    }

    /**
     * @param offLine the offLine to set
     */
    public void setOffLine(boolean offLine) {
        this.offLine = offLine;
    }

    /**
     * @return the check
     */
    public boolean isCheck() {
        return check;
    }

    /**
     * @param check the check to set
     */
    public void setCheck(boolean check) {
        this.check = check;
    }

    /**
     * @return the format
     */
    public String getFormat() {
        return format;
    }

    /**
     * @param format the format to set
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * @return the category
     */
    public String getCategory() {
        return category;
    }

    /**
     * @param category the category to set
     */
    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isMutable() {
        return mutable;
    }

    public void setMutable(boolean mutable) {
        this.mutable = mutable;
    }

    public String getLogStore() {
        return logStore;
    }

    public void setLogStore(String logStore) {
        this.logStore = logStore;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * 通过滚动时间设置默认的 formate
     */
    public SimpleDateFormat getDefaultRealFormat() {
        SimpleDateFormat realFormat = null;
        if (getRollingMin() == 60) {
            realFormat = new SimpleDateFormat("yyyyMMddHH");
        }
        else if (getRollingMin() == 1440) {
            realFormat = new SimpleDateFormat("yyyyMMdd");
        }
        else {
            realFormat = new SimpleDateFormat("yyyyMMddHHmm");
        }
        return realFormat;
    }

    /**
     * 获取真实使用的 format
     */
    public SimpleDateFormat getRealFormat() {
        if (StringUtils.isNotBlank(dateFormat))
            return new SimpleDateFormat(dateFormat);

        return getDefaultRealFormat();
    }

    /**
     * @return the metric
     */
    public boolean isMetric() {
        return metric;
    }

    /**
     * @param metric the metric to set
     */
    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    /**
     * @return the sysId
     */
    public String getSysId() {
        return sysId;
    }

    /**
     * @param sysId the sysId to set
     */
    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    /**
     * @return the sceneId
     */
    public String getSceneId() {
        return sceneId;
    }

    /**
     * @param sceneId the sceneId to set
     */
    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    /**
     * 获取等待时间
     * @return Integer
     */
    public Integer getReFileDelay() {
        return reFileDelay;
    }

    /**
     * 设置等待时间
     * @param reFileDelay the reFileDelay to set
     */
    public void setReFileDelay(int reFileDelay) {
        this.reFileDelay  = reFileDelay;
    }

}

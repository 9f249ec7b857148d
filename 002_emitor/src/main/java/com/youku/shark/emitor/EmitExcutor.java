/*
 * Runs a worker loop that polls a shared queue of log-type keys, looks up each key's emitter in
 * the shared map, runs one emit and puts the key back, so several workers can rotate over the same
 * keys. Offline emitters are stopped, removed from the map and not re-queued. Calling stop()
 * clears the flag, and the loop exits on its next check.
 */
package com.youku.shark.emitor;

import com.youku.shark.commons.server.Stopable;
import com.youku.shark.commons.utils.IPv4Util;

import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 消费线程
 */
public class EmitExcutor implements Runnable, Stopable {

    private static final Logger _LOG = Logger.getLogger(EmitExcutor.class);

    private static final int EMPTY_MAX_TIMES = 10;

    private BlockingQueue<String> logTypeQueue;

    private boolean isWork;

    private int emptyRunTimes;

    public EmitExcutor(BlockingQueue<String> logTypeQueue) {
        this.logTypeQueue = logTypeQueue;
        emptyRunTimes = 0;
        isWork = true;
    }

    public void run() {
        String logType = null;
        LogEmitor logEmitor=null;
        while (isWork) {
            try {
                logType = null;
                // The one-second timeout lets the loop re-check isWork even when the queue stays
                // empty.
                logType = logTypeQueue.poll(1, TimeUnit.SECONDS);
                if(logType==null) continue;
                logEmitor = EmitorInstance.getEmitorInstance().getEmitorMap().get(logType);
                //logEmitor不存在,表示logType已被移除
                if(logEmitor==null)
                    continue;
                if (logEmitor.getEmitParam().isOffLine()) {//下线时移除该logType,不再放回队列
                    logEmitor.stop();
                    EmitorInstance.getEmitorInstance().getEmitorMap().remove(logType);
                    _LOG.info(logType + "is now offline!");
                    continue;
                }
                try {
                    // The counter is per thread and spans all keys: any successful emit resets it.
                    boolean isReadSuccess = logEmitor.emit();
                    if (isReadSuccess)
                        emptyRunTimes = 0;
                    else
                        emptyRunTimes++;
                } catch (IOException e) {
                    _LOG.error("tail file occur error " + logEmitor.getLogType() + "_" + logEmitor.getLogSlice(), e);
                } catch (ParseException e) {
                    _LOG.error("tail file occur error " + logEmitor.getLogType() + "_" + logEmitor.getLogSlice(), e);
                }finally{
                    // Re-queuing in finally returns the key even after an IO or parse error;
                    // clearing logType lets the interrupt handler tell a take from a put.
                    logTypeQueue.put(logType);
                    logType=null;
                }
                // The check is strictly greater than, so the eleventh empty emit in a row triggers
                // the one-second pause.
                if (emptyRunTimes > EMPTY_MAX_TIMES) {//累计10次拿不到日志,休息一下
                    Thread.sleep(1000);
                    emptyRunTimes=0;
                }
            } catch (InterruptedException e) {
                // A null key means the interrupt came while waiting on poll or sleep; otherwise
                // the put failed and the key may be missing from the queue.
                if(logType==null)
                    _LOG.error("get a logType ,take form queue Interrupted",e);
                else
                    _LOG.fatal(IPv4Util.getLocalInnerIP()+": put"+logType+" back to queue Interrupted",e);
            }
        }
        _LOG.info(Thread.currentThread().getName()+": now is stoped!");

    }

    public void stop() {
        isWork = false;
    }

}

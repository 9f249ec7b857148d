/*
 * Runs the emitor process. main loads offsets and the regular config through EmitorInstance,
 * exiting with -1 on any failure. It then calls startup, which starts sendNum SendExcutor threads
 * on the shared logDataQueue, workNum EmitExcutor threads on logTypeQueue, a FlushConf thread and
 * a Jetty health-check server. It registers stop as a shutdown hook and blocks on the flush
 * thread. stop shuts things down in a set order so that queued data is written and offsets are
 * saved before the threads end.
 */
package com.youku.shark.emitor;

import com.youku.shark.commons.server.ShutdownHook;
import com.youku.shark.commons.server.Stopable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.mortbay.jetty.Server;

public class SharkEmitor implements Stopable {

	private static final Logger _LOG = Logger.getLogger(SharkEmitor.class);

	
	private List<EmitExcutor> excutorList;

	
	private List<Thread> excutorThreadList;


	private List<SendExcutor> sendList;

	
	private List<Thread> sendThreadList;

	
	private int workNum;
	
	private int sendNum;
	
	private FlushConf flush;
	
	public Thread flushThread ;
	

	/**
	 * Both queues come from the EmitorInstance singleton and are shared with every thread started
	 * here.
	 */
	public BlockingQueue<String> logTypeQueue = EmitorInstance.getEmitorInstance().getLogTypeQueue();
	public BlockingQueue<String> logDataQueue = EmitorInstance.getEmitorInstance().getLogDataQueue();
	
	//健康检查 server
	private Server server;
	public SharkEmitor() {
		// Thread counts come from the emit config; a count of zero starts no threads of that kind.
		this.workNum = EmitorInstance.getEmitorInstance().getEmitConf().getWorkNum();
		this.sendNum = EmitorInstance.getEmitorInstance().getEmitConf().getSendNum();
		this.excutorList = new ArrayList<EmitExcutor>();
		this.excutorThreadList = new ArrayList<Thread>();
		this.sendList = new ArrayList<SendExcutor>();
		this.sendThreadList = new ArrayList<Thread>();
		this.server = new Server(EmitorInstance.getEmitorInstance().getEmitConf().getServerPort());
	}

	
	/**
	 * 启动线程池
	 */
	public void startup() {
		
		for(int j=0 ;j<sendNum;j++){
			
			SendExcutor sendExcutor = new SendExcutor(logDataQueue);
			Thread t = new Thread(sendExcutor);
			t.start();
			
			sendThreadList.add(t);

	        sendList.add(sendExcutor);
			
		}
		
		
	  for(int i=0;i<workNum;i++){
		  
		   EmitExcutor workExcutor = new EmitExcutor(logTypeQueue);
		   Thread t = new Thread(workExcutor);
		   t.start();
		   
		   excutorThreadList.add(t);
		   
		   excutorList.add(workExcutor);

	 }
	  
	    flush = new FlushConf();
	    // main joins this thread, so the process's main thread lives as long as the flush loop
	    // does.
	    this.flushThread = new Thread(flush);
		this.flushThread.start();
	  
	  
		try {
			server.start();
		} catch (Exception e) {
			// A failed health server is only logged, and the emitor keeps running without it.
			_LOG.error("start check server error", e);
		} 

	}
	
	

	@Override
	public void stop() {
		//停止刷新接口
		_LOG.info("shutdown flush thread !");
		flush.shutDown();
		//全部下线
		for(String logType:EmitorInstance.getEmitorInstance().getEmitorMap().keySet()){

			LogEmitor logEmitor = EmitorInstance.getEmitorInstance().getEmitorMap().get(logType);
			// Marks every emitor offline. The wait loop below then checks every second, with no
			// time limit, until the emitor map is empty.
			logEmitor.setOffline();
		}
		
		_LOG.info("waiting for all emitor to stop");
	   while(EmitorInstance.getEmitorInstance().getEmitorMap().size()!=0){
		   
		   try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	   }
	   
	   //保存offset和metric到本地文件
	   try {
		   _LOG.info("save  offset back to file !");
		   // Saved only after the map is empty. An IOException here also skips saveMetric.
		   EmitorInstance.getEmitorInstance().saveOffset();
		   _LOG.info("save  metric back to file !");
		   EmitorInstance.getEmitorInstance().saveMetric();
	   	}catch (IOException e) {
			_LOG.error("save offset error",e);

		}
	   
	   _LOG.info("stop all excutor Thread !");
	   for(EmitExcutor emit:excutorList){
		   // Work threads are stopped and joined only after the offsets are saved.
		   emit.stop();
	   }
	   _LOG.info("waiting for all Thread to dead");
	   //等待所有work线程退出
	   for(Thread excutorThread:excutorThreadList){
		   try {
			excutorThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	   }
	   
	   //等待数据队列=0
	   _LOG.info("waiting for logDataQueue reduce to 0 ");
	   // Send threads are stopped only once the data queue is empty, so records still queued get
	   // written; the joins below then wait for each sender to finish its current record.
	   while(EmitorInstance.getEmitorInstance().getLogDataQueue().size()!=0){
		   
		   try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		   
	   }
	   
	   
	   _LOG.info("stop all send Thread !");
	   for(SendExcutor send:sendList){
		   send.stop();
	   }
	   _LOG.info("waiting for all sendThread to dead");
	   for(Thread sendThread:sendThreadList){
		   try {
			sendThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	   }
	   
	   _LOG.info("server stop health! ");
		try {
			// The server stops last, after every send thread has ended.
			server.stop();
		} catch (Exception e) {
			_LOG.error("start check server error", e);
		} 
		
        

	}

	
	public static void main(String[] args) {
		_LOG.info("start emitor......");
        
		SharkEmitor emitor = new SharkEmitor();
		
		try {
			// Offsets must be loaded before the regular config is read and threads are started;
			// any failure exits with status -1.
			EmitorInstance.getEmitorInstance().startAndLoadOffset();
		} catch (IOException e) {
			_LOG.error("can not load offset file,program will exit",e);
			e.printStackTrace();
			System.exit(-1);
		}
		try {
			EmitorInstance.getEmitorInstance().reloadRegular();
		} catch (FileNotFoundException e) {
			_LOG.error("emitor reguler conf file not found,program will exit",e);
			e.printStackTrace();
			System.exit(-1);
		} catch (DocumentException e) {
			_LOG.error("parse  reguler conf file error,program will exit",e);
			e.printStackTrace();
			System.exit(-1);
		
		}catch (IOException e) {
			_LOG.error("can not connect to HDFS,program will exit",e);
			e.printStackTrace();
			System.exit(-1);
		}
		
	    
        emitor.startup();
        
        // At JVM shutdown the hook runs stop, which also ends the flush thread that main is
        // waiting on.
        ShutdownHook.onShutdownStop(emitor);
        
        //等待刷新线程停止
        try {
			// main returns once the flush thread ends; an interrupt here is ignored.
			emitor.flushThread.join();
		} catch (InterruptedException e) {
		}
        
    }

}

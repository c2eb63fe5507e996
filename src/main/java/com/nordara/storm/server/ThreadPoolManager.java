/*
 * Creates and hands out the server's thread resources: a list of started SocketReadTask reader
 * threads plus three SmartPoolExecutor pools for worker, sender and transport tasks. Each pool is
 * sized from the thread settings and given its own task factory. initialize must run before any
 * getter is used, since every field is null until then; StormStreamingServer, for one, submits its
 * event executors to the worker pool.
 */
package com.nordara.storm.server;

import com.nordara.sockets.threads.SocketReadTask;
import com.nordara.storm.Config;
import com.nordara.storm.server.threads.executors.SmartPoolExecutor;
import com.nordara.storm.server.threads.factories.SenderTaskFactory;
import com.nordara.storm.server.threads.factories.TransportTaskFactory;
import com.nordara.storm.server.threads.factories.WorkerTaskFactory;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to manage the Threadpools for the Storm service
 */
public class ThreadPoolManager
{
	private static ArrayList<SocketReadTask> readerThreads;
	private static SmartPoolExecutor workerThreads;
	private static SmartPoolExecutor senderThreads;
	private static SmartPoolExecutor transportThreads;
	
	private static Logger logger;

	public static void initialize()
	{
		logger=LogManager.getLogger(ThreadPoolManager.class);
		
		// The list is presized to the reader count, and each reader is started as soon as it is
		// added.
		readerThreads=new ArrayList<>(Config.getThreadSettings().getReaderThreadCount());
		for(int i=0;i<Config.getThreadSettings().getReaderThreadCount();i++)
		{
			SocketReadTask readerThread=new SocketReadTask();
			readerThreads.add(readerThread);
			readerThread.start();
		}
		
		workerThreads=new SmartPoolExecutor(Config.getThreadSettings().getWorkerThreadCount(),new WorkerTaskFactory());
		senderThreads=new SmartPoolExecutor(Config.getThreadSettings().getWriterThreadCount(),new SenderTaskFactory());
		transportThreads=new SmartPoolExecutor(Config.getThreadSettings().getTransportThreadCount(),new TransportTaskFactory());
		
		
		
	}
	
	public static ArrayList<SocketReadTask> getReaderThreads()
	{
		return readerThreads;
	}
	
	public static SmartPoolExecutor getWorkerThreads()
	{
		return workerThreads;
	}

	public static SmartPoolExecutor getSenderThreads()
	{
		return senderThreads;
	}

	public static SmartPoolExecutor getTransportThreads()
	{
		return transportThreads;
	}
	
	public static Logger getLogger()
	{
		return logger;
	}
	
	public static void shutdown()
	{

	}


}

/*
 * Samples process CPU, used heap, thread-pool activity and application bandwidth on a timer, and
 * logs errors or warnings when pool usage crosses fixed percentages. initialize reads the two
 * intervals from Config and creates a pair of ClosedQueue instances per metric, one built with 2
 * and one with 30; both receive the same samples. It then starts two schedulers: one probes, the
 * other reports. Public getters return a queue mean, or a per-second rate from counter deltas
 * between probes. All state is static and shared by the scheduler threads and getter callers, and
 * initialize must run before any getter or probe touches the queues.
 */
package com.nordara.storm.metric;

import com.sun.management.OperatingSystemMXBean;
import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.threads.SocketReadTask;
import com.nordara.sockets.util.NamedThreadFactory;
import com.nordara.storm.Config;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.server.StormStreamingServer;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.utilities.ClosedQueue;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetricAnalyser {
	
	/**
	 * Both defaults are in seconds, because the scheduler uses TimeUnit.SECONDS.
	 */
	private static final int DEFAULT_LOAD_PROBE_INTERVAL = 2;
	private static final int DEFAULT_LOAD_ANALYSE_INTERVAL = 5;
	
	/**
	 * Besides setting the probe period, this value divides the job-count deltas in the per-second
	 * getters, since each delta spans one probe interval.
	 */
	private static int loadProbeInterval;
	private static int loadAnalyseInterval;
	
	
	private static final boolean DISPLAY_REPORT_IN_CONSOLE = false;
	
	
	/**
	 * Percent thresholds for createUsageReport. Above 60 warns, above 85 logs an error, and above
	 * 95 marks a pool saturated.
	 */
	private static final double WARN_USAGE_LEVEL = 60.0;
	private static final double HIGHT_USAGE_LEVEL= 85.0;
	private static final double CRITICAL_USAGE_LEVEL = 95.0;
	
	private static Logger logger;
	
	private static ClosedQueue cpuAverage;
	private static ClosedQueue cpuCurrent;
	
	private static ClosedQueue outgoingBandwidthCurrent;
	private static ClosedQueue outgoingBandwidthAverage;
	
	private static ClosedQueue incomingBandwidthCurrent;
	private static ClosedQueue incomingBandwidthAverage;
	
	private static ClosedQueue memoryAverage;
	private static ClosedQueue memoryCurrent;
	
	private static ClosedQueue readerThreadCurrent;
	private static ClosedQueue readerThreadAverage;
	
	private static ClosedQueue workerThreadCurrent;
	private static ClosedQueue workerThreadAverage;
	
	private static ClosedQueue senderThreadCurrent;
	private static ClosedQueue senderThreadAverage;
	
	private static ClosedQueue transportThreadCurrent;
	private static ClosedQueue transportThreadAverage;
	
	/**
	 * Each last/delta pair holds the cumulative count seen at the previous probe and the growth
	 * since then. Because last starts at 0, the first probe's delta is the whole count accumulated
	 * before it.
	 */
	private static long lastReaderCompletedTaskCount = 0;
	private static long deltaReaderCompletedTaskCount = 0;
	
	private static long lastWorkerCompletedTaskCount = 0;
	private static long deltaWorkerCompletedTaskCount = 0;
	
	private static long lastSenderCompletedTaskCount = 0;
	private static long deltaSenderCompletedTaskCount = 0;
	
	private static long lastTransportCompletedTaskCount = 0;
	private static long deltaTransportCompletedTaskCount = 0;
	
	
	private static ScheduledExecutorService loadUpdateSchedule;
	
	private static ScheduledExecutorService loadReportSchedule;
	
	/**
	 * The CPU baseline: whether one probe has already stored readings, plus the wall-clock and
	 * process CPU nanoseconds it recorded.
	 */
	private static boolean cpuBaselineSet = false;
	private static long lastCpuProbeNanoTime = 0;
	private static long lastCpuProbeCpuTime = 0;
	
	public static void initialize() {
		logger = LogManager.getLogger(MetricAnalyser.class);
		
		// A missing or non-numeric value falls back to the default. For example, "abc" throws
		// NumberFormatException and yields 2.
		if(Config.getParameterSettings().getParameter("loadProbeInterval") != null) {
			try {
				loadProbeInterval = Integer.parseInt(Config.getParameterSettings().getParameter("loadProbeInterval"));
			} catch (NumberFormatException e) {
				loadProbeInterval = DEFAULT_LOAD_PROBE_INTERVAL;
			}
		} else {
			loadProbeInterval = DEFAULT_LOAD_PROBE_INTERVAL;
		}
		
		
		if(Config.getParameterSettings().getParameter("loadAnalyseInterval") != null) {
			try {
				loadAnalyseInterval = Integer.parseInt(Config.getParameterSettings().getParameter("loadAnalyseInterval"));
			} catch (NumberFormatException e) {
				loadAnalyseInterval = DEFAULT_LOAD_ANALYSE_INTERVAL;
			}
		} else {
			loadAnalyseInterval = DEFAULT_LOAD_ANALYSE_INTERVAL;
		}
		
		
		
		logger.info("Settings :: loadProbeInterval: " + loadProbeInterval + " | loadAnalyseInterval: " + loadAnalyseInterval);
		
		// Every current queue is built with 2 and every average queue with 30. Getters pick one of
		// the pair, so the same samples give a short-window value and a long-window value.
		cpuCurrent = new ClosedQueue(2);
		cpuAverage = new ClosedQueue(30);
		
		memoryCurrent = new ClosedQueue(2);
		memoryAverage = new ClosedQueue(30);
		
		outgoingBandwidthCurrent = new ClosedQueue(2);
		outgoingBandwidthAverage = new ClosedQueue(30);
		
		incomingBandwidthCurrent = new ClosedQueue(2);
		incomingBandwidthAverage = new ClosedQueue(30);
		
		readerThreadCurrent = new ClosedQueue(2);
		readerThreadAverage = new ClosedQueue(30);
		
		workerThreadCurrent = new ClosedQueue(2);
		workerThreadAverage = new ClosedQueue(30);
		
		senderThreadCurrent = new ClosedQueue(2);
		senderThreadAverage = new ClosedQueue(30);
		
		transportThreadCurrent = new ClosedQueue(2);
		transportThreadAverage = new ClosedQueue(30);
		
		
		MetricAnalyser.startScheduler();
		
	}
	
	
	private static void startScheduler() {
		// Separate single-thread executors keep a slow report from delaying probes, and the
		// reverse.
		MetricAnalyser.loadUpdateSchedule = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("MetricsScheduledExecutor"));
		
		Runnable loadUpdateTask = new Runnable() {
			private final ArrayList<ISocketConnection> connections = new ArrayList<ISocketConnection>();
			
			@Override
			public void run() {
				// Catching everything keeps the fixed-rate task scheduled, since an exception
				// escaping run would suppress all later runs. A failure in one step also skips the
				// steps after it for that tick.
				try {	
					MetricAnalyser.updateCPUMetrics();
					MetricAnalyser.updateMemoryMetrics();
					MetricAnalyser.updateThreadMetrics();
					MetricAnalyser.updateBandwidthMetrics();
				} catch (Exception e) {
					
				}
			}
		};
		
		MetricAnalyser.loadReportSchedule = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("MetricsScheduledExecutor"));
		
		Runnable loadReportTask = new Runnable() {
			private final ArrayList<ISocketConnection> connections = new ArrayList<ISocketConnection>();
			
			@Override
			public void run() {
				try {	
					MetricAnalyser.createUsageReport();
				} catch (Exception e) {
					
				}
			}
		};
		
		// The first probe runs after 5 s and the first report after 30 s, so the queues already
		// hold samples when reporting starts.
		MetricAnalyser.loadUpdateSchedule.scheduleAtFixedRate(loadUpdateTask, 5, loadProbeInterval, TimeUnit.SECONDS);
		MetricAnalyser.loadReportSchedule.scheduleAtFixedRate(loadReportTask, 30, loadAnalyseInterval, TimeUnit.SECONDS);
		
	}
	
	
	/**
	 * Reader activity counts tasks whose state is RUNNABLE at this instant. The other pools report
	 * their active count directly.
	 */
	private static void updateThreadMetrics() {
		ArrayList<SocketReadTask> readerThreads = ThreadPoolManager.getReaderThreads();
		int runningReaderThreads = 0;
		
		int totalReaderThreads = readerThreads.size();
		for (int i = 0; i < totalReaderThreads; i++) {
			if(readerThreads.get(i).getState().equals(Thread.State.RUNNABLE)) {
				runningReaderThreads++;
			}
		}
		
		
		readerThreadCurrent.add(runningReaderThreads);
		readerThreadAverage.add(runningReaderThreads);
		
		
		workerThreadCurrent.add(ThreadPoolManager.getWorkerThreads().getActiveThreadCount());
		workerThreadAverage.add(ThreadPoolManager.getWorkerThreads().getActiveThreadCount());
		
		senderThreadCurrent.add(ThreadPoolManager.getSenderThreads().getActiveThreadCount());
		senderThreadAverage.add(ThreadPoolManager.getSenderThreads().getActiveThreadCount());
		
		transportThreadCurrent.add(ThreadPoolManager.getTransportThreads().getActiveThreadCount());
		transportThreadAverage.add(ThreadPoolManager.getTransportThreads().getActiveThreadCount());
		
		
		//sum of queue invokes over all socket units
		int tempLastReaderCompletedTask = 0;
		// Null socket units are skipped. The sum is the total queue invokes across all units,
		// compared below with the previous probe.
		for (int i = 0; i < StormStreamingServer.getSocketUnits().size(); i++) {
			if (StormStreamingServer.getSocketUnits().get(i) != null)
				tempLastReaderCompletedTask += StormStreamingServer.getSocketUnits().get(i).getQueueInvokes();
		}
		
		// Example: 1000 at the last probe and 1600 now give a delta of 600. With a 2 s interval,
		// getReaderCompletedJobsPerSecond returns 300.
		deltaReaderCompletedTaskCount = tempLastReaderCompletedTask - lastReaderCompletedTaskCount;
		lastReaderCompletedTaskCount = tempLastReaderCompletedTask;
		
		
		long workerCompletedJobCount = ThreadPoolManager.getWorkerThreads().getCompletedJobCount();
		deltaWorkerCompletedTaskCount = workerCompletedJobCount - lastWorkerCompletedTaskCount;
		lastWorkerCompletedTaskCount = workerCompletedJobCount;
		
		long senderCompletedJobCount = ThreadPoolManager.getSenderThreads().getCompletedJobCount();
		deltaSenderCompletedTaskCount = senderCompletedJobCount - lastSenderCompletedTaskCount;
		lastSenderCompletedTaskCount = senderCompletedJobCount;
		
		long transportCompletedJobCount = ThreadPoolManager.getTransportThreads().getCompletedJobCount();
		deltaTransportCompletedTaskCount = transportCompletedJobCount - lastTransportCompletedTaskCount;
		lastTransportCompletedTaskCount = transportCompletedJobCount;
	}
	
	
	/**
	 * Reports only the reader, worker and sender pools. Means are truncated to int before the
	 * percentage is computed. Example: a mean of 8.6 active becomes 8, which over 10 threads is
	 * 80.0, rounded to two decimals.
	 */
	private static void createUsageReport() {
		boolean readerThreadSaturated = false;
		boolean workerThreadSaturated = false;
		boolean senderThreadSaturated = false;
		
		//ReaderThreadPool
		int readerPoolThreadCount = ThreadPoolManager.getReaderThreads().size();
		
		int readerAveragePoolActiveCount = (int) readerThreadAverage.getMean();
		int readerCurrentPoolActiveCount = (int) readerThreadCurrent.getMean();
		
		double readerAverageUsagePercentage = (Math.round(((readerAveragePoolActiveCount * 100.0) / readerPoolThreadCount) * 100.0)) / 100.0;
		double readerCurrentUsagePercentage = (Math.round(((readerCurrentPoolActiveCount * 100.0) / readerPoolThreadCount) * 100.0)) / 100.0;
		
		// For readers, the average and current checks are independent, so one report can log both
		// a warning and an error.
		if(readerAverageUsagePercentage > HIGHT_USAGE_LEVEL) {
			logger.error("Critical Average ReaderThreadPool usage: " + readerAverageUsagePercentage + "% (" + readerAveragePoolActiveCount + " / " + readerPoolThreadCount + ")");	
		} else if(readerAverageUsagePercentage > WARN_USAGE_LEVEL) {
			logger.warn("High Average ReaderThreadPool usage: " + readerAverageUsagePercentage + "% (" + readerAveragePoolActiveCount + " / " + readerPoolThreadCount + ")");
		}
		
		if(readerCurrentUsagePercentage > HIGHT_USAGE_LEVEL) {
			logger.error("Critical Current ReaderThreadPool usage: " + readerCurrentUsagePercentage + "% (" + readerCurrentPoolActiveCount + " / " + readerPoolThreadCount + ")");
		}
		
		if(readerCurrentUsagePercentage > CRITICAL_USAGE_LEVEL) {
			readerThreadSaturated = true;
		}
		
		
		
		//WorkerThreadPool
		int workerPoolThreadCount = ThreadPoolManager.getWorkerThreads().getPoolSize();
		
		int workerAveragePoolActiveCount = (int) workerThreadAverage.getMean();
		int workerCurrentPoolActiveCount = (int) workerThreadCurrent.getMean();
		
		double workerAverageUsagePercentage = (Math.round(((workerAveragePoolActiveCount * 100.0) / workerPoolThreadCount) * 100.0)) / 100.0;
		double workerCurrentUsagePercentage = (Math.round(((workerCurrentPoolActiveCount * 100.0) / workerPoolThreadCount) * 100.0)) / 100.0;
		
		// Worker and sender checks form one chain, so at most one message per pool. Current above
		// 95 logs an error and sets the flag, above 85 logs an error, and otherwise an average
		// above 60 warns.
		if(workerCurrentUsagePercentage > CRITICAL_USAGE_LEVEL) {
			logger.error("Critical Current WorkerThreadPool usage: " + workerCurrentUsagePercentage + "% (" + workerCurrentPoolActiveCount + " / " + workerPoolThreadCount + ")");
			workerThreadSaturated = true;
		} else if(workerCurrentUsagePercentage > HIGHT_USAGE_LEVEL) {
			logger.error("High Current WorkerThreadPool usage: " + workerCurrentUsagePercentage + "% (" + workerCurrentPoolActiveCount + " / " + workerPoolThreadCount + ")");
		} else if(workerAverageUsagePercentage > WARN_USAGE_LEVEL) {
			logger.warn("High Average WorkerThreadPool usage: " + workerAverageUsagePercentage + "% (" + workerAveragePoolActiveCount + " / " + workerPoolThreadCount + ")");
		}
		
		
		
		//SenderThreadPool
		int senderPoolThreadCount = ThreadPoolManager.getSenderThreads().getPoolSize();
		
		int senderAveragePoolActiveCount = (int) senderThreadAverage.getMean();
		int senderCurrentPoolActiveCount = (int) senderThreadCurrent.getMean();
		
		double senderAverageUsagePercentage = (Math.round(((senderAveragePoolActiveCount * 100.0) / senderPoolThreadCount) * 100.0)) / 100.0;
		double senderCurrentUsagePercentage = (Math.round(((senderCurrentPoolActiveCount * 100.0) / senderPoolThreadCount) * 100.0)) / 100.0;
		
		if(senderCurrentUsagePercentage > CRITICAL_USAGE_LEVEL) {
			logger.error("Critical Current SenderThreadPool usage: " + senderCurrentUsagePercentage + "% (" + senderCurrentPoolActiveCount + " / " + senderPoolThreadCount + ")");
			senderThreadSaturated = true;
		} else if(senderCurrentUsagePercentage > HIGHT_USAGE_LEVEL) {
			logger.error("High Current SenderThreadPool usage: " + senderCurrentUsagePercentage + "% (" + senderCurrentPoolActiveCount + " / " + senderPoolThreadCount + ")");
		} else if(senderAverageUsagePercentage > WARN_USAGE_LEVEL) {
			logger.warn("High Average SenderThreadPool usage: " + senderAverageUsagePercentage + "% (" + senderAveragePoolActiveCount + " / " + senderPoolThreadCount + ")");
		}
	}
	
	

	
	private static void updateMemoryMetrics() {
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		
		// Used heap in bytes, counted within the heap currently committed to the JVM rather than
		// its maximum.
		long usedMemory = (totalMemory) - freeMemory;
		
		memoryCurrent.add(usedMemory);
		memoryAverage.add(usedMemory);
	}
	
	
	
	private static void updateBandwidthMetrics() {
		// Sums each application's reported totals, in whatever unit those methods return.
		// Applications added between probes simply appear in the next sum.
		IApplication[] applications = ApplicationManager.getAsArray();
		
		long totalOutgoingBandwidth = 0;
		long totalIncomingBandwidth = 0;
		
		for (int i = 0; i < applications.length; i++) {
			totalOutgoingBandwidth += applications[i].getTotalOutgoingBandwidth();
			totalIncomingBandwidth += applications[i].getTotalIncomingBandwidth();
		}
		
		outgoingBandwidthCurrent.add(totalOutgoingBandwidth);
		outgoingBandwidthAverage.add(totalOutgoingBandwidth);
		
		incomingBandwidthCurrent.add(totalIncomingBandwidth);
		incomingBandwidthAverage.add(totalIncomingBandwidth);
		
	}
	
	
	/**
	 * Each probe is compared with the readings kept from the previous probe, so the window is one
	 * probe interval. The first probe only stores its readings.
	 * Example: 3000 ns of process CPU over 1000 ns of wall time gives 300, which on 4 cores
	 * becomes 75.0. The percent is a long, so fractions are cut before dividing by cores. The
	 * nanoAfter > nanoBefore check avoids dividing by zero.
	 */
	private static void updateCPUMetrics() {
		try { 
			// The proxy is looked up again on every probe.
			MBeanServerConnection mbsc = ManagementFactory.getPlatformMBeanServer();  
			OperatingSystemMXBean osMBean = ManagementFactory.newPlatformMXBeanProxy(
										    mbsc, 
										    ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME,
										    OperatingSystemMXBean.class);
			
			double coresCount = Double.valueOf(Runtime.getRuntime().availableProcessors());
			long nanoBefore = lastCpuProbeNanoTime;
			long cpuBefore = lastCpuProbeCpuTime;
			
			long cpuAfter = osMBean.getProcessCpuTime();
			long nanoAfter = System.nanoTime();
			
			// The new readings are saved before the baseline check, so the first call leaves a
			// reference point for the next one.
			lastCpuProbeNanoTime = nanoAfter;
			lastCpuProbeCpuTime = cpuAfter;
			if (!cpuBaselineSet) {
				cpuBaselineSet = true;
				return;
			}
			
			long percent;
			if (nanoAfter > nanoBefore) {
				// The multiplication happens before the integer division, so whole percents
				// survive. Example: 1500 ns of CPU over 1000 ns gives 150 rather than 100.
				percent = ((cpuAfter - cpuBefore) * 100L) / (nanoAfter - nanoBefore);
			} else {
				percent = 0;
			}

			
			// Zero or negative percents are recorded as 0. The result is rounded to two decimals,
			// for example 37.5 stays 37.5 and 33.333 becomes 33.33.
			double usagePerCores = percent > 0 ? ((double)percent / coresCount) : 0;
			usagePerCores = (Math.round(usagePerCores * 100.0) / 100.0);
			
			cpuCurrent.add(usagePerCores);
			cpuAverage.add(usagePerCores);
		
		} catch (Exception e) {}
	}
	
	/**
	 * Integer division floors the rate. Example: a delta of 5 over a 2 s interval gives 2.
	 */
	public static int getReaderCompletedJobsPerSecond() {
		return (int) (MetricAnalyser.deltaReaderCompletedTaskCount / MetricAnalyser.loadProbeInterval);
	}
	
	public static int getWorkerCompletedJobsPerSecond() {
		return (int) (MetricAnalyser.deltaWorkerCompletedTaskCount / MetricAnalyser.loadProbeInterval);
	}
	
	public static int getTransportCompletedJobsPerSecond() {
		return (int) (MetricAnalyser.deltaTransportCompletedTaskCount / MetricAnalyser.loadProbeInterval);
	}
	
	public static int getSenderCompletedJobsPerSecond() {
		return (int) (MetricAnalyser.deltaSenderCompletedTaskCount / MetricAnalyser.loadProbeInterval);
	}
	
	
	
	
	/**
	 * The cast truncates the mean, so 1.9 running threads reports 1.
	 */
	public static int getCurrentReaderThreadCount() {
		return (int) readerThreadCurrent.getMean();
	}
	
	
	public static int getAverageReaderThreadCount() {
		return (int) readerThreadAverage.getMean(); 
	}
	
	
	public static int getCurrentTransportThreadCount() {
		return (int) transportThreadCurrent.getMean();
	}
	
	public static int getAverageTransportThreadCount() {
		return (int) transportThreadAverage.getMean();
	}
	
	
	public static int getCurrentWorkerThreadCount() {
		return (int) workerThreadCurrent.getMean();
	}
	
	public static int getAverageWorkerThreadCount() {
		return (int) workerThreadAverage.getMean();
	}
	
	
	public static int getCurrentSenderThreadCount() {
		return (int) senderThreadCurrent.getMean();
	}
	
	public static int getAverageSenderThreadCount() {
		return (int) senderThreadAverage.getMean();
	}
	
	
	
	
	public static double getAverageCPULoad() {
		return cpuAverage.getMean();
	}
	
	
	public static double getAverageOutgoingBandwidth() {
		return outgoingBandwidthAverage.getMean();
	}
	
	public static double getCurrentOutgoingBandwidth() {
		return outgoingBandwidthCurrent.getMean();
	}
	
	public static double getAverageIncomingBandwidth() {
		return incomingBandwidthAverage.getMean();
	}
	
	public static double getCurrentIncomingBandwidth() {
		return incomingBandwidthCurrent.getMean();
	}
	
	
	public static double getCurrentCPULoad() {
		return cpuCurrent.getMean();
	}
	
	
	/**
	 * Read live from the JVM, not from the queues. This is committed heap, so it can grow up to
	 * the JVM's maximum.
	 */
	public static long getTotalMemory(){
		return Runtime.getRuntime().totalMemory();
	}
	
	
	
	/**
	 * Both memory getters return bytes, with the mean truncated by the cast to long.
	 */
	public static long getAverageMemoryLoad() {
		return (long) memoryAverage.getMean();
	}
	
	
	public static long getCurrentMemoryLoad() {
		return (long) memoryCurrent.getMean();
	}
}

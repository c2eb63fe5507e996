package com.nordara.storm.rest;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.storm.Config;
import com.nordara.storm.Main;
import com.nordara.storm.controller.AbstractController;
import com.nordara.storm.controller.ITrafficController;
import com.nordara.storm.licensing.LicenseManager;
import com.nordara.storm.metric.MetricAnalyser;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.urlrouter.URLAddress;
import com.nordara.utilities.SystemCapabilities;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controller for REST API requests
 */
public class RestServerAPI extends AbstractController implements ITrafficController{

	/**
	 * Handles server info request coming via HTTP
	 * 
	 * @param socketConnection Source channel through which request has come
	 * @param parameters all parameters from GET or POST that have came with URL
	 * @param address Return URL of that request
	 */
	public static void infoAction(ISocketConnection socketConnection,
			HashMap<String, String> parameters, URLAddress address) {
		// Every action follows the same protocol dispatch. HTTP requests are served, WebSocket
		// connections get a JSON error packet and stay open, and any other protocol has its
		// connection closed without a reply.
		if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {

			// Getting source's authorization info and ip address for authorization
			String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
			String ipAddress = socketConnection.getTrueSocketAddress();
			
			// Authorization needs both the Authorization header and the caller's address. If the
			// check fails, the caller gets a 401 reply and no server data is built.
			if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {

				// Putting all the software's data into Software's block
				JSONObject softwareObject = new JSONObject();
				softwareObject.put("osName", SystemCapabilities.getOSName());
				softwareObject.put("osVersion", SystemCapabilities.getOSVersion());
				softwareObject.put("osArch", SystemCapabilities.getOSArch());
				softwareObject.put("javaVendor", SystemCapabilities.getJavaVendor());
				softwareObject.put("javaVersion", SystemCapabilities.getJavaVersion());
				
				// Putting all the Storm server's data into Storm's block
				JSONObject stormObject = new JSONObject();
				// These identity fields are fixed values and are reported as they stand.
				stormObject.put("version", "2.4");
				stormObject.put("branch", "Showup");
				stormObject.put("protocolRev", 1);
				
				// Putting all the hardware's data into Hardware's block
				JSONObject hardwareObject = new JSONObject();
				hardwareObject.put("cpuCount", SystemCapabilities.getNumberOfProc());
				hardwareObject.put("totalMemory", SystemCapabilities.getPhysicalMemorySize(1.0));
				
				// Putting together server data and sending it to client
				JSONObject dataObject = new JSONObject();
				dataObject.put("storm", stormObject);
				dataObject.put("software", softwareObject);
				dataObject.put("hardware", hardwareObject);
				
				JSONObject answerObject = new JSONObject();
				answerObject.put("status", "success");
				answerObject.put("data", dataObject);
				System.out.println(answerObject.toString());
				
				// Successful replies are always sent as 200 with the JSON content type.
				ByteBuffer answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 200, HTTPContentType.APPLICATION_JSON);
				send(socketConnection, answer);
			} else {
				onAuthorizationFailed(socketConnection);
			}
		} else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
			logger.warn("Unsupported protocol - sending error");
			onWebSocket(socketConnection);
		} else {
			logger.warn("Unsupported protocol - closing connection");
			socketConnection.close();
		}
	}
	
	/**
	 * Handles server status request coming via HTTP
	 * 
	 * @param socketConnection Source channel through which request has came
	 * @param parameters all parameters from GET or POST that have came with URL
	 * @param address Return URL of that request
	 */
	public static void statusAction(ISocketConnection socketConnection,
			HashMap<String, String> parameters, URLAddress address) {
		if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {

			String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
			String method = socketConnection.getDraft().getConnectionDataHeaders().getMethod();
			String ipAddress = socketConnection.getTrueSocketAddress();

			if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
				// Only GET and PUT produce a reply. Any other method falls to the default branch
				// and nothing is sent back.
				switch (method) {
				case "GET":
					JSONObject dataObject = new JSONObject();
					dataObject.put("state", "running"); 
					dataObject.put("startDate", Main.getStartDate().getTime());
					
					JSONObject answerObject = new JSONObject();
					answerObject.put("status", "success");
					answerObject.put("data", dataObject);
					
					ByteBuffer answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 200, HTTPContentType.APPLICATION_JSON);
					send(socketConnection, answer);
					
					break;
					
				case "PUT":

					String data = socketConnection.getDraft().getPayload();
					// A missing or zero-length body is answered with a 500 reply and the message
					// "Empty payload". It never reaches the JSON parser.
					if (data != null && data.length() > 0) {
						try {
							// Unparseable JSON or an absent "command" key throws from org.json
							// here. The catch block below turns that into a "Payload malformed"
							// reply.
							JSONObject payloadJSON = new JSONObject(data);
							String command = payloadJSON.getString("command");
							
							switch (command) {
							case "restart":
								JSONObject dataObject2 = new JSONObject();
								dataObject2.put("command", "restart");
								
								JSONObject answerObject2 = new JSONObject();
								answerObject2.put("status", "success");
								answerObject2.put("data", dataObject2);
								
								// The confirmation is handed to send before Main.restart is
								// called. Swapping the two would restart without ever issuing a
								// reply.
								ByteBuffer answer2 = HTTPResponseBuilder.createPacket(answerObject2.toString(), 200, HTTPContentType.APPLICATION_JSON);
								send(socketConnection, answer2);
								
								logger.warn("Serer is restarting now!");
								
								Main.restart();
								
								break;
							case "shutdown":
								JSONObject dataObject3 = new JSONObject();
								dataObject3.put("command", "shutdown");
								
								JSONObject answerObject3 = new JSONObject();
								answerObject3.put("status", "success");
								answerObject3.put("data", dataObject3);
								
								ByteBuffer answer3 = HTTPResponseBuilder.createPacket(answerObject3.toString(), 200, HTTPContentType.APPLICATION_JSON);
								send(socketConnection, answer3);
								
								logger.warn("Serer is shutting down!");
								
								// System.exit(0) ends the JVM, so the break after it is never
								// reached.
								System.exit(0);
								break;
							// An unrecognised command is answered with a 500 reply. Neither
							// restart nor shutdown happens.
							default:
								logger.warn("Unknown command for Server status");
								
								JSONObject answerObjectEmpty = new JSONObject();
								answerObjectEmpty.put("status", "failed");
								answerObjectEmpty.put("message","Unknown command");
								
								ByteBuffer answerWrong = HTTPResponseBuilder.createPacket(answerObjectEmpty.toString(), 500, HTTPContentType.APPLICATION_JSON);
								socketConnection.send(answerWrong);
								break;
							}
						} catch (Exception e) {
							// This catches every exception thrown inside the try, including ones
							// from send or Main.restart. All of them are reported to the client as
							// a malformed payload.
							logger.warn("Payload for REST-API was malformed: " + e.getMessage());
							
							JSONObject answerObjectEmpty = new JSONObject();
							answerObjectEmpty.put("status", "failed");
							answerObjectEmpty.put("message","Payload malformed");
							
							ByteBuffer answerWrong = HTTPResponseBuilder.createPacket(answerObjectEmpty.toString(), 500, HTTPContentType.APPLICATION_JSON);
							socketConnection.send(answerWrong);
							
							// This break leaves the method switch, so the PUT case's own break is
							// not reached on this path.
							break;
						}
					} else {
						logger.warn("Payload for REST-API was empty");
						
						JSONObject answerObjectEmpty = new JSONObject();
						answerObjectEmpty.put("status", "failed");
						answerObjectEmpty.put("message","Empty payload");
						
						ByteBuffer answerWrong = HTTPResponseBuilder.createPacket(answerObjectEmpty.toString(), 500, HTTPContentType.APPLICATION_JSON);
						socketConnection.send(answerWrong);
						break;
					}
					// The PUT case ends here after a command reply or an error reply has been
					// sent.
					break;
				default:
					JSONObject answerObjectMethod = new JSONObject();
					answerObjectMethod.put("status", "failed");
					answerObjectMethod.put("message", "Method not allowed");

					ByteBuffer answerMethod = HTTPResponseBuilder.createPacket(answerObjectMethod.toString(), 405, HTTPContentType.APPLICATION_JSON);
					socketConnection.send(answerMethod);
					break;
				}
				
			} else {
				onAuthorizationFailed(socketConnection);
			}
			
		} else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
			logger.warn("Unsupported protocol - sending error");
			onWebSocket(socketConnection);
		} else {
			logger.warn("Unsupported protocol - closing connection");
			socketConnection.close();
		}
	}
	
	
	/**
	 * Handles server usage request coming via HTTP
	 * 
	 * @param socketConnection Source channel through which request has came
	 * @param parameters all parameters from GET or POST that have came with URL
	 * @param address Return URL of that request
	 */
	public static void usageAction(ISocketConnection socketConnection,
			HashMap<String, String> parameters, URLAddress address) {
		if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {

			// Getting source's authorization info and ip address for authorization
			String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
			String ipAddress = socketConnection.getTrueSocketAddress();

			if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
				
				// Putting all the reader thread pool data into its block
				int readersTotalCount = ThreadPoolManager.getReaderThreads().size();
				// For the reader, transport and worker pools, activeThreads is an average taken
				// from MetricAnalyser. For the writer pool it is a current count, so the four
				// values are not measured the same way.
				int readersAverageActiveCount = MetricAnalyser.getAverageReaderThreadCount();
				int readersAwaitingJobCount = 0; // Waiting Jobs don't have much sense for reader threadpool so we'll keep it zero
				
				JSONObject readerThreadPool = new JSONObject();
				readerThreadPool.put("threadPoolName", "reader");
				readerThreadPool.put("activeThreads", readersAverageActiveCount);
				readerThreadPool.put("totalThreads", readersTotalCount);
				readerThreadPool.put("awaitingTasks", readersAwaitingJobCount);
				readerThreadPool.put("tasksPerSecond", MetricAnalyser.getReaderCompletedJobsPerSecond());
			
				// Putting all the sender thread pool data into its block
				int sendersTotalCount = ThreadPoolManager.getSenderThreads().getPoolSize();
				int sendersCurrentActiveCount = MetricAnalyser.getCurrentSenderThreadCount();
				int sendersAwaitingJobCount = ThreadPoolManager.getSenderThreads().getAwaitingJobsCount();
				
				JSONObject writerThreadPool = new JSONObject();
				writerThreadPool.put("threadPoolName", "writer");
				writerThreadPool.put("activeThreads", sendersCurrentActiveCount);
				writerThreadPool.put("totalThreads", sendersTotalCount);
				writerThreadPool.put("awaitingTasks", sendersAwaitingJobCount);
				writerThreadPool.put("tasksPerSecond", MetricAnalyser.getSenderCompletedJobsPerSecond());
				
				// Putting all the transport thread pool data into its block
				int transportTotalCount = ThreadPoolManager.getTransportThreads().getPoolSize();
				int transportAverageActiveCount = MetricAnalyser.getAverageTransportThreadCount();
				int transportAwaitingJobCount = ThreadPoolManager.getTransportThreads().getAwaitingJobsCount();
				
				JSONObject transportThreadPool = new JSONObject();
				transportThreadPool.put("threadPoolName", "transport");
				transportThreadPool.put("activeThreads", transportAverageActiveCount);
				transportThreadPool.put("totalThreads", transportTotalCount);
				transportThreadPool.put("awaitingTasks", transportAwaitingJobCount);
				transportThreadPool.put("tasksPerSecond", MetricAnalyser.getTransportCompletedJobsPerSecond());
				
				// Putting all the worker thread pool data into its block
				int workerTotalCount = ThreadPoolManager.getWorkerThreads().getPoolSize();
				int workerAverageActiveCount = MetricAnalyser.getAverageWorkerThreadCount();
				int workerAwaitingJobCount = ThreadPoolManager.getWorkerThreads().getAwaitingJobsCount();
				
				JSONObject workerThreadPool = new JSONObject();
				workerThreadPool.put("threadPoolName", "worker");
				workerThreadPool.put("activeThreads", workerAverageActiveCount);
				workerThreadPool.put("totalThreads", workerTotalCount);
				workerThreadPool.put("awaitingTasks", workerAwaitingJobCount);
				workerThreadPool.put("tasksPerSecond", MetricAnalyser.getWorkerCompletedJobsPerSecond());

				// Putting thread pool data into an array
				JSONArray threadPoolArray = new JSONArray();
				// The pools appear in the response array in this order: worker, transport, writer,
				// reader. Each entry is labelled by threadPoolName.
				threadPoolArray.put(workerThreadPool);
				threadPoolArray.put(transportThreadPool);
				threadPoolArray.put(writerThreadPool);
				threadPoolArray.put(readerThreadPool);

				
				// Putting the all usage values into proper JSON object and putting it all together
				JSONObject dataObject = new JSONObject();
				dataObject.put("threadpools", threadPoolArray);
				dataObject.put("totalAllocatedMemory", MetricAnalyser.getTotalMemory());
				// The field named totalUsedMemory carries the average memory load, not a
				// point-in-time reading.
				dataObject.put("totalUsedMemory", MetricAnalyser.getAverageMemoryLoad());
				dataObject.put("CPULoad", MetricAnalyser.getAverageCPULoad());
				
				JSONObject answerObject = new JSONObject();
				answerObject.put("status", "success");
				answerObject.put("data", dataObject);
				
				ByteBuffer answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 200, HTTPContentType.APPLICATION_JSON);
				send(socketConnection, answer);
			} else {
				onAuthorizationFailed(socketConnection);
			}
			
		} else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
			logger.warn("Unsupported protocol - sending error");
			onWebSocket(socketConnection);
		} else {
			logger.warn("Unsupported protocol - closing connection");
			socketConnection.close();
		}
		
	}
	
	/**
	 * Handles server license request coming via HTTP
	 * 
	 * @param socketConnection Source channel through which request has came
	 * @param parameters all parameters from GET or POST that have came with URL
	 * @param address Return URL of that request
	 */
	public static void licenseAction(ISocketConnection socketConnection,
			HashMap<String, String> parameters, URLAddress address) {
		if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
			String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
			String ipAddress = socketConnection.getTrueSocketAddress();

			if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
				
				JSONObject dataObject = new JSONObject();
				// licenseStatus is the validity flag, and licenseState is reported alongside it as
				// a separate field.
				dataObject.put("licenseStatus", LicenseManager.isLicenseValid());
				dataObject.put("licenseState", LicenseManager.getLicenseState());
				// No licence data is held while none could be obtained, so the fields below are
				// left out. A licence that never expires (the developer one) has a null expireDate.
				if (LicenseManager.getClientLicense() != null) {
					dataObject.put("expireDate", LicenseManager.getClientLicense().getExpireDate() != null ? LicenseManager.getClientLicense().getExpireDate().getTime() : JSONObject.NULL);
					// A limit of -1 is reported as the string "Unlimited" and any other value as a
					// number. Each of these three fields can therefore arrive as either type.
					dataObject.put("maxBroadcasts", LicenseManager.getClientLicense().getMaxStreams() == -1 ? "Unlimited" : LicenseManager.getClientLicense().getMaxStreams() );
					dataObject.put("maxConnections", LicenseManager.getClientLicense().getMaxConnections() == -1 ? "Unlimited" : LicenseManager.getClientLicense().getMaxConnections() );
					dataObject.put("maxTranscoding", LicenseManager.getClientLicense().getMaxTranscoding() == -1 ? "Unlimited" : LicenseManager.getClientLicense().getMaxTranscoding() );
				}
				
				
				JSONObject answerObject = new JSONObject();
				answerObject.put("status", "success");
				answerObject.put("data", dataObject);
				
				
				ByteBuffer answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 200, HTTPContentType.APPLICATION_JSON);
				send(socketConnection, answer);
			} else {
				onAuthorizationFailed(socketConnection);
			}
		} else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
			logger.warn("Unsupported protocol - sending error");
			onWebSocket(socketConnection);
		} else {
			logger.warn("Unsupported protocol - closing connection");
			socketConnection.close();
		}
		
	}	
	
	// PRIVATE METHODS TO SEND PREDEFINED ERROR TEMPLATES
	
	private static void onAuthorizationFailed(ISocketConnection socketConnection) {
		String ipAddress = socketConnection.getTrueSocketAddress();
		// The caller's address is both logged and echoed in the reply, so the client can see which
		// address failed the whitelist.
		logger.warn("Unauthorized access: " + ipAddress + ", please check username/password and IPWhiteList");
		
		JSONObject answerObject = new JSONObject();
		answerObject.put("status", "failed");
		answerObject.put("message","Authorization failed");
		answerObject.put("ip", ipAddress);
		
		// 401 is the only status that reports failed authorization. Request-level failures in
		// statusAction use 500.
		ByteBuffer answer = HTTPResponseBuilder.createPacket(answerObject.toString(), 401, HTTPContentType.APPLICATION_JSON);
		socketConnection.send(answer);
	}
	
	/**
	 * WebSocket callers get a JSON packet with packetType "error", sent as a plain string rather
	 * than as an HTTP response packet.
	 */
	private static void onWebSocket(ISocketConnection socketConnection)	{
		JSONObject dataBlock = new JSONObject();
		dataBlock.put("description", "Action is not supported");
		
		JSONObject packetBlock = new JSONObject();
		packetBlock.put("packetType", "error");
		packetBlock.put("data", dataBlock);
		
		socketConnection.send(packetBlock.toString());
	}
}

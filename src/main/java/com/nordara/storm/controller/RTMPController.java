package com.nordara.storm.controller;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.drafts.Draft_RTMP;
import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.storm.AuthPublish;
import com.nordara.storm.configs.PublishAuthItem;
import com.nordara.storm.configs.app.rtmp.RTMPAuthType;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPAuthFrameBuilder;
import com.nordara.storm.server.sockets.wrappers.RTMPDefaultWrapper;
import com.nordara.storm.server.threads.SinglePacketSender;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.authorization.AuthMethod;
import com.nordara.utilities.strings.MD5Utilities;
import com.nordara.utilities.strings.QueryParser;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class RTMPController.
 */
public class RTMPController {

	/** The default salt. */
	private static String defaultSalt = "DxxcJA==";

	/** The default challenge. */
	private static String defaultChallenge = "adQEhI==";

	/** The opaque values sent with a challenge and not answered yet, with the time each was sent; each is good for one answer. */
	private static final ConcurrentHashMap<String, Long> issuedOpaques = new ConcurrentHashMap<>();

	/** The source of fresh opaque values. */
	private static final SecureRandom random = new SecureRandom();

	/** The logger. */
	private static Logger logger;

	/** The is ready. */
	private static volatile boolean isReady = false;

	/**
	 * Initializes the controller.
	 */
	public static void initialize() {
		logger = LogManager.getLogger(RTMPController.class);
		isReady = true;
	}

	/**
	 * On connect package.
	 *
	 * @param socketConnection the socket connection
	 * @param frame the RTMP frame
	 */
	public static void onConnectPackage(ISocketConnection socketConnection, IRTMPFrame frame) {
		if(!isReady) {
			socketConnection.close();
			return;
		}
		if(frame.getRTMPFrameType().equals(RTMPFrameType.COMMAND_AMF0)) {
			RTMPCommandAMF0Frame commandFrame = (RTMPCommandAMF0Frame)frame;
			String command = (String) commandFrame.getCommand().get(0);
			if(command.equals("connect")) {
				Amf0Object amf0Object = (Amf0Object) commandFrame.getCommand().get(2);
				String appName = (String) amf0Object.get("app");
				String filteredAppName = QueryParser.extractBase(appName);
				String cluster = (String) amf0Object.get("cluster");
				IApplication application = ApplicationManager.get(filteredAppName);
				if(application != null) {
					// Check for is cluster and authorisation in one method:
					if(authenticate(socketConnection, application, frame)) {
							logger.info("RTMP Authentication succeeded!");
					} else {
						logger.info("RTMP Auth failed for: "+socketConnection.getTrueSocketAddress());
					}
				} else {
					socketConnection.close();
					logger.warn("Disconnecting RTMP User (no such application)");
				}
			} else {
				logger.warn("Disconnecting RTMP User (expected connect message)");
				socketConnection.close();
			}
		} else {
			logger.warn("Disconnecting RTMP User (expected Command AMF0 frame)");
			socketConnection.close();
		}
	}

	/**
	 * Authenticate - a big method with a horrible complexity which is able to authenticate streamers and publishers using different authentication
	 * methods and also detects Storm clusters
	 *
	 * @param socketConnection the socket connection
	 * @param application the application
	 * @param frame the RTMP frame
	 * @return true, if successful
	 */
	private static boolean authenticate(ISocketConnection socketConnection, IApplication application, IRTMPFrame frame) {
		Draft_RTMP draft = (Draft_RTMP)socketConnection.getDraft();
		Boolean isSuccess = false;
		RTMPDefaultWrapper wrapper = new RTMPDefaultWrapper(socketConnection,application);

		RTMPCommandAMF0Frame commandFrame = (RTMPCommandAMF0Frame)frame;
		Amf0Object amf0Object = (Amf0Object) commandFrame.getCommand().get(2);
		String appName = (String) amf0Object.get("app");
		String cluster = (String) amf0Object.get("cluster");
		String flvVer = (String) amf0Object.get("flashVer");
		if(flvVer != null && flvVer.equals("storm")) {
			cluster = "storm";
		}
		// The marker alone proves nothing: a cluster peer also brings the cluster secret
		if(cluster != null && cluster.equals("storm") && ClusterController.compareToSecret((String) amf0Object.get("secret"))) {
			// Boom you're in the room
			wrapper.setIfCluster(true);
			wrapper.setIfAuthorized(true);
			wrapper.initiate();
			return true;
		} else {
		if(application.getRTMPControllerSettings().getAuthSettings().getIfEnabled()) { // If in need for Authenticating publishing users
			// Parse authentication parameters from the query line
			HashMap<String,String> queryParameters = QueryParser.parseQuery(appName);
			// A connection that brings credentials is checked, whether or not it looks like a client
			if(!draft.wasChunkSizeChanged() && !application.getRTMPControllerSettings().getIfPlaybackAuthRequired() && queryParameters.isEmpty()) {
				logger.info("RTMP Authentication is required, but it's appearing to be a client - giving a free pass!");
				wrapper.initiate();
				isSuccess = true;
			} else	
			if(!queryParameters.isEmpty()) {
				RTMPAuthType authType = application.getRTMPControllerSettings().getAuthSettings().getType();
				HashMap<String,PublishAuthItem> userList = null;
				switch(authType) {
				case LOCAL: // Trust local publishers
					userList = application.getRTMPControllerSettings().getAuthSettings().getAuthUserItems();
					break;
				case GLOBAL: // Trust global publishers
					userList = AuthPublish.getAuthUserItems();
					break;
				default:
					break;
			}
			if(queryParameters.get("token") != null) { // Token
				HashMap<String,String> parameters = QueryParser.parseQuery(appName);
				String token = parameters.get("token");
				if(!authType.equals(RTMPAuthType.LOCAL) && !authType.equals(RTMPAuthType.GLOBAL)) { // if authType doesn't matter (auth and save)
					logger.info("RTMP Token Auth login (pre-saved)");
					wrapper.setAuthData(new AuthData(token));
					wrapper.setIfAuthorized(true);
					wrapper.initiate();
					return true;
				} else { // else verify
					if(checkForToken(userList, application, token)) {
						logger.info("RTMP Token Auth login is successful!");
						wrapper.setIfAuthorized(true);
						wrapper.initiate();
						return true;
					} else {
						// Send auth failure
						sendMessageAndClose(socketConnection, RTMPAuthFrameBuilder.createAMF0ConnectTokenReject1Frame(3, 0));
						return false;
					}
				}
			} else if(queryParameters.get("username") != null && queryParameters.get("password") != null) { //Pure Credentials next
				String clientUsername = queryParameters.get("username");
				String clientPassword = queryParameters.get("password");
				if(authType.equals(RTMPAuthType.LOCAL) || authType.equals(RTMPAuthType.GLOBAL)) { // verify against the user list
					if(checkForPureCredentials(userList, application, clientUsername, clientPassword)) {
						logger.info("RTMP Pure Credential Auth login for user: "+clientUsername+" is successful!");
						wrapper.setAuthData(new AuthData(clientUsername,clientPassword,AuthMethod.CREDENTIALS));
						wrapper.setIfAuthorized(true);
						wrapper.initiate();
						return true;
					} else {
						// Send auth failure
						sendMessageAndClose(socketConnection, RTMPAuthFrameBuilder.createAMF0ConnectCredentialsReject1Frame(3, 0));
						return false;
					}
				} else { // else just save (isn't Local or Global)
					if(authType.equals(RTMPAuthType.MANAGED)) {
						logger.info("RTMP Pure Credential (Managed) Auth login for user: "+clientUsername+" is successful!");
						wrapper.setAuthData(new AuthData(clientUsername,clientPassword,AuthMethod.CREDENTIALS));
						wrapper.setIfAuthorized(true);
						wrapper.initiate();
					} else {
						logger.info("RTMP Pure Credential Auth login for user: "+clientUsername+" (pre-saved)");
						wrapper.setAuthData(new AuthData(clientUsername,clientPassword,AuthMethod.CREDENTIALS));
						wrapper.setIfAuthorized(true);
						wrapper.initiate();
					}
					return true;
					
				}
			}
			if(queryParameters.get("authmod") != null) {
				if(queryParameters.get("authmod").equals("adobe")) {
					if(queryParameters.get("response") == null) { // Stage 1 - send the challenge
						// Needs "user" parameters for authentication
						HashMap<String, String> parameters = QueryParser.parseQuery(appName);
						if(parameters.get("user") == null) {
							logger.warn("Error while Authenticating RTMP (Adobe) at stage 1 - no \"user\" parameter");
							socketConnection.close();
							return false;
						}
						wrapper.setIfAuthorizing(true);
						// A fresh opaque, four random bytes in Base64 like the salt, so that an answer cannot be replayed; one not answered within a minute lapses
						byte[] opaqueBytes = new byte[4];
						random.nextBytes(opaqueBytes);
						String opaque = Base64.getEncoder().encodeToString(opaqueBytes);
						issuedOpaques.values().removeIf(sentAt -> sentAt < System.currentTimeMillis() - 60000);
						issuedOpaques.put(opaque, System.currentTimeMillis());
						// Send auth failure with parameters
						sendMessage(socketConnection, RTMPAuthFrameBuilder.createAMF0ConnectAdobeReject2Frame(3, 0,parameters.get("user"), defaultSalt, defaultChallenge, opaque));	
					} 
					if(queryParameters.get("response") != null) { // Stage 2
						// Needs "user" parameter for authentication
						String user = queryParameters.get("user");
						if(user == null || user.isEmpty()) {
							logger.warn("Error while Authenticating RTMP (Adobe) at stage 2 - no \"user\" parameter");
							socketConnection.close();
							return false;
						}
						// Needs "challenge" parameter for authentication
						String challenge = queryParameters.get("challenge");
						if(challenge == null || challenge.isEmpty()) {
							logger.warn("Error while Authenticating RTMP (Adobe) at stage 2 - no \"challenge\" parameter");
							socketConnection.close();
							return false;
						}
						// Needs "opaque" parameter for authentication
						String opaque = queryParameters.get("opaque");
						if(opaque == null || opaque.isEmpty()) {
							logger.warn("Error while Authenticating RTMP (Adobe) at stage 2 - no \"opaque\" parameter");
							socketConnection.close();
							return false;
						}
						// The opaque must be one this server sent, and it is used up here
						if(issuedOpaques.remove(opaque) == null) {
							logger.warn("Error while Authenticating RTMP (Adobe) at stage 2 - the \"opaque\" was not sent by this server or was used before");
							socketConnection.close();
							return false;
						}
						// Need "response" parameter for authentication
						String response = queryParameters.get("response");
						if(response == null || response.isEmpty()) {
							logger.warn("Error while Authenticating RTMP (Adobe) at stage 2 - no \"response\" parameter");
							socketConnection.close();
							return false;
						}
						if(!authType.equals(RTMPAuthType.LOCAL) && !authType.equals(RTMPAuthType.GLOBAL)) { // if authType doesn't matter (auth and save)
							wrapper.setAuthData(new AuthData(user,defaultSalt,challenge,opaque,response));
							wrapper.setIfAuthorized(true);
							wrapper.initiate();
							return true;
						} else { // else verify
							if(checkForAdobeUser(userList, application, user, defaultSalt, challenge, opaque,response)) {
								wrapper.setIfAuthorized(true);
								wrapper.initiate();
								return true;
							} else {
								// Send auth failure
								sendMessageAndClose(socketConnection, RTMPAuthFrameBuilder.createAMF0ConnectCredentialsReject1Frame(3, 0));
							}
						}
					}
				}
			}
		} else {
		if(!wrapper.getIfAuthorizing()) {
			logger.info("No parameters for any kind of authorisation method, forcing!");
			wrapper.setIfAuthorizing(true);
			//Send auth failure
			sendMessageAndClose(socketConnection, RTMPAuthFrameBuilder.createAMF0ConnectAdobeReject1Frame(3, 0));
		} else {
			logger.warn("Error no parameters for any kind of authorisation method");
		}
		}
		} else { // No RTMPAuth needed
			logger.info("No RTMP Authentication required, giving a free pass!");
			wrapper.initiate();
			isSuccess = true;
		}
		}
		return isSuccess;
		
	}

	/**
	 * Check for Adobe user by algorithm.
	 *
	 * @param userList the user list
	 * @param application the application
	 * @param username the username
	 * @param salt the salt
	 * @param challenge the challenge
	 * @param opaque the opaque
	 * @param response the response
	 * @return true, if successful
	 */
	private static boolean checkForAdobeUser(HashMap<String,PublishAuthItem> userList, IApplication application, String username, String salt, String challenge, String opaque, String response) {
		PublishAuthItem user = userList.get(username);
		Boolean result = false;
		if(user != null) {
			try {
				String part1 = MD5Utilities.MD5ToString(user.getUsername()+salt+user.getPassword());
				String part2 = MD5Utilities.MD5ToString(part1+opaque+challenge);
				if(response.equals(part2)) {
					result = true;
				} else {
					logger.warn("Incorrect password for user \""+username+"\" for \""+application.getName()+"\" application!");
				}
			} catch(Exception e) {
				logger.warn("Error while encrypting MD5: "+e.getMessage());
			} 
		} else {
			logger.warn("No user \""+username+"\" for \""+application.getName()+"\" application authentication was found");
		}
		return result;
	}

	/**
	 * Check for token is in the list.
	 *
	 * @param tokenList the token list
	 * @param application the application
	 * @param token the token
	 * @return true, if successful
	 */
	private static boolean checkForToken(HashMap<String,PublishAuthItem> tokenList, IApplication application, String token) {
		PublishAuthItem tokenItem = tokenList.get(token);
		Boolean result = false;
		if(tokenItem != null) {
			result = true;
		} else {
			logger.warn("No matching token for: "+application.getName()+" application authentication was found");
		}
		return result;
	}

	/**
	 * Check for pure credentials.
	 *
	 * @param userList the user list
	 * @param application the application
	 * @param username the username
	 * @param password the password
	 * @return true, if successful
	 */
	private static boolean checkForPureCredentials(HashMap<String,PublishAuthItem> userList, IApplication application, String username, String password) {
		PublishAuthItem userAuthItem = userList.get(username);
		Boolean result = false;
		if(userAuthItem != null) {
			if(userAuthItem.getPassword().equals(password)) {
				result = true;
			} else {
				logger.warn("User: "+username+" password for: "+application.getName()+" application authentication does not match");
				result = false;
			}
		} else {
			logger.warn("Username: "+username+" for: "+application.getName()+" application authentication was not found");
		}
		return result;
	}

	/**
	 * Send message.
	 *
	 * @param socketConnection the socket connection
	 * @param frame the RTMP frame
	 */
	private static void sendMessage(ISocketConnection socketConnection, IRTMPFrame frame) {
		ThreadPoolManager.getSenderThreads().execute(new SinglePacketSender(socketConnection, frame));
	}

	/**
	 * Send message and close.
	 *
	 * @param socketConnection the socket connection
	 * @param frame the RTMP frame
	 */
	private static void sendMessageAndClose(ISocketConnection socketConnection, IRTMPFrame frame) {
		SinglePacketSender sender = new SinglePacketSender(socketConnection, frame);
		sender.setCloseOnEnd(true);
		ThreadPoolManager.getSenderThreads().execute(sender);
	}
}

/*
 * Runs the streaming service's network front end. initialize opens one HostSocketUnit per
 * virtual-host setting and builds the URL router with every controller's routes, and the static
 * onOpen, onMessage, onClose and onError callbacks then dispatch connection events by protocol.
 * HTTP requests are routed on the calling thread, while most WebSocket and RTMP traffic, closes
 * and errors are queued on the worker pool from ThreadPoolManager, so that pool must exist before
 * traffic arrives. The same socketUnits list is used to throttle new connections, to replace a
 * single unit and to shut all units down.
 */
package com.nordara.storm.server;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketServerFactory;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.drafts.Draft_HTTP;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.websockets.framing.IWebSocketFrame;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;
import com.nordara.sockets.server.DefaultSSLWebSocketServerFactory;
import com.nordara.sockets.server.DefaultWebSocketServerFactory;
import com.nordara.storm.Config;
import com.nordara.storm.configs.VHostSettings;
import com.nordara.storm.controller.AdminController;
import com.nordara.storm.controller.CPanelController;
import com.nordara.storm.controller.ClusterController;
import com.nordara.storm.controller.DebugController;
import com.nordara.storm.controller.DefaultController;
import com.nordara.storm.controller.H5liveController;
import com.nordara.storm.controller.RTMPController;
import com.nordara.storm.controller.RestController;
import com.nordara.storm.controller.ShowupController;
import com.nordara.storm.controller.StormController;
import com.nordara.storm.server.router.StormRouter;
import com.nordara.storm.server.threads.executors.CloseEventExecutor;
import com.nordara.storm.server.threads.executors.ErrorEventExecutor;
import com.nordara.storm.server.threads.executors.RTMPPacketExecutor;
import com.nordara.storm.server.threads.executors.WSPacketExecutor;
import com.nordara.urlrouter.URLAddress;
import com.nordara.urlrouter.element.RouteCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The central class for the Streaming Server service
 */
public class StormStreamingServer
{
	private static ArrayList<HostSocketUnit> socketUnits;
	private static StormRouter router;
	/**
	 * Set in initialize under HostSocketUnit's logger name and null until then, so every other
	 * method expects initialize to have run.
	 */
	private static Logger logger;


	// StandBy Processor Control
	private static boolean isSocketAccessEnabled=true;
	

	public static void initialize()
	{

		logger=LogManager.getLogger(HostSocketUnit.class);
		socketUnits=new ArrayList<>();
		// A vhost whose unit fails to build can add null here, so setAccessForUpcomingConnections
		// and replaceServer check each entry for null.
		for(int i=0;i<Config.getVHostSettings().size();i++)
		{
			HostSocketUnit socketUnit=createSocketUnit(Config.getVHostSettings().get(i));
			socketUnits.add(socketUnit);
		}//end for
		
		// Fallback routes for unknown paths, overload and the root path are set before the
		// controllers add their own routes.
		router=new StormRouter();
		router.setDefault404(new RouteCallback(DefaultController.class,"unknownAction"));
		router.setDefault503(new RouteCallback(DefaultController.class, "overloadAction"));
		router.setHomeRoute(new RouteCallback(DefaultController.class,"homeAction"));
		
		DebugController.initialize(router);
		DefaultController.initialize(router);
		CPanelController.initialize(router);
		H5liveController.initialize(router);
		StormController.initialize(router);
		ClusterController.initialize(router);
		RestController.initialize(router);
		AdminController.initialize(router);
		ShowupController.initialize(router);
		// RTMPController takes no router, since RTMP connections are not dispatched through URL
		// routes in this class.
		RTMPController.initialize();
		
		
	}
	
/******************************************************************************/
/******************************************************************************/

	/**
	 * Called when connection with a client is established
	 * @param conn
	 * @param handshake
	 */
	public static void onOpen(ISocketConnection conn,IClientHandshake handshake)
	{
		// The remote address's host name becomes the domain part of the URLAddress the router
		// matches against.
		String resource=conn.getResourceDescriptor();
		String domain=conn.getRemoteSocketAddress().getHostName();
		

		logger.info("New "+conn.getDraft().getProtocolType()+" connection: "+conn.getTrueSocketAddress());

		// Only HTTP and WebSocket connections are routed on open; any other protocol type, such as
		// RTMP, is only logged here.
		switch(conn.getDraft().getProtocolType())
		{
			case HTTP:
			{
				try
				{
					URLAddress address=new URLAddress(DataProtocol.HTTP,domain, resource);
					router.proceed(conn, address);
				}
				catch(Exception ex)
				{
					// Routing failures are only logged; nothing here closes the connection.
					logger.error("Error on HTTP Open: "+ex.getMessage(), ex);
				}
			}
			break;
			case WEBSOCKETS:
			{
				try
				{
					URLAddress address=new URLAddress(DataProtocol.WEBSOCKETS,domain, resource);
					router.proceed(conn, address);
				}
				catch(Exception ex)
				{
					logger.error("Error on WebSocket Open: "+ex.getMessage(), ex);
				}
			}
			break;
		}//end switch
		
	}
	
	/**
	 * Called when a message is received from a client
	 * @param conn
	 * @param frame
	 * @param dataProtocol
	 */
	public static void onMessage(ISocketConnection conn, IFramedata frame,DataProtocol dataProtocol)
	{
		
		
		switch(dataProtocol)
		{
			//handle as HTTP
			case HTTP:
			{
				// array() decodes the buffer's whole backing array as UTF-8 text, not just its
				// position-to-limit range.
				String message=new String(frame.getPayloadData().array(),StandardCharsets.UTF_8);
				// The new request's headers are written into the connection first, so the resource
				// descriptor read next belongs to this message rather than the one the connection
				// opened with.
				Draft_HTTP.updateConnectionDataHeaders(conn, message);
				String resource=conn.getResourceDescriptor();
				String domain=conn.getRemoteSocketAddress().getHostName();
				try
				{
					URLAddress address=new URLAddress(DataProtocol.HTTP,domain, resource);
					router.proceed(conn, address);
				}
				catch(Exception ex)
				{
					logger.error("Error on open: "+ex.getMessage(), ex);
				}
			}
			break;
			case WEBSOCKETS:
			{
				// Frames on a WebSocket connection are assumed to be IWebSocketFrame; the cast
				// throws ClassCastException for any other frame type.
				IWebSocketFrame webSocketFrame=(IWebSocketFrame)frame;
				
				//hand off this packet to our Worker threads pool
				ThreadPoolManager.getWorkerThreads().execute(new WSPacketExecutor(conn, webSocketFrame));
			}
			break;
			case RTMP:
			{
				IRTMPFrame rtmpFrame=(IRTMPFrame)frame;
				if(rtmpFrame!=null)
				{
					// An attached socket application takes precedence, so a connection with both
					// an application and a wrapper still goes to RTMPPacketExecutor on a worker
					// thread.
					if(conn.hasSocketApplication())
					{
						//hand off this packet to our Worker threads pool
						ThreadPoolManager.getWorkerThreads().execute(new RTMPPacketExecutor(conn,rtmpFrame));
					}//end if has socket app
					else if(conn.hasSocketWrapper())
					{
						// A connection with only a wrapper handles the frame synchronously on the
						// calling thread, bypassing the worker pool.
						ISocketWrapper socketWrapper=conn.getSocketWrapper();
						socketWrapper.onSocketMessage(frame);

					}//end if has socket wrapper
					else 
					{

						//hand off this packet to our Worker threads pool
						ThreadPoolManager.getWorkerThreads().execute(new RTMPPacketExecutor(conn,rtmpFrame));
					}
				}//end if frame is not null
			}
			break;
		}//end switch
	}
	
	
	/**
	 * Called when connection with a client goes down
	 * @param conn
	 * @param code
	 * @param reason
	 * @param remote
	 */
	public static void onClose(ISocketConnection conn,int code, String reason, boolean remote)
	{
		// Close events for HTTP connections, or for any protocol other than WebSocket and RTMP,
		// are ignored.
		if(conn.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS))
		{
			//first deal wih connection
			if(conn.hasSocketApplication()==false && conn.hasSocketWrapper()==false)
			{
				logger.warn("Socket was closed, and no app was attached to it");
			}
			else
			{
				ThreadPoolManager.getWorkerThreads().execute(new CloseEventExecutor(conn, code, reason, remote));
			}
		}
		else if(conn.getDraft().getProtocolType().equals(DataProtocol.RTMP))
		{
			if(conn.hasSocketApplication()==false && conn.hasSocketWrapper()==false)
			{
				logger.warn("Socket was closed, and no app was attached to it");
			}
			else
			{
				ThreadPoolManager.getWorkerThreads().execute(new CloseEventExecutor(conn, code, reason, remote));
			}
		}
	}
	
	
	/**
	 * Called when there is an error with the connection
	 * @param conn
	 * @param ex
	 */
	public static void onError(ISocketConnection conn, Exception ex)
	{
		// Unlike onClose, errors are dispatched for every protocol, as long as an application or
		// wrapper is attached.
		if(conn.hasSocketApplication()==false && conn.hasSocketWrapper()==false)
		{
			logger.warn("Socket hit error, and no app was attached to it: "+ex.getMessage(), ex);
		}
		else
		{
			ThreadPoolManager.getWorkerThreads().execute(new ErrorEventExecutor(conn, ex));
		}
	}

/******************************************************************************/
/******************************************************************************/
	
	/**
	 * Creating a HostSocketUnit for a VHOST setting
	 * @param vHostSettings
	 * @return
	 */
	private static HostSocketUnit createSocketUnit(VHostSettings vHostSettings)
	{
		HostSocketUnit socketUnit=null;
		ISocketServerFactory serverFactory=null;
		
		try 
        {
			//check if we need the SSL version
			if(vHostSettings.isSSL())
			{
				// load up the key store
		    	KeyStore ks = KeyStore.getInstance("JKS");
		        
		        File kf = new File(vHostSettings.getCertificatePath());
		        try(FileInputStream kfStream=new FileInputStream(kf))
		        {
		        	ks.load(kfStream, vHostSettings.getCertificatePassword().toCharArray());
		        }
	
		        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		        kmf.init(ks, vHostSettings.getCertificatePassword().toCharArray());
	
		        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		        tmf.init(ks);

		        SSLContext sslContext = null;
		        sslContext = SSLContext.getInstance( "TLS" );
	            sslContext.init( kmf.getKeyManagers(), tmf.getTrustManagers(), null );
	
	            serverFactory=new DefaultSSLWebSocketServerFactory( sslContext );
			}
			else
			{
				serverFactory=new DefaultWebSocketServerFactory();
			}
	
			
			// If building the TLS context fails, no unit is constructed and null is returned; if
			// start throws, the unit whose start failed is still returned.
			socketUnit=new HostSocketUnit(vHostSettings);
			socketUnit.setWebSocketFactory(serverFactory);
			socketUnit.start();
			
        } 
        catch (FileNotFoundException e) 
        {
        	logger.error("Socket Unit Error :: FileNotFound: "+e.getMessage());
        }         
        catch (KeyStoreException e) 
        {
        	logger.error("Socket Unit Error :: KeyStoreException: "+e.getMessage());
        }         
        catch (UnrecoverableKeyException e) 
        {
        	logger.error("Socket Unit Error :: UnrecoverableKeyException: "+e.getMessage());
        } 
        catch (CertificateException e) 
        {
        	logger.error("Socket Unit Error :: CertificateException: "+e.getMessage());
        } 
        catch (IOException e) 
        {
        	logger.error("Socket Unit Error :: IOException: "+e.getMessage());
        } 
        catch (NoSuchAlgorithmException e) 
        {
	    	logger.error("Socket Unit Error :: NoSuchAlgorithmException: "+e.getMessage());
        }         
		catch(KeyManagementException e)
		{
	    	logger.error("Socket Unit Error :: KeyManagementException: "+e.getMessage());
		}
        catch(Exception e)
        {
        	// This catch-all means no Exception escapes, so the caller always gets a value,
        	// possibly null.
        	logger.error("Socket Unit Error :: Exception: "+e.getMessage(), e);
        }
		
		return socketUnit;
		
	}
	



	/**
	 * To disallow or restore new connections depending on thread pool saturation
	 * @param allowForNewConnections
	 */
	public static void setAccessForUpcomingConnections(boolean allowForNewConnections)
	{
		// Locks the socketUnits list itself, so initialize must already have created it; the early
		// return means a repeated value changes nothing and logs nothing.
		synchronized(socketUnits)
		{
			if(allowForNewConnections==isSocketAccessEnabled)
			{
				return;
			}
			
			isSocketAccessEnabled=allowForNewConnections;
			
			if(allowForNewConnections==false)
			{
				logger.warn("Restricting incoming connections due to Threadpools saturation");
			}
			else
			{
				logger.info("Restoring incoming connections due to low Threadpools saturation");
			}
			

			// Each non-null unit receives the new setting; null entries come from vhosts whose
			// unit failed to build.
			for(int i=0;i<socketUnits.size();i++)
			{
				if(socketUnits.get(i)!=null)
				{
					socketUnits.get(i).setAccessForUpcomingConnections(allowForNewConnections);
				}
			}
		}//end synchronized
	}
	
	/**
	 * Get the socket units for the current initialized instances of StormStreamingServer
	 * @return
	 */
	public static ArrayList<HostSocketUnit> getSocketUnits()
	{
		// Returns the live list, not a copy, so callers see later replacements made by
		// replaceServer.
		return socketUnits;
	}
	
	/**
	 * Replaces the socket unit with the given id by a newly created one
	 * @param id
	 */
	public static void replaceServer(int id)
	{
		// Only the first unit with a matching ID is replaced, and the list is walked without the
		// lock used by setAccessForUpcomingConnections.
		for(int i=0;i<socketUnits.size();i++)
		{
			if(socketUnits.get(i)!=null && socketUnits.get(i).getID()==id)
			{
				HostSocketUnit oldSocketUnit=socketUnits.get(i);
				// The new unit is built and started from the old unit's settings and put in its
				// slot before the old one is stopped; if creation fails before the unit exists,
				// the slot becomes null.
				HostSocketUnit newSocketUnit=createSocketUnit(socketUnits.get(i).getVHostSettings());
				socketUnits.set(i, newSocketUnit);
				
				try 
				{
					// Failures while stopping the old unit are ignored, since its replacement is
					// already in place.
					oldSocketUnit.stop();
				} 
				catch (IOException e) 
				{
				} 
				catch (InterruptedException e) 
				{
				}
				
				break;
				
			}//end if found
		}//end for
		
	}
	
	/**
	 * To shut down the service
	 */
	public static void shutdown()
	{
		// Stops each unit in turn; any exception, including one from a null entry, is swallowed so
		// the remaining units still get stopped.
		if(socketUnits!=null && socketUnits.size()>0)
		{
			for(int i=0;i<socketUnits.size();i++)
			{
				try
				{
					socketUnits.get(i).stop();
				}
				catch(Exception ex)
				{
					
				}
			}//end for
		}//end if
	}
}

package com.nordara.storm.server;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.SocketConnectionImpl;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;
import com.nordara.sockets.server.WebSocketServer;
import com.nordara.storm.configs.VHostSettings;

import java.net.InetSocketAddress;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The socket of one vhost: it listens on the vhost's host and port ("*" for every interface),
 * speaks the protocols the vhost lists and has its connections read by the reader threads of
 * ThreadPoolManager, which must be initialised first.
 */
public class HostSocketUnit extends WebSocketServer
{
	private static final AtomicInteger idCounter = new AtomicInteger();

	private final int id;
	private final VHostSettings vHostSettings;
	private volatile boolean isAccessAllowed = true;
	private final Logger logger;

	public HostSocketUnit(VHostSettings vHostSettings)
	{
		super(toAddress(vHostSettings), vHostSettings.getProtocols(), ThreadPoolManager.getReaderThreads());
		this.id = idCounter.incrementAndGet();
		this.vHostSettings = vHostSettings;
		this.logger = LogManager.getLogger(HostSocketUnit.class);
	}

	private static InetSocketAddress toAddress(VHostSettings vHostSettings)
	{
		if (vHostSettings.getHost().equals("*"))
		{
			return new InetSocketAddress(vHostSettings.getPort());
		}
		return new InetSocketAddress(vHostSettings.getHost(), vHostSettings.getPort());
	}

	public int getID()
	{
		return id;
	}

	public VHostSettings getVHostSettings()
	{
		return vHostSettings;
	}

	/**
	 * While access is not allowed, connections accepted from now on are answered by the 503 route.
	 */
	public void setAccessForUpcomingConnections(boolean allowForNewConnections)
	{
		this.isAccessAllowed = allowForNewConnections;
	}

	@Override
	protected SocketConnectionImpl createConnection(SocketChannel socket, ByteChannel channel)
	{
		SocketConnectionImpl connection = super.createConnection(socket, channel);
		connection.setAccessRestricted(!isAccessAllowed);
		return connection;
	}

	@Override
	protected void onStart()
	{
		logger.info("Socket unit " + id + " listening on " + vHostSettings.getHost() + ":" + getPort() + " | SSL: " + vHostSettings.isSSL() + " | " + vHostSettings.getLabeledProtocols());
	}

	// The unit hands its connections' events to StormStreamingServer.

	@Override
	public void onOpen(ISocketConnection conn, IClientHandshake handshake)
	{
		StormStreamingServer.onOpen(conn, handshake);
	}

	@Override
	public void onMessage(ISocketConnection conn, IFramedata frame, DataProtocol dataProtocol)
	{
		StormStreamingServer.onMessage(conn, frame, dataProtocol);
	}

	@Override
	public void onClose(ISocketConnection conn, int code, String reason, boolean remote)
	{
		StormStreamingServer.onClose(conn, code, reason, remote);
	}

	@Override
	public void onError(ISocketConnection conn, Exception ex)
	{
		StormStreamingServer.onError(conn, ex);
	}
}

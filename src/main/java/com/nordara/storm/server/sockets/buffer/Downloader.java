/*
 * Streams a fixed local file to a socket client as an HTTP chunked response. startDownload reads
 * the file into a 1 MiB buffer and hands each filled buffer to sendBufferToUser. That method
 * frames the buffer as a chunk, putting the response headers before the first one, then queues it
 * and sends it at once through sendPackets. A failed send sets sendFailed, which ends the read
 * loop; the stream is closed off with a zero-length chunk.
 */
package com.nordara.storm.server.sockets.buffer;

import com.nordara.sockets.ISocketApplication;
import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.SocketConnectionImpl;
import com.nordara.sockets.protocols.http.builders.ResponseHeaderBuilder;
import com.nordara.storm.server.sockets.packet.HTTPSimplePacket;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Downloader implements ISocketApplication{

	private ISocketConnection clientConnection;
	private int packetID = 0;
	private boolean sendFailed = false;
	/**
	 * Chunks wait here between framing and sending; sendPackets removes one per call.
	 */
	private BlockingQueue<HTTPSimplePacket> mp4PacketBuffer;

	public Downloader(ISocketConnection conn){
		
		clientConnection = conn;
		mp4PacketBuffer = new LinkedBlockingQueue<HTTPSimplePacket>();
		// The whole file is sent inside the constructor, before this object is registered as the
		// connection's socket application.
		startDownload();
		conn.setSocketApplication(this);
	}
	
	public void startDownload() {

		//Setup Filename
		File file = new File("/Users/jdoe/Desktop/test01.zip");
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
		int sequence = 0;

		//File reading
		try {

			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);

			// Fills the buffer and sends it to the user chunk by chunk
			while (!sendFailed && bis.available() > 0){

				try {
					// Pauses 100 ms on every loop pass, pacing the transfer.
					Thread.sleep(100);
				} catch (Exception e) {

				}

				// With 2.5 MiB left, the passes go: fill 1 MiB, send it, fill 1 MiB, send it, then
				// read the last 0.5 MiB and send it at once, five passes in all.
				if (buffer.remaining() >= bis.available()){
					buffer.put(bis.readNBytes(bis.available()));
					sequence++;
					sendBufferToUser(buffer);
					buffer.clear();
				} else if (buffer.remaining() < bis.available() ){

					if (buffer.remaining() == 0){
						sequence++;
						sendBufferToUser(buffer);
						buffer.clear();
					} else {
						buffer.put(bis.readNBytes(buffer.remaining()));
					}
				}
			}

			// A zero-length chunk ends the chunked response.
			if (!sendFailed && packetID > 0){
				// Sent only if at least one data chunk went out, because the response headers
				// travel with the first chunk.
				mp4PacketBuffer.add(new HTTPSimplePacket(ByteBuffer.wrap("0\r\n\r\n".getBytes())));
				sendPackets();
			}

			System.out.println("EMPTY");

		} catch (FileNotFoundException fnfe) {
			System.out.println("The specified file not found" + fnfe);
		} catch (IOException ioe) {
			System.out.println("I/O Exception: " + ioe);
		} finally {
			try {
				// Closing the buffered stream also closes the file stream beneath it, so one close
				// is enough.
				if (bis != null){
					bis.close();
				} else if (fis != null){
					fis.close();
				}
			} catch (IOException e) {
				System.out.println("I/O Exception: " + e);
			}
		}
	}
	
	private void sendBufferToUser(ByteBuffer buffer){
		
		ByteBuffer header = null;
		
		// Headers are built only for the first chunk, since packetID counts the chunks already
		// sent.
		if (packetID == 0){
			
			ResponseHeaderBuilder builder = new ResponseHeaderBuilder();
			builder.addHeader("Content-Type", "application/zip");
			builder.addHeader("status", "ok");
			builder.addHeader("accept-ranges", "bytes");
			builder.addHeader("Transfer-Encoding", "chunked");
			builder.addHeader("Cache-Control","no-cache, no-store, must-revalidate");
			builder.addHeader("Content-Encoding", "none");
			builder.addHeader("Connection", "close");
			builder.addHeader("access-control-allow-origin", "*");
			
			header = ByteBuffer.wrap(builder.getHeader());
		}

		// put(buffer) copies from position to limit, so the buffer is flipped first.
		buffer.flip();
		ByteBuffer finalPackage = null;
				
		if (header != null){
			
			// Chunked framing: hex length, CRLF, data, CRLF. The length is the number of filled
			// bytes, so a full 1048576-byte buffer gives "100000".
			ByteBuffer front = ByteBuffer.wrap(new String(Integer.toHexString(buffer.limit()) + "\r\n").getBytes());
			ByteBuffer end = ByteBuffer.wrap(new String("\r\n").getBytes());
			
			// Sized for exactly the headers, the hex size line, the filled bytes and the closing
			// CRLF; position(0) readies it for sending.
			finalPackage = ByteBuffer.allocate(buffer.limit() + header.array().length + front.array().length + end.array().length)
					.put(header).put(front.array()).put(buffer).put(end.array()).position(0);
			
		} else {
		
			System.out.println("buffer.array().length:" + buffer.array().length);
			
			ByteBuffer front = ByteBuffer.wrap(new String(Integer.toHexString(buffer.limit()) + "\r\n").getBytes());
			ByteBuffer end = ByteBuffer.wrap(new String("\r\n").getBytes());
			
			// Copies only the filled bytes of the buffer.
			finalPackage = ByteBuffer.allocate(buffer.limit() + front.array().length + end.array().length)
					.put(front.array()).put(buffer).put(end.array()).position(0);
		}

		mp4PacketBuffer.add(new HTTPSimplePacket(finalPackage));
		sendPackets();
		
		// Counted after sending, so the next call sees a nonzero ID and leaves the headers out.
		packetID++;
	}
	
	/**
	 * Appends the bytes from index 0 up to the buffer's current position to a fixed local file.
	 */
	private void saveBufferToFile(ByteBuffer buffer){
		
		FileOutputStream output = null;
		
		try {

			byte[] data = new byte[buffer.position()];
			buffer.rewind();
			buffer.get(data);
			
			output = new FileOutputStream("/Users/jdoe/Desktop/abc.zip", true);
			output.write(data);

		} catch (IOException e) {
			System.out.println("IOError Recorder:: " + e.getMessage());
		} catch (Exception e) {
			System.out.println("Exception Recorder:: " + e.getMessage());
		}
	}

	/**
	 * Sends at most one queued packet per call. A false from send() stops the download.
	 */
	public void sendPackets(){

		if (!mp4PacketBuffer.isEmpty()){

			try {
				
				if (!mp4PacketBuffer.take().send(clientConnection)){
					System.out.println("uuu");
					// The read loop checks this flag on each pass and stops, and the final empty
					// chunk is then skipped too.
					sendFailed = true;
				}
				
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	@Override
	public void onSocketMessage(ISocketConnection conn, String message) {
		System.out.println("coś gada..." + message);
	}

	@Override
	public void onSocketMessage(ISocketConnection conn, ByteBuffer blob) {
		
	}

	@Override
	public void onSocketClose(ISocketConnection ws, int code, String reason, boolean remote) {
		System.out.println("++close");
	}

	@Override
	public void onSocketClosing(ISocketConnection ws, int code, String reason, boolean remote) {
		System.out.println("++closing");
	}

	@Override
	public void onSocketError(SocketConnectionImpl conn, Exception e) {
		
		System.out.println("++error: " + e.getMessage());
	}
}

package com.nordara.sockets.protocols.websockets.framing;

import com.nordara.sockets.enums.Opcode;
import com.nordara.sockets.protocols.DataProtocol;

import java.nio.ByteBuffer;

/**
 * What every WebSocket frame holds: its opcode, whether it ends its message (fin), the masking
 * flag and its payload (empty until set).
 */
public abstract class WebSocketFrame implements IWebSocketFrame {
	private final Opcode opcode;
	private boolean fin = true;
	private boolean transferemasked = false;
	private ByteBuffer payload = ByteBuffer.allocate(0);

	protected WebSocketFrame(Opcode opcode) {
		this.opcode = opcode;
	}

	@Override
	public Opcode getOpcode() {
		return opcode;
	}

	public boolean isFin() {
		return fin;
	}

	public void setFin(boolean fin) {
		this.fin = fin;
	}

	/**
	 * The flag is kept, but the draft decides the masking by its role: a client masks every frame,
	 * a server none (RFC 6455).
	 */
	public boolean isTransferemasked() {
		return transferemasked;
	}

	public void setTransferemasked(boolean transferemasked) {
		this.transferemasked = transferemasked;
	}

	@Override
	public ByteBuffer getPayloadData() {
		return payload;
	}

	public void setPayload(ByteBuffer payload) {
		this.payload = payload;
	}

	/**
	 * The same as setPayload; the payload is framed from its position to its limit.
	 */
	public void setPayloadData(ByteBuffer payload) {
		setPayload(payload);
	}

	@Override
	public DataProtocol getDataProtocol() {
		return DataProtocol.WEBSOCKETS;
	}
}

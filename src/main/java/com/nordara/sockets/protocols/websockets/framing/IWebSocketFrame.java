package com.nordara.sockets.protocols.websockets.framing;

import com.nordara.sockets.enums.Opcode;
import com.nordara.sockets.framing.IFramedata;

/**
 * One WebSocket frame; a message's fragments reach the wrappers joined as one frame.
 */
public interface IWebSocketFrame extends IFramedata {
	Opcode getOpcode();
}

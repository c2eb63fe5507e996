package com.nordara.sockets.extensions;

import com.nordara.sockets.exceptions.InvalidDataException;
import com.nordara.sockets.framing.IFramedata;

/**
 * Interface providing the ability to implement the websocket protocol extensions
 * <p>
 * When ever the protocol is to be extended the WebSocket connection will ask for an instance of IExtension in order to work with an implementation of the desired proposal.
 * <p>
 * The methods inside this Interface therefore have to represent what an instance of an IExtension need to have to ensure proper workflow within the Websocket connection.
 */
public interface IExtension {

	/**
	 * Checks if the received frame is valid with the given extension.
	 * @param frame the frame provided by the ineer workflow of the websocket connection when receiving a frame.
	 * @throws InvalidDataException when the frame is not valid
	 */
	void isFrameValid(IFramedata frame) throws InvalidDataException;

	/**
	 * Decodes the given frame.
	 * @param frame the frame to decode
	 * @throws InvalidDataException when decoding causes an error
	 */
	void decodeFrame(IFramedata frame) throws InvalidDataException;

	/**
	 * Encodes the given frame.
	 * @param frame the frame to encode.
	 */
	void encodeFrame(IFramedata frame);

	/**
	 * Is widely used to extend the initial offer of the server if this extension is used with it.
	 * <p>
	 * By offering this extension to the client it ensures the right to use this extension.
	 * @param inputExtension the single provided extension from the client(received on handshake)
	 * @return true if the extension was accepted, false to indicate a failed negotiation
	 */
	boolean acceptProvidedExtensionAsServer(String inputExtension);

	/**
	 * During the startup phase(the creation of a WebSocketClient) the extension is asked to return the wanted extension. If the extension is accepted by the server it will be returned in the handshake phase.<br>
	 * However, if the server accepted more than one extension, the ExtensionHandshakeFactory will decide which will be used.
	 * <p>
	 * If one extension is returned the server must support at least one of those.
	 *
	 * @param inputExtension one of the client offered extensions
	 * @return true if the extension was accepted, otherwise false
	 */
	boolean acceptProvidedExtensionAsClient(String inputExtension);

	/**
	 * Is used to provide a string to identify an extension.(Will be sent in the handshake to ensure the establishment of the right extension to use)
	 *
	 * @return the identifier of this extension
	 */
	String getProvidedExtensionAsClient();

	/**
	 * Is used to provide a string to identify an extension.(Will be sent in the handshake to ensure the establishment of the right extension to use)
	 *
	 * @return the identifier of this extension
	 */
	String getProvidedExtensionAsServer();

	/**
	 * Is required to return a copy of the particular instance of the subclass of IExtension(The specific implementation of this interface). The Extension handshake factory will be asked to gen a instance of a particular extension subclass which represents the extensionHandshake given by the server.
	 * <p>
	 * A particular extension could basis its functionality on values collected during the handshake(follow parameter e.g.). For that reason the Extension handshake factory has to produce for every extension used in a WebSocket connection a specific instance to ensure the required execution of their methods.
	 * <p>
	 * Don't copy the servers latent data to the new instance but the real construction values focused.
	 * @return a copy of the subcalss of this instance
	 */
	IExtension copyInstance();

	/**
	 * Takes no input and returns nothing, so whatever it resets can only be state held by the
	 * implementing instance itself. This is kept apart from copyInstance, which must build a new
	 * instance from construction values rather than latent data. If an implementation's copy
	 * shares mutable fields with the original, this call affects both.
	 */
	void reset();

	/**
	 * @return the resourceDescriptor specific for the particular subclass of the IExtension interface
	 */
	@Override
	String toString();

}

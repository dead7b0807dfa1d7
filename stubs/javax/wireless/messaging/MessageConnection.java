/*
 * Stand-in for the WMA (JSR 120) MessageConnection type, which no registry serves for
 * MicroEmulator. Only the members the game calls are declared. MicroEmulator has no
 * "sms://" transport, so Connector.open fails before any of these is reached.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
	Message newMessage(String type);

	void send(Message message) throws IOException;
}

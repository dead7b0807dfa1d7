/*
 * Stand-in for the WMA (JSR 120) Message type, which no registry serves for MicroEmulator.
 * Only the member the game calls is declared.
 */
package javax.wireless.messaging;

public interface Message
{
	void setAddress(String address);
}

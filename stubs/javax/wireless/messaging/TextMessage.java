/*
 * Stand-in for the WMA (JSR 120) TextMessage type, which no registry serves for MicroEmulator.
 * Only the member the game calls is declared.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
	void setPayloadText(String text);
}

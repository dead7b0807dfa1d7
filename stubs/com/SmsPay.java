/*
 * Stand-in for the SMS billing SDK's callback interface (com.SmsPay), which is not
 * served by any registry. Only the members the game implements are declared.
 */
package com;

import javax.microedition.lcdui.Graphics;

public interface SmsPay
{
	/** The result of a payment: 1 paid, 0 failed or cancelled. */
	void updateSmsPay(int state);

	void drawOther(Graphics g);

	void keyPointerOther();
}

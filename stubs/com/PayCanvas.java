/*
 * Stand-in for the SMS billing SDK's pay screen (com.PayCanvas), which is not served by
 * any registry. Billing is not rebuilt: this screen shows the item asked for and always
 * answers unpaid. Any key hands the failure code to the game and gives it back the display.
 */
package com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class PayCanvas extends Canvas
{
	private final MIDlet midlet;
	private final SmsPay listener;
	private String itemName = "";
	private int price;
	private int textColor = 0xFFFFFF;
	private int backColor;

	public PayCanvas(MIDlet midlet, SmsPay listener, String channel, String appName, String version,
			String storeName, int width, int height, boolean flagA, boolean flagB)
	{
		this.midlet = midlet;
		this.listener = listener;
	}

	public void paySms(boolean confirm, int itemId, String name, String description, int price, int textColor,
			int backColor, char lineSeparator, String payCode, String count, boolean silent, String serviceNumber)
	{
		this.itemName = name;
		this.price = price;
		this.textColor = textColor;
		this.backColor = backColor;
		repaint();
	}

	protected void paint(Graphics g)
	{
		g.setColor(backColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(textColor);
		g.drawString(itemName + " " + price, 4, 4, Graphics.TOP | Graphics.LEFT);
		g.drawString("No SMS service: not paid", 4, 24, Graphics.TOP | Graphics.LEFT);
		listener.drawOther(g);
	}

	protected void keyPressed(int keyCode)
	{
		listener.keyPointerOther();
		listener.updateSmsPay(0);
		Display.getDisplay(midlet).setCurrent((Displayable) listener);
	}
}

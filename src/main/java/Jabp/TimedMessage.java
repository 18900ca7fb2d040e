package Jabp;

//  TimedMessage class - show message at the top of the frame for a few seconds

class TimedMessage extends java.awt.Component implements Runnable
{
    java.awt.Rectangle frameBounds, myBounds;
    java.awt.Label label;

    TimedMessage(String s)
    {
	label = new java.awt.Label(s, java.awt.Label.CENTER);
	java.awt.Font font = new java.awt.Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
	label.setFont(font);
	label.setBackground(new java.awt.Color(Jabp.jp.colorMessage));
	label.setForeground(new java.awt.Color(Jabp.jp.colorFont));

	java.awt.FontMetrics fontMetrics = label.getFontMetrics(font);

	// Placed as UntimedMessage places its label.
        Jabp.fm.setLayout(null);
        Jabp.fm.add(label, 0);
	frameBounds = Jabp.fm.getBounds();
	myBounds = label.getBounds();
	myBounds.x = frameBounds.width - fontMetrics.stringWidth(s)-25;
	myBounds.y = Jabp.fm.getInsets().top+5;
	myBounds.width = fontMetrics.stringWidth(s)+15;
	myBounds.height = Jabp.jp.fontSize + 5;
	label.setBounds(myBounds);
        Jabp.fm.show();
	Jabp.fm.setLayout(new java.awt.BorderLayout());

	// The caller goes on at once; the label goes after 2.5 s.
	new Thread(this).start();
    }

    public void run()
    {
	try {
	    Thread.sleep(2500);
	} catch (InterruptedException e) {}
	// A label that has already gone with its view is not removed again.
	Jabp.fm.remove(label);
	Jabp.fm.repaint();
    }
}

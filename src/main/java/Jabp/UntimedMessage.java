/*
 * Shows a message label near the top-right of the main frame until removeMessage takes it off.
 */
package Jabp;

//  UntimedMessage class - show message at the top of the frame

class UntimedMessage extends java.awt.Component
{    
    String message;
    java.awt.Rectangle frameBounds, myBounds;    
    java.awt.Label label;
    
    UntimedMessage(String s)
    {
	label = new java.awt.Label(s, java.awt.Label.CENTER);
	java.awt.Font font = new java.awt.Font(Jabp.jp.fontName, Jabp.jp.fontWeight, Jabp.jp.fontSize);
	label.setFont(font);
	label.setBackground(new java.awt.Color(Jabp.jp.colorMessage));
	label.setForeground(new java.awt.Color(Jabp.jp.colorFont));

	java.awt.FontMetrics fontMetrics = label.getFontMetrics(font);

        // Layout is switched off so setBounds holds, then restored to BorderLayout afterwards.
        Jabp.fm.setLayout(null);
        Jabp.fm.add(label, 0);
	frameBounds = Jabp.fm.getBounds();
	myBounds = label.getBounds();
	// Right edge lands 10 pixels inside the frame: with an 800-wide frame and 100-pixel text, x is
	// 675 and width 115.
	myBounds.x = frameBounds.width - fontMetrics.stringWidth(s)-25;
	myBounds.y = Jabp.fm.getInsets().top+5;
	myBounds.width = fontMetrics.stringWidth(s)+15;
	myBounds.height = Jabp.jp.fontSize + 5;	
	label.setBounds(myBounds);
        Jabp.fm.show();
	Jabp.fm.setLayout(new java.awt.BorderLayout());
    }
    
    void removeMessage()
    {
	 Jabp.fm.remove(label);
    }
}

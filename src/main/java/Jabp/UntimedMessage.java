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
	java.awt.Font font = new java.awt.Font(Jabp_2.jp.fontName, Jabp_2.jp.fontWeight, Jabp_2.jp.fontSize);
	label.setFont(font);
	label.setBackground(new java.awt.Color(Jabp_2.jp.colorMessage));
	label.setForeground(new java.awt.Color(Jabp_2.jp.colorFont));

	java.awt.FontMetrics fontMetrics = label.getFontMetrics(font);

        // A null layout lets setBounds take effect. BorderLayout is restored afterwards.
        Jabp_2.fm.setLayout(null);
        // Index 0 puts the label first among the frame's components, so AWT paints it above the
        // rest.
        Jabp_2.fm.add(label, 0);
	frameBounds = Jabp_2.fm.getBounds();
	myBounds = label.getBounds();
	// The label is right-aligned with its right edge 10 px inside the frame: x = width − text − 25
	// and width = text + 15.
	myBounds.x = frameBounds.width - fontMetrics.stringWidth(s)-25;
	myBounds.y = Jabp_2.fm.getInsets().top+5;
	myBounds.width = fontMetrics.stringWidth(s)+15;
	myBounds.height = Jabp_2.jp.fontSize + 5;	
	label.setBounds(myBounds);
        Jabp_2.fm.show();
	Jabp_2.fm.setLayout(new java.awt.BorderLayout());
    }
    
    void removeMessage()
    {
	 Jabp_2.fm.remove(label);
    }
}

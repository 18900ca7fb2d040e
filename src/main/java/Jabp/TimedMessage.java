package Jabp;

//  TimedMessage class - show message at the top of the frame for a few seconds

class TimedMessage extends UntimedMessage implements Runnable
{
    TimedMessage(String s)
    {
	super(s);
	// The caller goes on at once; the label goes after 2.5 s.
	new Thread(this).start();
    }

    public void run()
    {
	try {
	    Thread.sleep(2500);
	} catch (InterruptedException e) {}
	// A label that has already gone with its view is not removed again.
	removeMessage();
	Jabp.fm.repaint();
    }
}

/*
 * Background thread that, every 250 ms, advances the initial screen's throbber frame and repaints
 * it. While a connection exists but its status is not 2, it resets the status and retries
 * connecting. It ends when stopAnimation clears the volatile running flag, when no connection
 * exists, or once the status is 2.
 */
package unnamed;

final class AnimationTaskController extends Thread
{
	private final InitialScreen screen;
	private volatile boolean running;
	// throbber animation variables
	private int maxFrame;

	AnimationTaskController(final InitialScreen screen)
	{
		super();
		this.screen = screen;
		running = true;
		// show "throbber" animation
		maxFrame = 5;
	}

	public final void stopAnimation()
	{
		running = false;
	}

	public final void run()
    {
    	try
        {
	        while(running)
	        {
		        Thread.sleep(250);
				// Frames run from 0 to maxFrame and wrap: frame 5 goes to 0.
				InitialScreen.setThrobberFrame(screen, ((InitialScreen.getThrobberFrame(screen) < maxFrame) ? InitialScreen.getThrobberFrame(screen) + 1 : 0));
				if (running)
		    	{
					InitialScreen.repaintScreen(screen);
					if (AppController.getActiveConnection() != null)
					{
						InitialScreen.updateStatus(screen);
						if (InitialScreen.getConnectStatus() != 2)
						{
							InitialScreen.resetStatus(screen);
							AppController.retryConnect();
							continue;
						}
					}
					running = false;
		    	}
			}
        }
        catch (final OutOfMemoryError oome)
        {
        	AppController.handleOutOfMemory();
        }
        catch (final Throwable t)
	    {
	        ErrorLogger.log(t, "InitialScreen.AnimationTaskController.run()");
	    }
    }
}

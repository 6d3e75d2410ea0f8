package unnamed;

import java.util.TimerTask;

final class TimeoutTimerTask2 extends TimerTask 
{
    private final InitialScreen screen;

    TimeoutTimerTask2(final InitialScreen screen)
    {
        this.screen = screen;
    }

    public final void run()
    {
        try
        {
            // The state code picks the follow-up action when the timeout fires. Codes with no
            // case, such as 2, 11 or 13, do nothing.
            switch (InitialScreen.getStateCode())
            {
                case 0:
                	InitialScreen.dismissBusy(screen);
                	screen.display.proceed();
                break;

                case 1:
                	InitialScreen.dismissBusy(screen);
                	AppState.getConnection().getListener().onLoginSucceeded();
                break;

                // These states report login success without dismissing the busy indicator first.
                case 3:
                case 4:
                case 5:
                case 6:
                	AppState.getConnection().getListener().onLoginSucceeded();
                break;

                case 10:
                	InitialScreen.dismissBusy(screen);
                	ErrorLogger.setCallback((ServiceCallback) null);
                	screen.display.openScreen((short) 11, false);
                break;

                case 12:
                	InitialScreen.dismissBusy(screen);
                	ErrorLogger.setCallback((ServiceCallback) null);
                	screen.display.openScreen((short) 13, false);
                break;

                case 14:
                	InitialScreen.dismissBusy(screen);
                	ErrorLogger.setCallback((ServiceCallback) null);
                	screen.display.openScreen((short) 15, false);
                break;

                // Unlike the other error states, this one leaves the busy indicator showing and
                // opens screen 18, not 17.
                case 16:
                	ErrorLogger.setCallback((ServiceCallback) null);
                	screen.display.openScreen((short) 18, false);
                break;

                case 19:
                	InitialScreen.dismissBusy(screen);
                	ErrorLogger.setCallback((ServiceCallback) null);
                	screen.display.openScreen((short) 21, false);
                break;
            }
         }
        catch (final OutOfMemoryError oome)
        {
        	AppController.handleOutOfMemory();
        }
        catch (final Throwable t)
        {
            ErrorLogger.log(t, "InitialScreen.TimeoutTimerTask.run()");
        }
    }
}

/*
 * Carries out one kind of timed follow-up when a timer fires, chosen by the type given at
 * construction. Types 0 to 3 first check that AppState is in the expected state and do nothing
 * otherwise. Type 1 can schedule a type 2 task five seconds later, and type 3 completes a pending
 * login and may show a reminder. Types 4 and 5 reconnect or log out without checks, and types
 * outside 0 to 5 do nothing.
 */
package unnamed;

import java.util.TimerTask;

final class TimeoutTimerTask extends TimerTask {
    private short type;

    public final void run() {
        try {
            switch (this.type) {
                case 0: {
                    if (!AppState.isConnecting() && AppState.getState() == 4) {
                        AppState.onTimeout();
                    }
                    return;
                }

                case 1: {
                    if (AppState.getState() != 3) {
                        return;
                    }

                    // The retry is scheduled only when no reply is pending; the canvas shows a
                    // retry notice meanwhile.
                    if (AppState.getPendingReply() == null) {
                        AppState.setRetrying(true);
                        AppState.getTimer().schedule(new TimeoutTimerTask((short) 2), 5000);
                        AppCanvas.showRetryNotice();
                        return;
                    }

                    return;
                }

                case 2: {
                    if (AppState.getState() != 3) {
                        return;
                    }

                    RosterItem[] buddies = AppState.getBuddies();
                    if (buddies == null) {
                        return;
                    }

                    // Marks syncing, sends the buddy list under the default group's name, then
                    // runs the same timeout handling as type 0.
                    AppState.setSyncing(true);
                    AppState.sendContacts(buddies, AppState.getDefaultGroup().name, true);
                    AppState.onTimeout();
                    return;
                }

                case 3: {
                    if (!AppState.isLoginPending() || AppState.getState() != 5) {
                        return;
                    }

                    // Login completion: screens are reset, the pending flag is cleared and the
                    // session is started before the roster is refreshed; an empty roster gets its
                    // own handling.
                    AppCanvas.resetScreens();
                    AppState.setLoginPending(false);
                    AppState.setOnline(true);
                    AppState.startSession();
                    AppCanvas.refreshRoster();
                    if (AppState.getContactCount() <= 0) {
                        AppState.onEmptyRoster();
                    }

                    // Registered users see no reminders; others see at most one, with the
                    // first-online reminder taking precedence.
                    if (AppState.isRegistered()) {
                        return;
                    }

                    long time_since_first_online = System.currentTimeMillis() - AppState.firstOnlineTime;
                    long time_since_last_offline = System.currentTimeMillis() - AppState.lastOfflineTime;
                    // One day since first online, or no record yet.
                    if ((AppState.firstOnlineRecord == null && AppState.firstOnlineTime == 0L)
                            || time_since_first_online > 86400000L) {
                        ErrorLogger.showReminder(AppCanvas.getInstance());
                        return;
                    }

                    // Fourteen days since last offline, or no record yet.
                    if ((AppState.lastOfflineRecord == null && AppState.lastOfflineTime == 0L)
                            || time_since_last_offline > 1209600000L) {
                        ErrorLogger.showOfflineReminder(AppCanvas.getInstance());
                        return;
                    }

                    return;
                }

                case 4: {
                    AppState.setOnline(true);
                    AppState.getConnection().startConnecting();
                    AppCanvas.showConnecting(true);
                    return;
                }

                case 5: {
                    System.out.println("TIMEOUT LOGGING OUT !");
                    AppState.logout();
                    return;
                }

                default: {
                    break;
                }
            }
            return;
        } catch (OutOfMemoryError e) {
            AppCanvas.handleOutOfMemory();
        } catch (Throwable e) {
            ErrorLogger.log(e, "SessionController.TimeoutTimerTask.run()");
        }
    }

    public TimeoutTimerTask(short type) {
        this.type = type;
    }
}

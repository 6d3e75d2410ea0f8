/*
 * Runs the home roster screen: it owns the static contact list rosterList and the root menu, and
 * it reacts to stanzas, presence changes, dialog results and menu choices. getInstance creates one
 * instance on first use and caches it. Each menu row carries an action id in item.top, which
 * onMenuItemChosen dispatches on. Actions that need a confirmation store a code in pendingState,
 * which onDialogConfirmed or onDialogCancelled reads and then sets back to -1. Incoming iq and
 * other stanzas both go through onMessage, while onPaint and openNotifications turn pending
 * notices into a soft-key icon, a chooser popup or a direct screen.
 */
package unnamed;

import launcher.Launcher;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor registers this screen with AppState and as the BOSH listener. It becomes the
 * connection Listener only while a location request from action 97 is waiting.
 */
public final class RosterScreen extends BaseScreen implements DialogListener, BoshListener, PresenceListener, Listener {
   /**
    * Static, so static helpers such as addContact, selectInList and relayoutList reach the list
    * without an instance. onLoad replaces it with a new canvas each time it runs. addContact and
    * relayoutList use it without a null check, so onLoad must have run first.
    */
   public static ChatListCanvas rosterList;
   /**
    * Set only by getInstance. The public constructor does not set it.
    */
   private static RosterScreen instance;
   /**
    * The status icons are shared by every instance and loaded once in the constructor. The status
    * submenu of action 8 uses them.
    */
   private static Image awayIcon;
   private static Image dndIcon;
   private static Image onlineIcon;
   private static Image invisibleIcon;
   /**
    * The gateway icon is the base image of the status rows.
    */
   private static Image nimbuzzLogo;
   /**
    * The disabled form of nimbuzzLogo, built from it in the constructor and used on the invisible
    * status row.
    */
   private static Image scaledLogo;
   /**
    * Each notification icon is loaded the first time its type is painted. resetState drops the
    * message, auth and chat icons when no notices remain, so they are loaded again later.
    */
   private static Image notificationMessageIcon;
   private static Image notificationAuthIcon;
   private static Image notificationChatIcon;
   private static Image notificationFileIcon;
   private static Image notificationVoicemailIcon;
   /**
    * The row the list last reported through setSelectedItem, either a Contact2 or a ContactGroup.
    * The menu actions cast it to one of these.
    */
   private Object selectedObject;
   /**
    * Captured when the contact submenu (action 16) opens. Actions 18, 19 and 20 and the delete
    * confirmation read it, and clearDialogStack sets it back to null.
    */
   private Contact2 selectedContact;
   /**
    * The chooser built by openNotifications. It is replaced each time the chooser opens.
    */
   private ChoiceList activePopup;
   /** The canvas, as BaseScreen.display. */
   private final AppCanvas appCanvas = AppCanvas.getInstance();
   /**
    * Set by onReload while a transition is running, so the list can be refreshed later.
    * refreshRoster clears it.
    */
   private boolean refreshPending;

   /**
    * Delegates to the list, and gives 0 before onLoad has created one.
    */
   protected final int getScrollableHeight() {
      if(rosterList != null) {
         return rosterList.getScrollableHeight();
      }

      return 0;
   }

   /**
    * Same delegation as getScrollableHeight, with 0 when there is no list.
    */
   protected final int getScrollOffset() {
      if(rosterList != null) {
         return rosterList.getScrollOffset();
      }

      return 0;
   }

   /**
    * Moving forward only rebuilds the menu. Coming back rebuilds the whole content area.
    */
   public final void onShow(boolean forward) {
      if(forward) {
         this.onReload();
      } else {
         this.clearItems();
         this.setLeftLabel((String)null);
         this.setRightLabel((String)null);
         // The content area is the screen minus the title bar and the soft-key bar, e.g. 320 - 30
         // - 30 = 260, and it starts unscrolled.
         this.contentHeight = screenHeight - titleHeight - softKeyHeight;
         this.scrollableHeight = this.contentHeight;
         this.resetSelection();
         // onLoad runs after the reset, so the new list is created with the new contentHeight.
         // layoutItems then positions it.
         this.onLoad();
         this.layoutItems();
      }

   }

   // Returns the first screen of the given type that has not been seen yet, else the last one.
   private static HistoryEntry findScreen(int type) {
      // Passes false to getList. A null or empty list gives null.
      Vector screens = AppState.getList(type, false);
      if(screens != null && screens.size() > 0) {
         HistoryEntry screen = null;

         // The loop stops at the first unread entry. If every entry is read, screen is left at the
         // last one. E.g. read, unread, unread returns the second entry, and read, read returns
         // the second as well.
         for(int index = 0; index < screens.size(); ++index) {
            screen = (HistoryEntry)screens.elementAt(index);
            if(!screen.read) {
               break;
            }
         }

         return screen;
      } else {
         return null;
      }
   }

   /**
    * Opens the chat-type (6) history entry chosen by findScreen, after marking that sender's
    * entries read. With no entries nothing happens.
    */
   private void openChat() {
      HistoryEntry screen = findScreen(6);
      if(screen != null) {
         AppState.setReadFrom(6, screen.from, true);
         // The last text of that sender becomes the label of the notice.
         String filterLabel = AppState.getLastText(6, screen.from);
         MediaNotice notice = new MediaNotice(screen.sender, false, (Image)null, screen.title, filterLabel);
         // The notice carries the entry id and the sender JID into screen 12.
         notice.entryId = screen.id;
         notice.jid = screen.from;
         this.appCanvas.navigateTo(12, notice, false);
      }

   }

   /**
    * Iq stanzas go to onMessage with their iq type, which picks the handling there.
    */
   public final void onIq(IqStanza message, int type) {
      this.onMessage(message, type);
   }

   // the stanzas that are not iq (the asked contact's answer with a position) take the same way, with no iq type
   public final void onStanza(XmlElement message) {
      this.onMessage(message, 0);
   }

   private void onMessage(XmlElement message, int type) {
      // Type 4 shows an error or chat text as an error popup. Every other type takes the default
      // branch, including the 0 that onStanza passes.
      switch(type) {
      case 4: {
         String text = AppCanvas.getMessageBody(message);
         // An error with no body gets the generic string 226. A chat stanza gets its body wrapped
         // in string 225, with an empty body when it has none.
         if(text == null && AppCanvas.isErrorStanza(message)) {
            text = AppState.getString((short)226);
         } else if(AppCanvas.isChatStanza(message)) {
            String body = AppCanvas.getChatBody((XmlElement)message);
            if(body == null) {
               body = "";
            }

            text = AppState.getString((short)225, body);
         }

         // If no text was found, type 4 does nothing more.
         if(text != null) {
            this.appCanvas.showError(text, true, false);
            return;
         }
         break;
      }
      default:
         // Non-presence stanzas are handled here: errors first, then location answers.
         if(!AppCanvas.isPresenceStanza(message)) {
            if(AppCanvas.isErrorStanza(message)) {
               // An error that carries items is shown as a list, 21 for voice messages and 20
               // otherwise. mediaType must not be null, because equals is called on it.
               Vector items = AppCanvas.getMessageItems(message);
               if(items != null && items.size() > 0) {
                  if(!this.appCanvas.mediaType.equals("voicemessage")) {
                     this.appCanvas.showList(20, items, false, (RosterItem[])null, (String)null, 0L);
                  } else {
                     this.appCanvas.showList(21, items, false, (RosterItem[])null, (String)null, 0L);
                  }

                  AppCanvas.requestRepaint();
                  return;
               }

               // Without items, the error names the kind of media: 566 for voicemessage, 227 for
               // audio, 245 for image, 254 for video and 244 for anything else. That name is
               // inserted into string 286.
               String mediaType = this.appCanvas.mediaType;
               String mediaName;
               if(!mediaType.equals("voicemessage")) {
                  if(mediaType.equals("audio")) {
                     mediaName = AppState.getString((short)227);
                  } else if(mediaType.equals("image")) {
                     mediaName = AppState.getString((short)245);
                  } else if(mediaType.equals("video")) {
                     mediaName = AppState.getString((short)254);
                  } else {
                     mediaName = AppState.getString((short)244);
                  }
               } else {
                  mediaName = AppState.getString((short)566);
               }

               this.appCanvas.showError(AppState.getString((short)286, mediaName), false, false);
               break;
            }

            // A chat stanza is appended only while a dialog is pending (pendingState is not -1)
            // and only when it comes from activeJid, the contact that action 97 asked for its
            // location. The from attribute is read only after the first two tests pass.
            if(AppCanvas.isChatStanza(message) && this.pendingState != -1 && message.getAttribute("from").equals(this.appCanvas.activeJid)) {
               this.appCanvas.addMessage(message);
               AppCanvas.requestRepaint();
               return;
            }
            break;
         }

         // Presence: a non-empty status text turns showPresence on, and a null or empty one turns
         // it off. The text is stored in settings.username either way, and then screen 1 opens.
         String statusText = AppCanvas.getStatusText(message);
         Settings settings = AppState.getSettings();
         boolean hasStatus;
         if(statusText != null && statusText.length() > 0) {
            hasStatus = true;
         } else {
            hasStatus = false;
         }

         settings.showPresence = hasStatus;
         AppState.getSettings().username = statusText;
         this.appCanvas.openScreen((short)1);
      }

   }

   /**
    * Result handler for the dialogs opened by onMenuItemChosen. pendingState records which dialog
    * was open and is always reset to -1 at the end, so a late result cannot act twice.
    */
   public final void onDialogConfirmed(int result) {
      AppCanvas.requestRepaint();
      // result is the dialog id that was passed to showMessage or showPrompt. 7 and 84 are
      // confirmations, and 76 is the invisible-status prompt.
      switch(result) {
      case 3:
         switch(this.pendingState) {
         case 3:
            AppCanvas.requestRepaint();
            break;
         default:
            break;
         }
         break;
      case 7:
      case 84:
         switch(this.pendingState) {
         // Deletes selectedContact, as asked by action 19. It removes the contact from state,
         // marks its roster item with 4, rebuilds the menu and the list, and reports with message
         // 3.
         case 2:
            AppState.deleteContact(this.selectedContact.getBuddy());
            AppCanvas.updateRosterItem(this.selectedContact.getBareJid(), (String)null, 4, (String[])null);
            this.refreshList();
            this.appCanvas.showMessage(3, null, AppState.getString((short)614), this);
            break;
         // Exit, as asked by action 4: message 16 is shown, then Launcher.exit runs.
         case 9:
            this.appCanvas.showMessage(16, (String)null, AppState.getString((short)301), this);
            Launcher.exit();
            break;
         // Sign-out, as asked by action 109. Marked chat rooms are removed only when a chat screen
         // exists and rooms are open.
         case 10:
            if(AppCanvas.getChatScreen() != null && ChatRoomManager.getItems().size() > 0) {
               ChatRoomManager.removeMarked();
            }

            this.appCanvas.showMessage(16, (String)null, AppState.getString((short)301), this);
            this.appCanvas.signOut();
            break;
         default:
            break;
         }
         break;
      // The prompt from choice 3 of action 84 was confirmed, so the status becomes invisible (5).
      case 76:
         AppState.setStatus(5);
         break;
      default:
         break;
      }

      this.pendingState = -1;
   }

   /**
    * Message 16 comes right before exit or sign-out, so dismissing it skips the repaint.
    */
   public final void onDialogDismissed(int result) {
      if(result != 16) {
         AppCanvas.requestRepaint();
      }

   }

   /**
    * Result 1 is the waiting message of the location request (action 97), and cancelling it
    * detaches this screen as connection listener. activeJid is cleared in every case, so later
    * answers from that contact no longer match in onMessage.
    */
   public final void onDialogCancelled(int result) {
      if(result == 1) {
         AppState.getConnection().setListener((Listener)null);
      }

      this.appCanvas.activeJid = null;
      this.pendingState = -1;
      AppCanvas.requestRepaint();
   }

   public final void onPaint(GraphicsPainter painter) {
      // Draws only when a notice type is set and nothing covers the soft-key bar: no popup, no
      // transition, no dialog on the stack and no canvas popup.
      if(AppCanvas.notificationType != -1) {
         if(!this.popupOpen) {
            if(!this.transitionPending) {
               if(this.dialogStack == null || this.dialogStack.empty()) {
                  if(this.appCanvas.getPopup() == null) {
                     // The message icon is loaded even when another type is showing, because its
                     // height sets the position of every icon.
                     if(notificationMessageIcon == null) {
                        notificationMessageIcon = FontUtil.getCachedImage("notificationmessage");
                     }

                     int iconHeight;
                     if(notificationMessageIcon != null) {
                        iconHeight = notificationMessageIcon.getHeight();
                     } else {
                        iconHeight = 0;
                     }

                     // The icon is placed right-aligned with a 5 px margin plus 1 px of padding on
                     // each side, and centered vertically in the soft-key bar. Example: width 240,
                     // icon 16, bar 30 and screen 320 give x = 217 and y = 297.
                     int x = screenWidth - 5 - 1 - iconHeight - 1;
                     int y = screenHeight - softKeyHeight + (softKeyHeight - iconHeight) / 2;
                     // Types 1, 4, 5, 6 and 7 each draw their own icon, and any other value draws
                     // nothing. An icon that failed to load (null) is skipped.
                     switch(AppCanvas.notificationType) {
                     case 1:
                        if(notificationMessageIcon == null) {
                           notificationMessageIcon = FontUtil.getCachedImage("notificationmessage");
                        }

                        if(notificationMessageIcon != null) {
                           painter.drawImage(notificationMessageIcon, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                     case 4:
                        if(notificationAuthIcon == null) {
                           notificationAuthIcon = FontUtil.loadImage("notificationauth");
                        }

                        if(notificationAuthIcon != null) {
                           painter.drawImage(notificationAuthIcon, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                     case 5:
                        if(notificationChatIcon == null) {
                           notificationChatIcon = FontUtil.loadImage("notificationchat");
                        }

                        if(notificationChatIcon != null) {
                           painter.drawImage(notificationChatIcon, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                     case 6:
                        if(notificationFileIcon == null) {
                           notificationFileIcon = FontUtil.loadImage("notificationfile");
                        }

                        if(notificationFileIcon != null) {
                           painter.drawImage(notificationFileIcon, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                     case 7:
                        if(notificationVoicemailIcon == null) {
                           notificationVoicemailIcon = FontUtil.loadImage("notificationvoicemail");
                        }

                        if(notificationVoicemailIcon != null) {
                           painter.drawImage(notificationVoicemailIcon, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                     }

                  }
               }
            }
         }
      }
   }

   public final void onPresence(Contact2 contact, ScreenEvent event, int eventType) {
      // Events 2 and 3 add or update the contact's row and refresh the list. Event 8 rebuilds the
      // menu and the list items.
      switch(eventType) {
      case 2:
      case 3:
         if(contact != null) {
            AppCanvas.getCurrentScreen();
            addContact(contact);
         }
         break;
      case 8:
         this.updateList(true);
      }

   }

   public final void onReload() {
      // During a transition only refreshPending is set, and refreshRoster refreshes the list
      // later.
      if(!this.transitionPending) {
         boolean hasChats = false;
         int index = 0;
         int extraCount = 0;
         // Open chat rooms add two rows at the top: the chats entry (action 5) and a separator.
         if(AppCanvas.getChatScreen() != null && ChatRoomManager.getItems() != null && ChatRoomManager.getItems().size() > 0) {
            extraCount = 2;
            hasChats = true;
         }

         // The array holds extraCount + 11 rows: 12 without chats (indexes 0 to 11) and 14 with
         // chats. This matches exactly the rows filled below.
         ++extraCount;
         String unread = "";
         // The unread count is appended to the messages row (action 100), e.g. " (3)".
         if(AppCanvas.getUnreadCount() > 0) {
            unread = "" + " (" + AppCanvas.getUnreadCount() + ")";
         }

         MenuPanel[] items = new MenuPanel[extraCount + 1 + 10];
         if(hasChats) {
            items[0] = new MenuPanel(5, AppState.getString((short)26));
            items[1] = new MenuPanel(false);
            index = 2;
         }

         items[index] = new MenuPanel(52, AppState.getString((short)517), (Image)null, true, false);
         ++index;
         items[index] = new MenuPanel(53, AppState.getString((short)642), (Image)null, true, false);
         ++index;
         items[index] = new MenuPanel(false);
         ++index;
         items[index] = new MenuPanel(121, AppState.getString((short)370), (Image)null, true, true);
         ++index;
         items[index] = new MenuPanel(115, AppState.getString((short)617), false, false);
         ++index;
         items[index] = new MenuPanel(false);
         ++index;
         items[index] = new MenuPanel(116, AppState.getString((short)553), (Image)null, true, true);
         ++index;
         items[index] = new MenuPanel(100, AppState.getString((short)345) + unread, (Image)null, true, true);
         ++index;
         items[index] = new MenuPanel(123, AppState.getString((short)778));
         ++index;
         items[index] = new MenuPanel(3, AppState.getString((short)559), false, false);
         ++index;
         items[index] = new MenuPanel(false);
         items[index + 1] = new MenuPanel(4, AppState.getString((short)22), false, false);
         // Each row carries the action id that onMenuItemChosen dispatches on.
         this.setRootMenuItems(items);
         this.setRightLabel((String)null);
      } else {
         this.refreshPending = true;
      }
   }

   public final void onLoad() {
      this.setTitle(AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short)0)));
      // the list this one replaces hands on its highlighted row and its view (a refresh builds the screen again)
      ChatListCanvas replaced = rosterList;
      // The new list fills the content area computed in onShow. initItems runs before keepView, so
      // the old highlight and view are applied to a list that is already filled.
      rosterList = new ChatListCanvas(screenWidth, this.contentHeight, 1, 1, font, this);
      this.addItem(rosterList);
      rosterList.initItems();
      if(replaced != null) {
         rosterList.keepView(replaced);
      }
      this.onReload();
   }

   /**
    * Rebuilds the menu first, then refreshes the list.
    */
   private void refreshList() {
      this.onReload();
      rosterList.refresh();
   }

   /**
    * Updates one contact row and refreshes the list. rosterList must already exist, because it is
    * not null-checked here.
    */
   public static void addContact(Contact2 contact) {
      rosterList.updateContact(contact);
      rosterList.refresh();
   }

   /**
    * The item is also passed to the status screen, which actions 12, 91 and 106 then act on.
    */
   public final void setSelectedItem(Object item) {
      this.selectedObject = item;
      AppCanvas.getStatusScreen().setPayload(item);
   }

   /**
    * Does nothing when no list exists yet.
    */
   public static void selectInList(Object item) {
      if(rosterList != null) {
         rosterList.setSelectedObject(item);
      }

   }

   /**
    * Flags the list to lay out again on its next pass. Action 114 uses this after reloading the
    * roster.
    */
   public static void markLayoutDirty() {
      if(rosterList != null) {
         rosterList.needsLayout = true;
      }

   }

   /**
    * Touch and select input is not handled by this screen, so each of these handlers returns
    * false.
    */
   public final boolean onContentPressed(int x, int y) {
      return false;
   }

   public final boolean onContentReleased(int x, int y) {
      return false;
   }

   public final boolean handleSelectKey(int x, int y) {
      return false;
   }

   public final boolean onContentDragged(int x, int y) {
      return false;
   }

   public final void onLeftAction() {
   }

   /** The home screen shows no right soft key, so the key does nothing here. */
   // the right soft key, where the notice icon is drawn: the pending notices
   public final void onRightAction() {
      this.showNotifications();
   }

   /** Opens the chat of a contact chosen in the list. */
   public final void openChat(Contact2 contact) {
      // pendingAction 1 with the contact as payload starts a chat through the status screen, the
      // same path that action 12 takes.
      ErrorLogger.pendingAction = 1;
      AppCanvas.getStatusScreen().setPayload(contact);
      AppCanvas.getStatusScreen().executeAction();
   }

   /** The menu follows the selection the list has just changed. */
   public final void updateMenu() {
      this.onReload();
   }

   /** FIRE on the own (first) row of the list opens the own menu (titled with the own name, 555). */
   public final void openProfile() {
      this.showRosterMenu();
   }

   /** Rebuilds the list when a screen transition finishes (BaseScreen.finishTransition). */
   public final void refreshRoster() {
      // Clears the flag that onReload set while a transition was running.
      this.refreshPending = false;
      if(rosterList != null) {
         rosterList.refresh();
      }
   }

   public final void onMidAction() {
   }

   public static RosterScreen getInstance() {
      // Creates the instance on first use. resetState already ends by calling onReload, which is
      // then called once more here.
      if(instance == null) {
         instance = new RosterScreen();
         instance.resetState();
         instance.onReload();
      }

      return instance;
   }

   // With several kinds of pending notifications a chooser popup is shown, otherwise the matching screen is opened.
   public final void openNotifications(boolean direct) {
      // total sums all the counts, typeCount counts the types above zero, and lastType keeps the
      // highest such index. E.g. counts 2,0,0,1 give total 3 and typeCount 2, so the chooser
      // opens. Counts 3,0,0,0 give total 3, typeCount 1 and lastType 0, so screen 1 opens. A
      // single notice of type 4 (total 1) opens the current chat.
      int total = 0;
      int lastType = -1;
      int typeCount = 0;

      for(int type = 0; type < AppCanvas.notificationCounts.length; ++type) {
         total += AppCanvas.notificationCounts[type];
         if(AppCanvas.notificationCounts[type] > 0) {
            lastType = type;
            ++typeCount;
         }
      }

      // With more than one notice, several types open the chooser, or view 8 when direct is set. A
      // single type goes to that type's list screen.
      if(total > 1) {
         if(typeCount != 1) {
            if(!direct) {
               // The chooser rows are sized from the AppState counts, not from notificationCounts.
               // itemCount gains one for each category that has something, and each flag set below
               // fills exactly one slot.
               AppState.getConnection().setBoshListener((BoshListener)this);
               if(this.activePopup != null) {
                  this.activePopup = null;
               }

               boolean hasMessages = false;
               boolean hasNotice = false;
               int messageCount = AppState.getCount(1);
               int requestCount = AppState.getRequestCount();
               boolean hasChats = false;
               int itemCount = 0;
               int chatCount = AppState.getCount(6);
               int voicemailCount = AppState.getCount(7);
               boolean hasVoicemails = false;
               boolean hasRequests = false;
               String messageLabel = AppState.getString((short)345);
               if(messageCount > 0) {
                  messageLabel = messageLabel + " (" + messageCount + ")";
                  hasMessages = true;
                  itemCount = 1;
               }

               String voicemailLabel = AppState.getString((short)67);
               if(voicemailCount > 0) {
                  ++itemCount;
                  hasVoicemails = true;
                  voicemailLabel = voicemailLabel + " (" + voicemailCount + ")";
               }

               String requestLabel = AppState.getString((short)62);
               if(requestCount > 0) {
                  requestLabel = requestLabel + " (" + requestCount + ")";
                  ++itemCount;
                  hasRequests = true;
               }

               if(AppCanvas.hasSystemNotice()) {
                  hasNotice = true;
                  ++itemCount;
               }

               String chatLabel = AppState.getString((short)24);
               if(chatCount > 0) {
                  chatLabel = chatLabel + " (" + chatCount + ")";
               }

               if(chatCount > 0) {
                  ++itemCount;
                  hasChats = true;
               }

               int index = 0;
               // Row order is notice, messages, voicemails, chats, requests. E.g. two messages and
               // one request give a two-slot array: messages " (2)" and then requests " (1)".
               MenuPanel[] items = new MenuPanel[itemCount];
               if(hasNotice) {
                  index = 1;
                  items[0] = new MenuPanel(60, AppState.getString((short)346), (Image)null, true, false);
               }

               if(hasMessages) {
                  items[index] = new MenuPanel(65, messageLabel, (Image)null, true, false);
                  ++index;
               }

               if(hasVoicemails) {
                  items[index] = new MenuPanel(89, voicemailLabel, (Image)null, true, false);
                  ++index;
               }

               if(hasChats) {
                  items[index] = new MenuPanel(78, chatLabel, (Image)null, true, false);
                  ++index;
               }

               if(hasRequests) {
                  items[index] = new MenuPanel(64, requestLabel, (Image)null, true, false);
               }

               // Returns while the popup is still open. The chosen row is handled later in
               // onMenuItemChosen.
               this.activePopup = new ChoiceList(items, -1, this, this, false, -1, 3);
               // popupOpen stops onPaint from drawing the notice icon while the chooser is shown.
               this.popupOpen = true;
               return;
            }

            this.appCanvas.showView(8);
            return;
         }

         // With one type and several notices, each case opens the list for that type. Type 3
         // breaks instead of returning, with the same result.
         switch(lastType) {
         case 0:
            this.appCanvas.navigateTo(1, null, true);
            return;
         case 3:
            this.appCanvas.navigateTo(5, null, true);
            break;
         case 4:
            this.appCanvas.openCurrentChat();
            return;
         case 5:
            this.appCanvas.navigateTo(6, null, true);
            return;
         case 6:
            this.appCanvas.navigateTo(7, null, true);
            return;
         default:
            break;
         }
      } else {
         // With at most one notice, the single item itself is opened.
         switch(lastType) {
         case 0: {
            // Message type: opens the entry chosen by findScreen and marks it read only if it was
            // unread.
            HistoryEntry screen = findScreen(1);
            if(screen != null) {
               this.appCanvas.navigateTo(1, screen, true);
               if(!screen.read) {
                  AppState.setReadFrom(1, screen.from, true);
                  return;
               }
            }
            break;
         }
         case 3: {
            // Request type: opens the first pending request, and the home screen becomes the
            // screen to return to.
            Vector requests = AppState.getPendingRequests();
            if(requests != null && requests.size() > 0) {
               RosterItem first = (RosterItem)requests.elementAt(0);
               this.appCanvas.setReturnScreen(AppCanvas.getHomeScreen());
               this.appCanvas.navigateTo(1, first, true);
               return;
            }
            break;
         }
         case 4:
            this.appCanvas.openCurrentChat();
            return;
         case 5:
            this.openChat();
            return;
         case 6: {
            // Notice type 6 uses history type 7. The entry is marked read and shown as a
            // MediaNotice on screen 15.
            HistoryEntry screen = findScreen(7);
            if(screen != null) {
               AppState.setReadFrom(7, screen.from, true);
               MediaNotice notice = MediaNotice.forScreen(screen);
               this.appCanvas.navigateTo(15, notice, false);
               return;
            }
            break;
         }
         default:
            break;
         }
      }
   }

   private boolean isSelectedGroup() {
      // True only for a ContactGroup whose isSpecialGroup holds. Contacts and null give false.
      Object item = this.selectedObject;
      if(item instanceof ContactGroup) {
         return ((ContactGroup)item).isSpecialGroup();
      }

      return false;
   }

   public final RosterItem[] getSelectedContacts() {
      // A contact gives a one-element array holding its buddy, and a group gives its reachable
      // members. selectedObject must be set, because a null is cast to Contact2 and then
      // dereferenced.
      Object item = this.selectedObject;
      if(!(item instanceof ContactGroup)) {
         return new RosterItem[]{((Contact2)item).getBuddy()};
      } else {
         return ((ContactGroup)item).getReachable();
      }
   }

   public final void resetItems() {
      // Recomputes the widths and rebuilds the rows. Any exception is logged and not rethrown.
      try {
         rosterList.updateWidth();
         rosterList.rebuildItems(true);
      } catch (Exception e) {
         ErrorLogger.log(e, "Exception in RosterSCreen.changeGraphicSizeOfItems()");
      }
   }

   /**
    * rebuild is passed on to the list's rebuildItems after the menu is rebuilt.
    */
   public final void updateList(boolean rebuild) {
      this.onReload();
      rosterList.rebuildItems(rebuild);
   }

   public final void clearDialogStack() {
      // Forgets selectedContact and resets the status screen.
      this.selectedContact = null;
      AppCanvas.getStatusScreen().reset();
   }

   public final void showContactMenu(Contact2 contact) {
      // Each row is enabled according to what the contact can do. The array has count + 1 slots:
      // the base 5 covers chat, 97, 91, 76 and the separator, the extra slot is row 16, and each
      // optional row (group invite, advanced, room occupant) adds one. E.g. an occupant with
      // advanced but no group chat gives count 7 and 8 slots: 76 at 3, 87 at 4, 15 at 5, separator
      // at 6 and 16 at 7.
      boolean canChat = contact.canChat();
      boolean canSend = contact.canSend(false);
      boolean available = contact.getBuddy().isAvailable();
      boolean groupChat = contact.isRoomOccupant();
      boolean reachable = contact.getBuddy().isReachable();
      String chatLabel = AppState.getString((short)365);
      boolean showGroupInvite = false;
      // A contact already in an open chat room gets label 320 instead of 365 for action 12.
      if(AppCanvas.getChatScreen() != null && ChatRoomManager.contains(contact)) {
         chatLabel = AppState.getString((short)320);
      }

      int count = 5;
      if(groupChat) {
         count = 5 + 1;
      }

      if(this.appCanvas.hasGroupChat()) {
         ++count;
         showGroupInvite = true;
      }

      boolean showAdvanced = this.appCanvas.showAdvanced;
      if(showAdvanced) {
         ++count;
      }

      MenuPanel[] items = new MenuPanel[count + 1];
      items[0] = new MenuPanel(12, chatLabel, (Image)null, canSend, false);
      int index = 3;
      items[1] = new MenuPanel(97, AppState.getString((short)355), (Image)null, canChat, false);
      items[2] = new MenuPanel(91, AppState.getString((short)358), (Image)null, available, false);
      if(showGroupInvite) {
         items[3] = new MenuPanel(92, AppState.getString((short)360), (Image)null, available, false);
         ++index;
      }

      items[index] = new MenuPanel(76, AppState.getString((short)532), (Image)null, reachable, false);
      ++index;
      if(showAdvanced) {
         items[index] = new MenuPanel(87, AppState.getString((short)359), (Image)null, reachable, false);
         ++index;
      }

      if(groupChat) {
         items[index] = new MenuPanel(15, AppState.getString((short)371), (Image)null, true, false);
         ++index;
      }

      items[index] = new MenuPanel(false);
      items[index + 1] = new MenuPanel(16, AppState.getString((short)350), (Image)null, true, true);
      // The menu is titled with the contact's display name.
      this.pushDialog(MenuPanel.createMenu(items, this, this, contact.getDisplayName()));
   }

   public final void showNotifications() {
      // Acts only when a notice type is set, and always takes the non-direct path, so several
      // types give the chooser.
      if(AppCanvas.notificationType != -1) {
         this.openNotifications(false);
      }

   }

   public final void onShowHook() {
      // Registers as BOSH listener again. resetState runs only when this screen is current, and
      // the menu is rebuilt in either case.
      AppState.getConnection().setBoshListener((BoshListener)this);
      if(this.isCurrent()) {
         this.resetState();
      }

      this.onReload();
   }

   public final void resetState() {
      // Stops the blinking first. With no active notices it then drops the message, auth and chat
      // icons, sets notificationType to -1 and flushes. Otherwise it schedules another refresh in
      // 500 ms.
      this.appCanvas.stopBlinking();
      this.appCanvas.resetBlinkScan();
      if(AppCanvas.getActiveCount() == 0) {
         notificationMessageIcon = null;
         notificationAuthIcon = null;
         notificationChatIcon = null;
         AppCanvas.notificationType = -1;
         this.flush();
      } else {
         this.appCanvas.scheduleRefresh(500L);
      }

      this.onReload();
   }

   public final void showRosterMenu() {
      // The own menu, titled with string 555. Two rows share action 48, and rows 8 and 55 open
      // submenus.
      this.pushDialog(MenuPanel.createMenu(new MenuPanel[]{new MenuPanel(48, AppState.getString((short)351), (Image)null, true, false), new MenuPanel(8, AppState.getString((short)362), false, true),
            new MenuPanel(49, AppState.getString((short)328), (Image)null, true, false), new MenuPanel(48, AppState.getString((short)571), (Image)null, true, false),
            new MenuPanel(55, AppState.getString((short)558), false, true)}, this, this, AppState.getString((short)555)));
   }

   /**
    * Message types 1 to 3 reset the screen only when it is current and not in a transition. Type 1
    * also shows the busy state.
    */
   public final void onIncomingMessage(int type) {
      // Other message types are ignored.
      if(type == 1 || type == 2 || type == 3) {
         if(AppCanvas.getCurrentScreen() == this && !this.transitionPending) {
            this.resetState();
         }

         if(type == 1) {
            this.appCanvas.setBusy(true);
         }
      }

   }

   public static void relayoutList() {
      // Re-initializes the list's rows. rosterList must exist.
      rosterList.initItems();
   }

   /**
    * Draws the title bar with the logo centered.
    */
   public final void paintTitle(GraphicsPainter painter) {
      FontUtil.drawOrangeBar(painter, 0, 0, screenWidth, titleHeight);
      if(logoImage != null) {
         // Centers the logo. E.g. a width of 240 and a 100 px logo give x = 70, and a title of 30
         // with a 20 px logo gives y = 5.
         int x = (screenWidth - logoImage.getWidth()) / 2;
         int y = titleHeight / 2 - logoImage.getHeight() / 2;
         painter.drawImage(logoImage, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Central handler for every menu action id. Cases that open a confirmation set pendingState, so
    * onDialogConfirmed knows what to do with the result.
    */
   public final void onMenuItemChosen(MenuPanel item) {
      // item.top is the action id given to each MenuPanel. Rows chosen later in a submenu come
      // back here with their own ids.
      switch(item.top) {
      case 3:
         this.appCanvas.openScreen((short)7);
         return;
      case 4:
         this.pendingState = 9;
         this.appCanvas.showMessage(84, (String)null, AppState.getString((short)606), this);
         return;
      case 5:
         this.appCanvas.openCurrentChat();
         return;
      case 8: {
         // Status rows use half the logo width and two thirds of its height, e.g. a 40 x 30 logo
         // gives 20 x 20.
         int iconWidth = nimbuzzLogo.getWidth() / 2;
         int iconHeight = (nimbuzzLogo.getHeight() << 1) / 3;
         int status = AppState.getStatus();
         MenuPanel[] items = new MenuPanel[5];
         boolean enabled;
         // The row for the current status is disabled: 0 with onlineIcon, 2 with awayIcon, 4 with
         // dndIcon and 5 with invisibleIcon. All four rows use action 84 and are told apart by
         // item.index.
         if(status == 0) {
            enabled = false;
         } else {
            enabled = true;
         }

         items[0] = new MenuPanel(84, AppState.getString((short)349), nimbuzzLogo, onlineIcon, iconWidth, iconHeight, enabled, false);
         String label = AppState.getString((short)313);
         if(status == 2) {
            enabled = false;
         } else {
            enabled = true;
         }

         items[1] = new MenuPanel(84, label, nimbuzzLogo, awayIcon, iconWidth, iconHeight, enabled, false);
         label = AppState.getString((short)329);
         if(status == 4) {
            enabled = false;
         } else {
            enabled = true;
         }

         items[2] = new MenuPanel(84, label, nimbuzzLogo, dndIcon, iconWidth, iconHeight, enabled, false);
         label = AppState.getString((short)312);
         if(status != 5) {
            enabled = true;
         } else {
            enabled = false;
         }

         // The invisible row uses scaledLogo, the disabled form of the logo.
         items[3] = new MenuPanel(84, label, scaledLogo, invisibleIcon, iconWidth, iconHeight, enabled, false);
         items[4] = new MenuPanel(109, AppState.getString((short)58), nimbuzzLogo.getHeight(), true, false);
         // savedPopupFlag decides whether the rows open as a menu or as a sub-dialog.
         if(this.savedPopupFlag) {
            AppState.getString((short)555);
            this.openMenu(items, item);
            return;
         }

         this.openSubDialog(items, item, (String)null);
         return;
      }
      case 12:
         // pendingAction 1 runs the chat action on the status screen for its current payload.
         ErrorLogger.pendingAction = 1;
         AppCanvas.getStatusScreen().executeAction();
         return;
      case 15:
         // selectedObject must be a Contact2 here. showContactMenu builds this row only for a room
         // occupant.
         AppCanvas.getMessenger().open(((Contact2)this.selectedObject).getBareJid(), 1);
         return;
      case 16: {
         // Stored for actions 18, 19 and 20 and for the delete confirmation.
         this.selectedContact = (Contact2)this.selectedObject;
         MenuPanel[] items = new MenuPanel[3];
         items[0] = new MenuPanel(18, AppState.getString((short)520), (Image)null, true, false);
         String removeLabel = AppState.getString((short)17);
         boolean removable = false;
         RosterItem buddy = this.selectedContact.getBuddy();
         // Remove (19) is disabled for a contact whose network is set and is neither
         // isNimbuzzNetwork nor external. With no network the row stays enabled.
         if(buddy.network != null && !buddy.isNimbuzzNetwork() && !buddy.isExternal()) {
            removable = true;
         }

         boolean enabled;
         if(removable) {
            enabled = false;
         } else {
            enabled = true;
         }

         items[1] = new MenuPanel(19, removeLabel, (Image)null, enabled, false);
         String blockLabel = AppState.getString((short)525);
         boolean blockable = false;
         RosterItem otherBuddy = this.selectedContact.getBuddy();
         // Block (20) is disabled when the buddy has a network and is on another network, has
         // status code 0 or is a bot.
         if(otherBuddy.network != null && (!otherBuddy.isNimbuzzNetwork() || otherBuddy.getStatusCode() == 0 || otherBuddy.isBot())) {
            blockable = true;
         }

         if(blockable) {
            enabled = false;
         } else {
            enabled = true;
         }

         items[2] = new MenuPanel(20, blockLabel, (Image)null, enabled, false);
         this.openSubDialog(items, item, (String)null);
         return;
      }
      case 18:
         AppState.clearSelection();
         this.appCanvas.navigateTo(4, this.selectedContact.getBuddy(), false);
         return;
      case 19:
         // Asks with message 7. Confirming reaches onDialogConfirmed with pendingState 2, which
         // deletes selectedContact.
         this.pendingState = 2;
         this.appCanvas.showMessage(7, null, AppState.getString((short)324, this.selectedContact.getDisplayName()), this);
         return;
      case 20:
         this.appCanvas.navigateTo(5, this.selectedContact.getBuddy(), false);
         return;
      case 27:
         // Actions 27 to 31 each navigate to their screen with -1.
         this.appCanvas.navigate(9, -1);
         return;
      case 28:
         this.appCanvas.navigate(1, -1);
         return;
      case 29:
         this.appCanvas.navigate(5, -1);
         return;
      case 30:
         this.appCanvas.navigate(2, -1);
         return;
      case 31:
         this.appCanvas.navigate(3, -1);
         return;
      case 32:
         // Clearing history also resets the chat room lists when rooms are open. It then unlocks
         // the canvas and empties the message history vector.
         if(AppCanvas.getChatScreen() != null && ChatRoomManager.getItems().size() > 0) {
            ChatRoomManager.resetLists();
         }

         AppCanvas.setLocked(false);
         AppState.clearHistory();
         AppState.getMessageHistory().removeAllElements();
         AppCanvas.requestRepaint();
         return;
      case 48:
         // Actions 48 and 49 both send to AppState.currentTarget, with code 2 for 48 and 9 for 49.
         // With no target an alert is shown instead.
         if(AppState.currentTarget != null) {
            AppCanvas.getMessenger().send(2, AppState.currentTarget, 0);
            return;
         }

         this.appCanvas.showAlert((String)null, 5);
         return;
      case 49:
         if(AppState.currentTarget == null) {
            this.appCanvas.showAlert((String)null, 9);
            return;
         }

         AppCanvas.getMessenger().send(9, AppState.currentTarget, 0);
         return;
      case 52:
         this.appCanvas.navigateTo(2, (RosterItem)null, false);
         return;
      case 53: {
         // A stored username (the same settings field that onMessage fills from a presence status)
         // leads to a full reset of chats, session and cache and then a restart. Otherwise screen
         // 17 opens.
         String username = AppState.getSettings().username;
         if(username != null && !username.equals("")) {
            AppCanvas.resetChats();
            AppState.clearSession();
            AppState.clearCache();
            AppState.restart(true, true);
            return;
         }

         this.appCanvas.openScreen((short)17);
         return;
      }
      case 55: {
         // The array has count + 2 slots: 3 without advanced (110, 124, 112) and 4 with it (111
         // after 110).
         int count = 1;
         if(this.appCanvas.showAdvanced) {
            ++count;
         }

         int index = 1;
         MenuPanel[] items = new MenuPanel[count + 1 + 1];
         items[0] = new MenuPanel(110, AppState.getString((short)337), (Image)null, true, false);
         if(this.appCanvas.showAdvanced) {
            items[1] = new MenuPanel(111, AppState.getString((short)336), (Image)null, true, false);
            ++index;
         }

         items[index] = new MenuPanel(124, AppState.getString((short)775), (Image)null, true, false);
         items[index + 1] = new MenuPanel(112, AppState.getString((short)318), (Image)null, true, false);
         if(!this.savedPopupFlag) {
            this.openSubDialog(items, item, (String)null);
            return;
         }

         AppState.getString((short)555);
         this.openMenu(items, item);
         return;
      }
      case 58:
         this.appCanvas.showView(8);
         return;
      case 59:
         this.appCanvas.showView(2);
         return;
      case 60:
         this.appCanvas.openCurrentChat();
         return;
      case 61: {
         int messageCount = AppState.getCount(1);
         String messageLabel = AppState.getString((short)562);
         if(messageCount > 0) {
            messageLabel = messageLabel + " (" + messageCount + ")";
         }

         this.openMenu(new MenuPanel[]{new MenuPanel(58, messageLabel, (Image)null, true, false), new MenuPanel(59, AppState.getString((short)361), (Image)null, true, false)}, item);
         return;
      }
      case 64:
         this.appCanvas.showView(5);
         break;
      case 65:
         this.appCanvas.showView(1);
         return;
      case 76:
         // Both branches clear the selected contacts. A special group goes to screen 17 and
         // anything else goes home.
         if(!this.isSelectedGroup()) {
            this.appCanvas.setSelectedContacts((RosterItem[])null);
            this.appCanvas.showHome();
            return;
         }

         this.appCanvas.setSelectedContacts((RosterItem[])null);
         this.appCanvas.navigate(17, -1);
         return;
      case 78:
         // With at most one chat notice the chat opens directly. More notices open the chat list.
         if(AppState.getCount(6) <= 1) {
            this.openChat();
            return;
         }

         this.appCanvas.navigateTo(6, null, true);
         return;
      case 82:
         this.appCanvas.navigateTo(6, null, true);
         return;
      case 84: {
         // The selected row index maps to a status: 0 to 0, 1 to 2, 2 to 4 and 3 to 5. Invisible
         // (5) asks for a prompt first unless passwordRequired is set. The prompt answers through
         // onDialogConfirmed result 76.
         int choice = item.index;
         AppState.beginStatusChange();
         switch(choice) {
         case 0:
            AppState.setStatus(0);
            break;
         case 1:
            AppState.setStatus(2);
            break;
         case 2:
            AppState.setStatus(4);
            break;
         case 3:
            if(!AppState.getSettings().hideInvisiblePrompt) {
               this.appCanvas.showPrompt(76, this);
               break;
            }

            AppState.setStatus(5);
            break;
         default:
            break;
         }

         // The status icon and the theme are refreshed even when the prompt is showing and the
         // status has not changed yet.
         rosterList.updateStatusIcon();
         AppCanvas.refreshTheme();
         return;
      }
      case 87: {
         // A special group opens screen 18. Otherwise the selected contacts are shown in list 30.
         if(this.isSelectedGroup()) {
            this.appCanvas.navigate(18, -1);
            return;
         }

         RosterItem[] contacts = this.getSelectedContacts();
         this.appCanvas.showList(30, (Vector)null, false, contacts, (String)null, 0L);
         return;
      }
      case 89:
         this.appCanvas.showView(7);
         return;
      case 91:
         // pendingState 3 marks the status screen action 2, and a later result 3 repaints once
         // more.
         this.pendingState = 3;
         ErrorLogger.pendingAction = 2;
         AppCanvas.getStatusScreen().executeAction();
         return;
      case 92:
         // For a contact, the contacts are stored and added only when canAdd(false) allows it.
         // Special groups go to screen 19 when canAdd(true) allows it.
         if(!this.isSelectedGroup()) {
            RosterItem[] contacts = this.getSelectedContacts();
            this.appCanvas.setSelectedContacts(contacts);
            if(this.appCanvas.canAdd(false)) {
               this.appCanvas.addContacts(contacts);
               return;
            }
            break;
         }

         if(this.appCanvas.canAdd(true)) {
            this.appCanvas.navigate(19, -1);
            return;
         }
         break;
      case 97: {
         // Location request: pendingState 6 keeps the request open for onMessage. This screen
         // stays connection listener until the request is cancelled, and answers from activeJid
         // (the full JID) are added as messages.
         this.pendingState = 6;
         Contact2 contact = (Contact2)this.selectedObject;
         AppState.getConnection().setListener((Listener)this);
         this.appCanvas.showMessage(1, null, AppState.getString((short)298, contact.getDisplayName()), this);
         this.appCanvas.activeJid = contact.getFullJid();
         AppCanvas.askForLocation(this.appCanvas.activeJid);
         return;
      }
      case 100: {
         // The array has 4 + 1 slots, plus one for advanced and one for group invite. E.g. both
         // options give 7 slots: 101, 108, 102, 106, 104, 105 at 5 and 107 at 6.
         int count = 4;
         boolean showAdvanced = false;
         if(this.appCanvas.showAdvanced) {
            count = 4 + 1;
            showAdvanced = true;
         }

         ++count;
         boolean showGroupInvite = false;
         if(this.appCanvas.hasGroupChat()) {
            ++count;
            showGroupInvite = true;
         }

         ContactGroup group = AppState.getSelectedGroup();
         // Rows 106 and 107 depend on hasOnline, and rows 104 and 105 on hasReachable. Both stay
         // false when no group is selected.
         boolean hasOnline = false;
         if(group != null) {
            hasOnline = group.hasOnlineContact();
         }

         boolean hasReachable = false;
         if(group != null) {
            hasReachable = group.hasReachable();
         }

         String unread = "";
         int unreadCount = AppCanvas.getUnreadCount();
         if(unreadCount > 0) {
            unread = "" + " (" + unreadCount + ")";
         }

         MenuPanel[] items = new MenuPanel[count];
         items[0] = new MenuPanel(101, AppState.getString((short)562) + unread, (Image)null, true, false);
         items[1] = new MenuPanel(108, AppState.getString((short)530), (Image)null, true, false);
         items[2] = new MenuPanel(102, AppState.getString((short)361), (Image)null, true, false);
         int index = 5;
         items[3] = new MenuPanel(106, AppState.getString((short)358), (Image)null, hasOnline, false);
         items[4] = new MenuPanel(104, AppState.getString((short)532), (Image)null, hasReachable, false);
         if(showAdvanced) {
            items[5] = new MenuPanel(105, AppState.getString((short)359), (Image)null, hasReachable, false);
            ++index;
         }

         if(showGroupInvite) {
            items[index] = new MenuPanel(107, AppState.getString((short)360), (Image)null, hasOnline, false);
         }

         AppState.getString((short)556);
         this.openMenu(items, item);
         return;
      }
      case 101:
         this.appCanvas.showView(8);
         return;
      case 102:
         this.appCanvas.navigateTo(2, null, true);
         return;
      case 104:
         this.appCanvas.setSelectedContacts((RosterItem[])null);
         this.appCanvas.navigate(17, -1);
         return;
      case 105:
         this.appCanvas.navigate(18, -1);
         return;
      case 106: {
         ContactGroup group = AppState.getSelectedGroup();
         if(group != null) {
            // Selects the group and clears the dialog state before going home with pendingState 3,
            // so the refresh in onDialogConfirmed applies to this group.
            this.setSelectedItem(group);
            this.clearDialogStack();
            this.pendingState = 3;
            ErrorLogger.pendingAction = 2;
            AppCanvas.getStatusScreen().executeAction();
            return;
         }
         break;
      }
      case 107:
         if(this.appCanvas.canAdd(true)) {
            this.appCanvas.navigate(19, -1);
            return;
         }
         break;
      case 108:
         this.appCanvas.navigateTo(51, (MediaNotice)null, false);
         return;
      case 109:
         // Asks with message 7. Confirming with pendingState 10 signs out.
         this.pendingState = 10;
         this.appCanvas.showMessage(7, (String)null, AppState.getString((short)607), this);
         return;
      case 110:
         // logoutRequested is set before leaving: action 110 goes home and action 111 goes to
         // screen 30.
         AppCanvas.logoutRequested = true;
         this.appCanvas.showHome();
         return;
      case 111:
         AppCanvas.logoutRequested = true;
         this.appCanvas.navigateTo(30, (MediaNotice)null, false);
         return;
      case 112:
         // Shuts state down before the application exits.
         AppState.shutdown();
         Launcher.exit();
         return;
      case 113: {
         MenuPanel[] items = new MenuPanel[2];
         // The row for the current mode is disabled: 117 turns offline mode on and 118 turns it
         // off.
         boolean soundEnabled = AppState.isOfflineMode();
         String label = AppState.getString((short)475);
         boolean enabled;
         if(soundEnabled) {
            enabled = false;
         } else {
            enabled = true;
         }

         items[0] = new MenuPanel(117, label, (Image)null, enabled, false);
         items[1] = new MenuPanel(118, AppState.getString((short)474), (Image)null, soundEnabled, false);
         AppState.getString((short)555);
         this.openMenu(items, item);
         return;
      }
      case 114:
         // Reloads the roster, flags the list for layout, then rebuilds the menu and the list.
         AppState.reloadRoster();
         markLayoutDirty();
         this.refreshList();
         return;
      case 115:
         this.appCanvas.showPhoneBook(2);
         return;
      case 116: {
         // Eight slots with separators at 3 and 6. Clear history (32) is enabled only when the
         // message history is non-empty.
         MenuPanel[] items = new MenuPanel[8];
         items[0] = new MenuPanel(27, AppState.getString((short)316), (Image)null, true, false);
         items[1] = new MenuPanel(28, AppState.getString((short)340), (Image)null, true, false);
         items[2] = new MenuPanel(29, AppState.getString((short)356), (Image)null, true, false);
         items[3] = new MenuPanel(false);
         items[4] = new MenuPanel(30, AppState.getString((short)323), (Image)null, true, false);
         items[5] = new MenuPanel(31, AppState.getString((short)322), (Image)null, true, false);
         items[6] = new MenuPanel(false);
         String clearLabel = AppState.getString((short)319);
         boolean hasHistory;
         if(AppState.getMessageHistory().size() != 0) {
            hasHistory = true;
         } else {
            hasHistory = false;
         }

         items[7] = new MenuPanel(32, clearLabel, (Image)null, hasHistory, false);
         AppState.getString((short)553);
         this.openMenu(items, item);
         return;
      }
      case 117:
         AppState.setOfflineMode(true);
         this.refreshList();
         return;
      case 118:
         AppState.setOfflineMode(false);
         this.refreshList();
         return;
      case 121: {
         MenuPanel[] items = new MenuPanel[2];
         String label;
         // Row 114 is labelled 454 when not connected and 363 when connected.
         if(!AppState.isConnected()) {
            label = AppState.getString((short)454);
         } else {
            label = AppState.getString((short)363);
         }

         items[0] = new MenuPanel(114, label, (Image)null, true, false);
         items[1] = new MenuPanel(113, AppState.getString((short)364), (Image)null, true, true);
         AppState.getString((short)555);
         this.openMenu(items, item);
         return;
      }
      case 122:
         this.appCanvas.closeDialog();
         return;
      case 123:
      case 124:
         // Browser errors are logged and not rethrown.
         try {
            this.appCanvas.openBrowser();
         } catch (Exception e) {
            ErrorLogger.log(e, "Exception in RosterScreen POPUP_OPEN_BROWSER");
         }
         return;
      default:
         break;
      }

   }

   public RosterScreen() {
      // Registers for app state and BOSH events, then loads each icon once into the static fields.
      // nimbuzzLogo is loaded before scaledLogo, which is derived from it.
      AppState.setListener(this);
      AppState.getConnection().setBoshListener((BoshListener)this);
      if(awayIcon == null) {
         awayIcon = FontUtil.loadImage("away");
      }

      if(dndIcon == null) {
         dndIcon = FontUtil.loadImage("dnd");
      }

      if(onlineIcon == null) {
         onlineIcon = FontUtil.loadImage("on");
      }

      if(invisibleIcon == null) {
         invisibleIcon = FontUtil.loadImage("invisible");
      }

      if(nimbuzzLogo == null) {
         nimbuzzLogo = FontUtil.getGatewayIcon("nimbuzz");
      }

      if(scaledLogo == null) {
         scaledLogo = AppCanvas.getDisabledImage(nimbuzzLogo);
      }

      this.hasHint = true;
   }
}

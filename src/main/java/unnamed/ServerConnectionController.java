/*
 * Keeps one shared link to the chat server over either a TCP socket (state 1) or BOSH (state 2),
 * tracking whether it is connected, connecting or authenticating in three flags that most methods
 * read and clear. Outgoing stanzas go to AppCanvas.storeStanza while any of those flags is set;
 * otherwise they wait in sendQueue and the current listener is asked to reconnect. That listener
 * starts as this controller, whose reconnect tears the link down, keeps the queue and starts the
 * ReconnectionManager thread, which then swaps itself in as listener for each attempt. Incoming
 * stanzas arrive at processStanza, which dispatches them by stanza class to IQ, message, presence
 * and stream-level handling.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/** Manages the current connection state to the chat server, including:
 *    TCP Socket and HTTP BOSH connections
 *    Creating, closing and restarting connections
 *    Buffering commands while the connection is being established
 *  Presence broadcasting and incoming message handling. */
public final class ServerConnectionController implements ConnectionEvents, ConnectionListener {

   private AppCanvas appCanvas;
   private AppState appState;
   /**
    * Socket transport used in state 1, obtained from ErrorLogger.getConnectionInstance with this
    * controller.
    */
   private ErrorLogger socketConnection;
   private BoshConnection boshConnection;
   /**
    * Replaced with a new tester on each startSession.
    */
   private ConnectionTester connectionTester;
   private Listener stanzaListener;
   /**
    * Receiver of connection events and reconnect requests. The constructor sets it to this
    * controller, and ReconnectionManager replaces it for the length of each attempt, so the same
    * call lands in different code depending on which one is installed.
    */
   private ConnectionListener listener;
   private BoshListener boshListener;
   /**
    * Started by startConnecting, and reset by disconnect while a link is being opened or is up.
    */
   private MenuPanel initialConnectionManager;
   private ReconnectionManager reconnectionManager;
   /**
    * Written by notifyConnectionChange when closing, and read once by resolveConnectionType in
    * settings mode 4.
    */
   private short savedState = -1;          // -1 = none saved
   private short connectionState = -1;     // 1 = TCP socket, 2 = BOSH
   public final int getConnectionState() { return this.connectionState; }
   /**
    * Timeout markers for this controller's own failover, separate from those of
    * ReconnectionManager; onStreamRestart and resetLoginFlags clear them together.
    */
   private boolean socketTimedOut;
   private boolean boshTimedOut;
   private boolean connected;         // this means we are actually connected
   private boolean connecting;        // this means we're trying to connect
   private boolean authenticating;    // the connection process has started
   /**
    * Set by startSession and cleared once connected, failed or disconnected. While it is false a
    * session-established stanza triggers a stream restart; while it is true stream features do.
    */
   private boolean started;
   /**
    * Set when a session-established stanza arrives, so that later stream features also signal a
    * restart on BOSH; cleared by disconnect.
    */
   private boolean pendingRestart;

   public final boolean isConnecting() { return this.connecting; }
   public final boolean isConnected() { return this.connected; }
   /**
    * True while any stage of a link exists; the same three flags decide in sendOrQueue whether a
    * stanza is handed on or queued.
    */
   final boolean isActive() {
      return this.connected || this.connecting || this.authenticating;
   }

   /**
    * Stanzas waiting for a link, guarded by the vector's own monitor; disconnect empties it and
    * notifies one waiter on it.
    */
   private Vector sendQueue;
   private String domain = AppState.getDomain();
   /**
    * Default socket server. The constructor replaces it with the chat.host and chat.port system
    * properties, and connect can use a host:port taken from the settings instead.
    */
   private String serverHost = "o.chatapp.example";
   private int serverPort = 5222;
   private String boshUrl = "http://bosh.chatapp.example:80/http-bind/";
   /**
    * A fixed prefix plus AppCanvas.randomSuffix of 10000 and the current time, computed once when
    * the class is initialised.
    */
   public static final String clientId = "ChatApp_MIDP" + AppCanvas.randomSuffix(10000, System.currentTimeMillis());
   public static final String[] supportedFeatures = { "chatapp-mobile", "groupchat-v1", "chatapp-ack" };
   private static ServerConnectionController instance = null;
   /**
    * Lazily creates the single instance; once it exists, the arguments of any later call are
    * ignored.
    */
   public static ServerConnectionController getInstance(AppCanvas appCanvas, AppState appState) {
      if (instance == null)
         instance = new ServerConnectionController(appCanvas, appState);
      return instance;
   }

   public final String getDomain() { return this.domain; }
   public final ConnectionListener getListener() { return this.listener; }
   /**
    * No-op, so when this controller is the listener a failed connect ends there without a retry.
    */
   public final void onConnectionClosed() {}

   final void notifyConnecting() { this.appState.onConnecting(); }
   final void notifyConnected() { this.appState.onConnected(); }
   final void notifyDisconnected() { this.appState.onDisconnected(); }
   /**
    * Drops every stage flag, including started, before telling the app state.
    */
   final void notifyConnectFailed() { this.connected = false; this.started = false; this.connecting = false; this.authenticating = false; this.appState.onConnectFailed(); }
   /**
    * Handler used while this controller is its own listener. It only clears its timeout markers
    * and resets the streams, and does not mark the link connected.
    */
   public final void onStreamRestart() { this.socketTimedOut = false; this.boshTimedOut = false; this.appState.resetStreams(); }
   final void resetLoginFlags() { this.socketTimedOut = false; this.boshTimedOut = false; this.appState.onLoginReset(); }
   final void clearConnectionFlags() { this.connected = false; this.connecting = false; this.authenticating = false; this.appState.onConnectionCleared(); }
   /**
    * Success state: only connected stays true, so sendOrQueue now hands stanzas straight to
    * storeStanza.
    */
   final void setConnectedState() { this.authenticating = false; this.started = false; this.connecting = false; this.connected = true; this.appState.resetStreams(); }

   final void enqueueStanza(XmlElement cmd) {
      synchronized (this.sendQueue) { this.sendQueue.addElement(cmd); }
   }

   /**
    * With no stage of a link, the stanza is queued and the current listener is asked to reconnect.
    * In any stage, including connecting, it goes to AppCanvas.storeStanza. Null is ignored.
    */
   private void sendOrQueue(XmlElement message) {
      if (message == null) return;
      if (!this.connected && !this.connecting && !this.authenticating) {
         this.enqueueStanza(message); // queue the outgoing message
         this.listener.reconnect(false);
      } else {
         AppCanvas.storeStanza(message);
      }
   }

   /**
    * Drains from the front, passing each element to sendOrQueue while the queue lock is held
    * throughout. Java monitors are reentrant, so an enqueueStanza reached inside does not block.
    * Any exception is logged and leaves the remaining elements queued.
    */
   public final void flushSendQueue() {
      try {
         synchronized (this.sendQueue) {
            while (this.sendQueue.size() > 0) {
               this.sendOrQueue((XmlElement) this.sendQueue.elementAt(0));
               this.sendQueue.removeElementAt(0);
            }
         }
      } catch (Exception e) {
         ErrorLogger.log(e, "ServerConnection.emptySendQueue()");
      }
   }

   /**
    * Goes to whichever listener is installed: this controller's reconnect or the manager's failure
    * path.
    */
   public final void requestReconnect() { this.listener.reconnect(false); }

   /**
    * Applies only one category per push, chosen in the order add, modify, delete, so a push
    * carrying several kinds applies just the first non-null one.
    */
   private void processRosterPush(RosterItem contact, String from, Vector items) {
      RosterItem[] adds = AppCanvas.filterRosterItems(items, "add");
      RosterItem[] mods = AppCanvas.filterRosterItems(items, "modify");
      RosterItem[] dels = AppCanvas.filterRosterItems(items, "delete");
      if (adds != null) {
         // Example: with domain chat.example, a push from pubsub.chat.example has no @ and ends
         // with .chat.example, so its new items are added here directly.
         if ((from.indexOf("@") == -1) && from.endsWith("." + this.domain)) {
            // sender is a service subdomain of our own server
            for (int j = 0; j < adds.length; j++) {
               RosterItem item = adds[j];
               // Items already on the roster are skipped, so a repeated add sends no second
               // request.
               if (AppState.findRosterItem(item.jid) == null) {
                  AppCanvas.updateRosterItem(item.jid, item.name, 0, null);
                  AppCanvas.sendRequest(5, item.jid, "0", 0);
               }
            }
         } else if (contact != null) {
            // Adds from any other sender need the sending contact. On the IQ path contact is null,
            // so such adds are not applied there.
            this.appCanvas.rosterAction(6, contact, adds);
         }
      } else if (mods != null) {
         for (int k = 0; k < mods.length; k++) {
            RosterItem item = mods[k];
            AppCanvas.updateRosterItem(item.jid, item.name, 0, item.groups);
            AppCanvas.sendRequest(5, item.jid, "0", 0);
         }
      } else if (dels != null) {
         for (int k = 0; k < dels.length; k++) {
            RosterItem item = dels[k];
            // Deletion is an update with mode 4 and no name or groups.
            AppCanvas.updateRosterItem(item.jid, null, 4, null);
         }
      }
   }

   /**
    * Dispatches by stanza class. Each branch catches its own errors, so one bad stanza does not
    * stop later ones. On the socket, the refresh is resumed at the end whichever branch ran.
    */
   public final void processStanza(XmlElement stanza) {
      if (stanza instanceof IqStanza) {
         IqStanza iq = (IqStanza) stanza;
         int type = iq.getIqType();
         try {
            // The UI gets the first chance. The type switch below runs only when the stanza is not
            // a UI query or the UI declines it.
            if (!AppCanvas.isUiQuery(iq) || !this.appCanvas.handleIq(iq, type)) {
               switch (type) {
                  case 1:
                     if (AppCanvas.isVersionRequest(iq)) {
                        AppCanvas.replyVersion(iq.getAttribute("from"), iq.getAttribute("id"));
                     } else if (AppCanvas.isTimeRequest(iq)) {
                        AppCanvas.replyTime(iq.getAttribute("from"), iq.getAttribute("id"));
                     } else if (AppCanvas.isPing(iq)) {
                        this.sendOrQueue(AppCanvas.buildPong(iq));
                     }
                     break;
                  case 2:
                     // A roster query with a payload replaces the stored roster and is answered
                     // with a result carrying the same id. One without a payload is neither stored
                     // nor answered.
                     if (AppCanvas.isRosterQuery(iq)) {
                        if (iq.hasPayload()) {
                           RosterItem[] items = AppCanvas.parseRosterItems(iq);
                           AppState.setRosterItems(items);
                           this.sendOrQueue(AppCanvas.buildIqResult(iq.getAttribute("id")));
                        }
                     } else if (AppCanvas.isRosterPush(iq)) {
                        String from = iq.getAttribute("from");
                        Vector items = AppCanvas.getRosterPushItems(iq);
                        if (items != null)
                           this.processRosterPush(null, from, items);
                     } else if (this.stanzaListener != null) {
                        this.stanzaListener.onIq(iq, type);
                     }
                     break;
                  case 3:
                     // Type 3 stanzas without a payload are dropped entirely, including the
                     // forwarding at the end.
                     if (iq.hasPayload()) {
                        if (AppCanvas.isSearchResult(iq)) {
                           AppCanvas.handleSearchResult(iq, type);
                        } else if (AppCanvas.isPhonebookSync(iq)) {
                           XmlElement pb = iq.getChild("pb");
                           if (pb != null) {
                              Enumeration en = pb.getChildrenNamed("e").elements();
                              while (en.hasMoreElements()) {
                                 Object element = en.nextElement();
                                 XmlElement entry = (element instanceof XmlElement) ? (XmlElement) element : null;
                                 if (entry != null) {
                                    // Unparsable l or g attributes become 0 rather than aborting
                                    // the sync.
                                    int localId;
                                    try {
                                       localId = Integer.parseInt(entry.getAttribute("l"));
                                    } catch (NumberFormatException e) {
                                       localId = 0;
                                    }
                                    int guid;
                                    try {
                                       guid = Integer.parseInt(entry.getAttribute("g"));
                                    } catch (NumberFormatException e) {
                                       guid = 0;
                                    }
                                    // Each phonebook entry whose hashCode equals the local id
                                    // takes the guid, so entries sharing a hash all get it; the
                                    // array is fetched again on each access.
                                    for (int i = 0; AppCanvas.getPhonebookEntries() != null && i < AppCanvas.getPhonebookEntries().length; i++) {
                                       if (AppCanvas.getPhonebookEntries()[i].hashCode() == localId)
                                          AppCanvas.getPhonebookEntries()[i].guid = guid;
                                    }
                                 }
                              }
                           } else {
                              // A sync without a pb element discards the phonebook state and
                              // reloads it.
                              this.appCanvas.resetPhonebookState();
                              AppCanvas.reloadPhonebook();
                           }
                           // Saving is skipped while skips are pending, and each sync uses up one.
                           // With pendingSkips 2, this sync and the next skip saving and the third
                           // saves.
                           if (PhonebookSync.pendingSkips <= 0)
                              AppState.savePhonebook(AppCanvas.getPhonebookEntries());
                           else
                              PhonebookSync.pendingSkips--;
                           // Schedules event 1 after a delay of 10000 with this controller as
                           // target; handleEvent turns id 1 into sending the own presence.
                           AppState.schedule((short) 1, 10000, this);
                        } else if (AppCanvas.isPhonebookRoster(iq)) {
                           Vector all = null;
                           Vector added = null;
                           XmlElement rosterNode = iq.getChild("phonebookroster");
                           if (rosterNode != null) {
                              Vector contacts = rosterNode.getChildrenNamed("contact");
                              if (contacts != null) {
                                 Enumeration en = contacts.elements();
                                 all = new Vector(contacts.size());
                                 added = new Vector(contacts.size());
                                 Vector seen = new Vector();
                                 while (en.hasMoreElements()) {
                                    XmlElement entry = (XmlElement) en.nextElement();
                                    // An unparsable guid throws here. The outer catch then
                                    // abandons the remaining contacts, and the transaction is not
                                    // added.
                                    int guid = Integer.parseInt(entry.getAttribute("guid"));
                                    XmlElement jidNode = entry.getChild("entry").getChild("jid");
                                    if (jidNode != null) {
                                       String jid = jidNode.getText();
                                       // The local part before @ is passed as the name, and the
                                       // first phonebook entry with the same guid sets the
                                       // nickname.
                                       Contact2 contact = new Contact2(jid, jid.substring(0, jid.indexOf("@")), "none", "none", 0, null);
                                       for (int i = 0; i < AppCanvas.getPhonebookEntries().length; i++) {
                                          if (AppCanvas.getPhonebookEntries()[i].guid == guid) {
                                             contact.setNickname(AppCanvas.getPhonebookEntries()[i].getDisplayName());
                                             break;
                                          }
                                       }
                                       // Duplicate JIDs are dropped. Example: contacts a, b, a,
                                       // with b already on the roster, give all = [a, b] and added
                                       // = [a].
                                       if (!seen.contains(jid)) {
                                          seen.addElement(jid);
                                          if (AppState.findRosterItem(jid) == null)
                                             added.addElement(contact);
                                          all.addElement(contact);
                                       }
                                    }
                                 }
                              }
                           }
                           // Both vectors stay null when there is no phonebookroster or contact
                           // list, and the transaction is still added.
                           Object[] result = { all, added };
                           TransactionManager.getInstance().addTransaction(result, 3, 3);
                        } else if (this.stanzaListener != null) {
                           this.stanzaListener.onIq(iq, type);
                        }
                     }
                     break;
                  case 4:
                     if (AppCanvas.isSearchResult(iq)) {
                        AppCanvas.handleSearchResult(iq, type);
                     } else if (this.stanzaListener != null) {
                        this.stanzaListener.onIq(iq, type);
                     }
                     break;
                  default:
                     break;
               }
            }
         } catch (OutOfMemoryError e) {
            AppCanvas.handleOutOfMemory();
         } catch (Exception e) {
            ErrorLogger.log(e, "ServerConnectionController.processIqBlock()");
         }
      } else if (stanza instanceof MessageStanza) {
         MessageStanza msg = (MessageStanza) stanza;
         String body = msg.getChildText("body");
         Contact2 contact = null;
         boolean fromRoom = false;   // groupchat message sent by the room itself
         String from = msg.getAttribute("from");
         String stamp = msg.getDelayStamp();
         try {
            // Delivery receipts are handled first, and nothing else in such a stanza is processed.
            if (msg.getChild("on-sender-server") != null) {
               DeliveryTracker.getInstance().markSentToServer(msg.getAttribute("id"));
            } else if (msg.getChild("received") != null) {
               DeliveryTracker.getInstance().markReceived(msg.getAttribute("id"));
            } else {
               if (msg.getMessageType() == 3) {
                  int slash = from.indexOf("/");
                  if (slash != -1) {
                     String nick = from.substring(slash + 1);
                     String nickJid = nick + "@" + this.domain;
                     if (nickJid.compareTo(AppState.getOwnJid()) != 0) {
                        if (AppState.findRosterItem(nickJid) != null)
                           contact = AppState.findRosterItem(nickJid).session;
                        if (contact == null)
                           contact = new Contact2(nickJid, nick, null, null, 0, null);
                     }
                  } else {
                     fromRoom = true;
                  }
               } else {
                  // Direct messages reuse the roster item's session contact, or else build a new
                  // one.
                  RosterItem item = AppState.findRosterItem(from);
                  if (item != null)
                     contact = item.session;
                  if (contact == null) {
                     // Conference addresses reuse a group chat contact or register a new one
                     // created with presence 2.
                     if (from.toLowerCase().indexOf("@conference") != -1) {
                        contact = AppState.findGroupChat(from);
                        if (contact == null) {
                           contact = new Contact2(from, null, null, null, 0, null, false);
                           contact.presence = 2;
                           AppState.addGroupChat(contact);
                        }
                     } else {
                        contact = new Contact2(from, null, null, null, 0, null);
                     }
                     // A roster item without a session gets a new contact built from it. This
                     // replaces whatever was built above and is stored as the item's session.
                     if (item != null) {
                        contact = new Contact2(item);
                        item.session = contact;
                     }
                  }
               }

               // The content handlers are tried in this order and at most one runs. Plain chat
               // traffic reaches the type switch only when none of them matches and the message is
               // not ignored.
               if (AppCanvas.isNicknameUpdate(msg)) {
                  if (contact != null) {
                     String nickname = AppCanvas.getNickname(msg);
                     if (nickname != null) {
                        contact.setNickname(nickname);
                        AppState.saveRosterItem(contact.getBuddy());
                        RosterScreen.addContact(contact);
                     }
                  }
               } else if (AppCanvas.isProfileUpdate(msg)) {
                  AppCanvas.getProfileManager().refreshProfile(AppState.getOwnJid());
               } else if (AppCanvas.isRosterPushMessage(msg)) {
                  AppState.onRosterPush();
                  Vector items = AppCanvas.getRosterItems(msg);
                  if (items != null)
                     this.processRosterPush(contact.getBuddy(), from, items);
               } else if (AppCanvas.isGroupChatInvite(msg)) {
                  // Invites count only from a roster contact with a session. The room is joined at
                  // once under the own name before the invite is shown.
                  String inviterJid = AppCanvas.getInviterJid(msg);
                  RosterItem inviterItem = AppState.findRosterItem(inviterJid);
                  Contact2 inviter = inviterItem == null ? null : inviterItem.session;
                  if (inviter != null) {
                     String roomJid = AppCanvas.getRoomJid(msg);
                     AppCanvas.joinRoom(roomJid, AppState.getOwnContact().name, true, null);
                     String inviterName = inviterJid.substring(0, inviterJid.indexOf("@"));
                     RoomInvite invite = new RoomInvite(inviterName);
                     invite.roomJid = roomJid;
                     invite.inviterJid = inviterJid;
                     this.appCanvas.showInvite(invite, inviter);
                  }
               } else if (AppCanvas.isServerNotice(msg)) {
                  AppState.onServerNotice();
                  this.appCanvas.showServerNotice(msg);
               } else if (AppCanvas.isBroadcast(msg)) {
                  AppState.onBroadcast();
                  this.appCanvas.showBroadcast(msg);
                  String id = msg.getAttribute("id");
                  RosterItem sender = AppState.findRosterItem(from);
                  // Broadcasts are acknowledged only when they carry an id and the sender is on
                  // the roster.
                  if (id != null && sender != null)
                     AppCanvas.acknowledge(contact, id);
               } else if (!AppCanvas.isIgnored(msg)) {
                  switch (msg.getMessageType()) {
                     case 1:
                        if (contact != null) {
                           int chatState = msg.getChatState();
                           // Chat state -1 means no state. The body, if any, is logged, and the
                           // alert plays only when a BOSH listener is set. Otherwise the state
                           // alone is shown, with no body.
                           if (chatState == -1) {
                              AppState.onNormalMessage();
                              if (body != null && body.length() > 0) {
                                 // a file's notice (<file url=.../>) goes to the received files (6), other messages to the inbox (1)
                                 AppState.logMessage(msg.getChild("file") != null ? 6 : 1, new HistoryEntry(0, contact.getJid(), contact.getDisplayName(), stamp == null ? null : AppData.formatStamp(AppCanvas.parseStamp(stamp)), false), body);
                                 if (this.boshListener != null) {
                                    this.boshListener.onIncomingMessage(1);
                                    this.appCanvas.playAlert(3);
                                 }
                              }
                              break;
                           }
                           contact.hasChatState = chatState != -1;
                           this.appCanvas.showChatMessage(contact, null, null, chatState);
                        }
                        break;
                     case 2:
                        if (contact != null) {
                           // Each chat message with an id is acknowledged before it is shown, and
                           // a resource in from updates the contact's current resource.
                           String id = msg.getAttribute("id");
                           if (id != null)
                              AppCanvas.acknowledge(contact, id);
                           String resource = Contact2.extractResource(from);
                           if (resource != null)
                              contact.setResource(resource);
                           int chatState = msg.getChatState();
                           contact.hasChatState = chatState != -1;
                           this.appCanvas.showChatMessage(contact, body, stamp, chatState);
                           if (body != null && body.length() > 0 && this.boshListener != null) {
                              this.boshListener.onIncomingMessage(2);
                              this.appCanvas.playAlert(2);
                           }
                           // a position (XEP-0080) goes to the screen listening too: the contact menu's ask waits for it
                           if (msg.getChild("geoloc") != null && this.stanzaListener != null)
                              this.stanzaListener.onStanza(msg);
                        }
                        break;
                     case 3: {
                        String roomJid = AppCanvas.getRoomJid(msg);
                        Object room = null;
                        // The room is looked up only while a chat screen exists, so room messages
                        // that arrive without one are dropped.
                        if (AppCanvas.getChatScreen() != null) {
                           room = ChatRoomManager.findById(roomJid);
                        }
                        if (room != null) {
                           if (!fromRoom) {
                              // Messages whose contact JID is a case-insensitive prefix of the own
                              // JID are skipped.
                              if (contact != null && !AppState.getOwnJid().toLowerCase().startsWith(contact.getJid().toLowerCase())) {
                                 this.appCanvas.showRoomMessage(room, contact, body, stamp);
                                 if (body != null && body.length() > 0 && this.boshListener != null) {
                                    this.boshListener.onIncomingMessage(3);
                                    this.appCanvas.playAlert(2);
                                 }
                              }
                           } else {
                              AppCanvas.showRoomNotice(room, body);
                           }
                        }
                        break;
                     }
                     case 5:
                        // Errors with an empty or missing body are ignored.
                        if (body != null && body.compareTo("") != 0) {
                           if (!AppCanvas.isNoticeError(msg)) {
                              XmlElement error = msg.getErrorChild();
                              int code = 0;
                              // A non-numeric code throws and is caught by the handler's
                              // catch-all, so nothing is shown.
                              if (error != null && error.getAttribute("code") != null)
                                 code = Integer.parseInt(error.getAttribute("code"));
                              // Code 406 with error type 3 and condition 5 is suppressed silently.
                              if (code == 406 && AppCanvas.getErrorType(msg) == 3
                                    && AppCanvas.getErrorCondition(msg) == 5) {
                                 break;
                              }
                              this.appCanvas.showError(body, true, true);
                           } else {
                              // Notice errors are shown with both showError flags false.
                              this.appCanvas.showError(body, false, false);
                           }
                        }
                        break;
                     default:
                        break;
                  }
               }
            }
         } catch (Throwable e) {
            ErrorLogger.log(e, "ServerConnectionController.processMessageBlock()");
         }
      } else if (stanza instanceof ScreenEvent) {
         ScreenEvent presence = (ScreenEvent) stanza;
         try {
            // Presence is handed whole to AppState, together with its presence type.
            AppState.processPresence(presence, presence.getPresenceType());
         } catch (OutOfMemoryError e) {
            AppCanvas.handleOutOfMemory();
         } catch (Exception e) {
            ErrorLogger.log(e, "ServerConnectionController.processPresenceBlock()");
         }
      } else {
         try {
            if (AppCanvas.isStreamFeatures(stanza)) {
               // DIGEST-MD5 is enabled once when the server offers it. The comparison ignores
               // case, and it stays enabled for later features.
               if (!AppState.isDigestAuthEnabled()) {
                  String[] mechanisms = AppCanvas.getMechanisms(stanza);
                  if (mechanisms != null) {
                     for (int i = 0; i < mechanisms.length; i++) {
                        if (mechanisms[i].toUpperCase().equals("DIGEST-MD5")) {
                           AppState.enableDigestAuth();
                           break;
                        }
                     }
                  }
               }
               // On BOSH, features that arrive before startSession and before any
               // session-established stanza do not signal a restart; in any other state they
               // always do.
               if (this.started || this.connectionState != 2 || this.pendingRestart)
                  this.listener.onStreamRestart();
            } else if (AppCanvas.isPing(stanza)) {
               this.sendOrQueue(AppCanvas.buildPong(stanza));
            } else if (!this.started && AppCanvas.isSessionEstablished(stanza)) {
               this.pendingRestart = true;
               this.listener.onStreamRestart();
            } else if ("challenge".equals(stanza.name)) {
               // DIGEST-MD5: each server challenge is answered, whichever screen is in front (a reconnection signs in again)
               AppCanvas.storeStanza(AppCanvas.buildDigestResponse(stanza.getText(), AppState.getAccount().username, AppState.getAccount().password));
            } else if (this.stanzaListener != null) {
               this.stanzaListener.onStanza(stanza);
            }
         } catch (OutOfMemoryError e) {
            AppCanvas.handleOutOfMemory();
         } catch (Exception e) {
            ErrorLogger.log(e, "ServerConnectionController.processJabberDataBlock()");
         }
      }
      // After each stanza on the socket, the refresh paused by startKeepAlive is resumed.
      if (this.connectionState == 1)
         this.socketConnection.resumeRefresh();
   }

   public final void restartStream() {
      // Restarts the stream on the active transport; with no state set, nothing happens.
      switch (this.connectionState) {
         case 1:
            this.socketConnection.restartConnection();
            break;
         case 2:
            this.boshConnection.pollNow();
            break;
         default:
            break;
      }
   }

   /**
    * Ignored while a connect is already in progress.
    */
   public final void startConnecting() { if (!this.connecting) this.initialConnectionManager.start(); }
   /**
    * Takes effect on the next connect, restartStream or disconnect; the value is narrowed to
    * short.
    */
   public final void setConnectionState(int kind) { this.connectionState = (short) kind; }
   public final void startKeepAlive() {
      if (this.connectionState == 1)
         this.socketConnection.pauseRefresh();
   }
   public final void pollBoshConnection() {
      if (this.connectionState == 2)
         this.boshConnection.poll();
   }
   public final void setBoshListener(BoshListener listener) { this.boshListener = listener; }
   public final ReconnectionManager getReconnectionManager() { return this.reconnectionManager; }
   public final void setListener(ConnectionListener listener) { this.listener = listener; }
   public final void setListener(Listener listener) { this.stanzaListener = listener; }
   /**
    * Event 1 sends the own presence through sendOrQueue, so with no link it is queued and a
    * reconnect is requested.
    */
   public final void handleEvent(int eventId) {
      switch (eventId) {
         case 1:
            this.sendOrQueue(AppCanvas.buildPresence(AppState.getOwnJid()));
         default:
            break;
      }
   }

   /** Returns the current connection type if set, otherwise the one from
    *  the settings: 1 = TCP socket, 2 = BOSH. In settings mode 4 a saved
    *  connection type takes precedence and is consumed. */
   final int resolveConnectionType() {
      // A state that is already set is returned unchanged and savedState is left untouched; with
      // no settings the result stays -1. The settings field retryCount selects the mode here.
      int connectionType = this.connectionState;
      if (connectionType == -1) {
         Settings config = AppState.getSettings();
         if (config != null)
            switch (config.retryCount) {
               case 1:
                  connectionType = 1;
                  break;
               case 2:
                  connectionType = 2;
                  break;
               case 4:
                  switch (config.selectedIndex) {
                     case 1:
                        connectionType = 1;
                        break;
                     case 2:
                        connectionType = 2;
                        break;
                     default:
                        connectionType = 1;
                        break;
                  }
                  break;
               default:
                  connectionType = 1;
                  break;
            }
         // Example: mode 4, selectedIndex 2 and savedState 1 return 1 and clear savedState, so the
         // next call returns 2.
         boolean failover = config != null && config.retryCount == 4;
         if (failover && this.savedState != -1) {
            connectionType = this.savedState;
            this.savedState = -1;
         }
      }
      return connectionType;
   }

   /**
    * Closing remembers the current type, so resolveConnectionType can pick it again in mode 4.
    */
   final void notifyConnectionChange(boolean closing) {
      if (closing) this.savedState = this.connectionState;
      this.appState.onConnectionChange(closing);
   }

   /**
    * Starts a fresh session test: clears the stage flags, marks started and creates a new
    * ConnectionTester on each call.
    */
   public final void startSession() {
      this.connected = false;
      this.connecting = false;
      this.authenticating = false;
      this.started = true;
      this.connectionTester = new ConnectionTester();
      this.connectionTester.startTest(this);
   }

   /**
    * Tears the link down while keeping the queued stanzas, then hands recovery to the
    * ReconnectionManager thread.
    */
   public final void reconnect(boolean beginNew) {
      // Clearing the flags first means disconnect below skips resetting both managers, since
      // connecting, connected and authenticating are already false.
      this.clearConnectionFlags();
      Vector queued = new Vector();   // the stanzas waiting to go out stay for the new connection
      // disconnect empties sendQueue, so the queue is copied before and refilled after.
      for (int i = 0; i < this.sendQueue.size(); i++) queued.addElement(this.sendQueue.elementAt(i));
      this.disconnect();
      for (int i = 0; i < queued.size(); i++) this.enqueueStanza((XmlElement) queued.elementAt(i));
      // authenticating is set before the thread starts, so stanzas sent meanwhile go to
      // storeStanza rather than the queue, and a later disconnect resets the manager.
      this.authenticating = true;
      this.appState.onAuthenticating();
      this.reconnectionManager.startReconnecting();
   }

   /** Marks the current connection type as timed out and opens
    *  the other type if it has not timed out yet. */
   public final void onConnectTimeout() {
      this.connected = false;
      this.clearConnectionFlags();
      // Each timeout connects the other type synchronously unless that type timed out too. An
      // unset state is treated like a socket timeout.
      switch (this.connectionState) {
         case 1:
            this.socketTimedOut = true;
            if (!this.boshTimedOut) {
               this.connectionState = 2;
               this.connect();
            }
            break;
         case 2:
            this.boshTimedOut = true;
            if (!this.socketTimedOut) {
               this.connectionState = 1;
               this.connect();
            }
            break;
         default:
            this.socketTimedOut = true;
            if (!this.boshTimedOut) {
               this.connectionState = 2;
               this.connect();
            }
      }
      // With both types timed out, resetLoginFlags clears both markers, so a later timeout starts
      // the alternation again.
      if (this.socketTimedOut && this.boshTimedOut) {
         this.resetLoginFlags();
      } else if (AppCanvas.getCurrentScreen() != null) {
         AppCanvas.getCurrentScreen().refresh();
      }
   }

   public final void disconnect() {
      // Managers are reset only for the stages that are active: the initial one while connecting
      // or connected, the reconnection one while authenticating or connected.
      if (this.connecting || this.connected)
         this.initialConnectionManager.reset();
      if (this.authenticating || this.connected)
         this.reconnectionManager.reset();
      this.initialConnectionManager.resetScroll();
      this.reconnectionManager.resetDelay();
      this.pendingRestart = false;
      this.connected = false;
      this.started = false;
      this.connecting = false;
      this.authenticating = false;
      AppCanvas.loginInProgress = false;
      // Queued stanzas are discarded, and notify wakes one thread waiting on the queue.
      synchronized (this.sendQueue) {
         this.sendQueue.removeAllElements();
         this.sendQueue.notify();
      }
      // The transport is closed only if it has an open socket or a pending poll. connectionState
      // is kept, so the next connect reuses the same type.
      switch (this.connectionState) {
         case 1:
            if (this.socketConnection.hasOpenSocket()) this.socketConnection.closeConnection();
            break;
         case 2:
            if (this.boshConnection.hasPendingPoll()) this.boshConnection.close();
            break;
         default:
            break;
      }
   }

   final void connect() {
      // Does nothing while connected. connecting is set before opening and stays set on success
      // and on OutOfMemoryError. With no state set, nothing is opened even though connecting is
      // true.
      if (!this.connected)
         try {
            this.connecting = true;
            switch (this.connectionState) {
               case 1:
                  // the settings' Advanced: a server of the user's own (host:port) in place of the default
                  String server = AppState.getSettings().lastServer;
                  // Example: myhost:5223 opens myhost on port 5223. A value with no colon, or one
                  // starting with a colon, uses serverHost and serverPort.
                  int colon = server == null ? -1 : server.indexOf(':');
                  if (colon > 0)
                     this.socketConnection.connect(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
                  else
                     this.socketConnection.connect(this.serverHost, this.serverPort);
                  break;
               case 2:
                  this.boshConnection.open(this.serverHost, this.boshUrl);
                  break;
               default:
                  break;
            }
         } catch (SecurityException e) {
            this.notifyConnectFailed();
         } catch (OutOfMemoryError e) {
            AppCanvas.handleOutOfMemory();
         } catch (Exception e) {
            // Any other failure, including a non-numeric port, is logged and reported as a closed
            // connection to the current listener. On this controller that is a no-op; on the
            // manager it is a failed attempt.
            ErrorLogger.log(e, "ServerConnectionController.connect()");
            this.connecting = false;
            this.listener.onConnectionClosed();
         }
   }

   private ServerConnectionController(AppCanvas appCanvas, AppState appState) {
      this.appCanvas = appCanvas;
      this.appState = appState;
      // the JVM settings chat.host and chat.port point the socket at another server
      if (System.getProperty("chat.host") != null) this.serverHost = System.getProperty("chat.host");
      // A non-numeric chat.port throws out of the constructor.
      if (System.getProperty("chat.port") != null) this.serverPort = Integer.parseInt(System.getProperty("chat.port"));
      // The controller is its own first listener, so early reconnect requests reach reconnect
      // above.
      this.listener = this;
      this.socketConnection = ErrorLogger.getConnectionInstance(this);
      this.boshConnection = BoshConnection.create(this);
      this.initialConnectionManager = new MenuPanel(this);
      this.reconnectionManager = new ReconnectionManager(this);
      AppCanvas.bind(this, this.socketConnection, this.boshConnection);
      // Initial capacity is 100, and the vector grows beyond it as needed.
      this.sendQueue = new Vector(100);
   }

}

/*
 * Runs device work on a background thread, one command at a time: reading and writing contacts,
 * listing file roots and directories, opening a file, streaming bytes to the controller, taking a
 * camera snapshot and capturing audio. Each request method stores its inputs in fields and sets a
 * numeric command code, then startWorker waits for busy to clear and starts a thread whose run()
 * switches on that code and reports results through the ProxyListener. Commands share state:
 * opening a file (4) leaves fileConnection open for a later stream (5), and root listings come
 * from static vectors that initRoots fills lazily. Audio capture waits on this object's monitor
 * until stopRecording or wake notifies it, or until the duration plus 500 ms has passed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

public final class Jsr75Proxy implements Runnable {
   /**
    * Checked before each chunk of a stream; setActive(false) ends the stream loop after the
    * current chunk without the finish callback. Both stream requests set it back to true.
    */
   private boolean active = true;
   /**
    * Stream read by command 5, over either the open file or the data bytes; closed at the end of
    * every stream run and by closeConnections.
    */
   private InputStream inputStream;
   private String path;
   /**
    * Bytes streamed when no file connection is open; set to null in the finally block of every
    * stream run.
    */
   private byte[] data;
   private ContactEntry[] contacts;
   /**
    * Capture length in milliseconds. With 0 or less, captureAudio returns as soon as recording
    * starts, without waiting or delivering anything.
    */
   private int duration;
   private ProxyListener listener;
   /**
    * Dispatch code read by run(): 1 read contacts, 2 write contacts, 3 list roots, 4 open a file
    * or directory, 5 stream, 6 take a picture, 7 capture audio, 8 read contacts with the
    * access-denied fallback.
    */
   private int command;
   private AppController controller;
   private VideoControl videoControl;
   private FileConnection fileConnection;
   private Player player;
   private RecordControl recordControl;
   private ByteArrayOutputStream recordBuffer;
   /**
    * Set by stopRecording and cleared by startAudioCapture; after its wait, captureAudio commits
    * and delivers the recording only while this is still false.
    */
   private boolean stopped;
   /**
    * Set when a file or directory is opened and cleared when a picture is taken; a stream reopens
    * path from scratch only when this is true and no connection is held.
    */
   private boolean fileOpen;
   /**
    * True from the moment startWorker claims it until run() clears it in its finally block, so
    * only one worker thread runs at a time.
    */
   private boolean busy;
   /**
    * Display names of the file roots, kept index-aligned with rootUrls because initRoots always
    * appends to both vectors together.
    */
   private static Vector rootNames;
   private static Vector rootUrls;
   /**
    * Suffix that marks a directory in listings; set in the static block to the file.separator
    * property, or "/" when that is not defined.
    */
   private static String fileSeparator;
   /** Set by a picture picker: plain listings then keep directories and image files only. */
   public static boolean imageFilesOnly;

   public static ContactEntry createContact(String firstName, String lastName) {
      return new ContactEntry(firstName, lastName);
   }

   public Jsr75Proxy(ProxyListener listener) {
      this.listener = listener;
   }

   /**
    * Target for command 4, and the file that a stream reopens when the connection was closed after
    * an open.
    */
   public final void setPath(String path) {
      this.path = path;
   }

   public final void setController(AppController appController) {
      this.controller = appController;
   }

   public final void setActive(boolean value) {
      this.active = value;
   }

   /**
    * Both vectors are emptied before refilling, since initRoots only appends and would otherwise
    * duplicate every root.
    */
   public static void resetRoots() {
      if(rootNames != null) {
         rootNames.removeAllElements();
      }

      if(rootUrls != null) {
         rootUrls.removeAllElements();
      }

      initRoots();
   }

   public final boolean isStopped() {
      return this.stopped;
   }

   /**
    * Ends an audio capture wait early. Because stopped stays false, captureAudio then commits and
    * delivers the recording just as if the time had run out.
    */
   public final synchronized void wake() {
      this.notify();
   }

   /**
    * stopped is set before the notify so that the woken capture skips delivery; the player is then
    * stopped and closed, which discards the recording.
    */
   public final synchronized void stopRecording() {
      AppController.getInstance().stopRecordingTimer();
      this.stopped = true;
      this.notify();
      this.stopPlayer();
   }

   /**
    * Runs the same read as command 1; the two differ only in how a SecurityException is handled in
    * run().
    */
   public final void requestContactsFallback() {
      this.command = 8;
      this.startWorker();
   }

   public final void requestRootListing() {
      this.command = 3;
      this.startWorker();
   }

   public final void requestFileOpen() {
      this.command = 4;
      this.startWorker();
   }

   public final void requestReadContacts() {
      this.command = 1;
      this.startWorker();
   }

   public final void startAudioCapture(int durationMs) {
      this.command = 7;
      this.duration = durationMs;
      // Cleared here so that a stop from an earlier capture does not suppress delivery of this
      // one.
      this.stopped = false;
      this.startWorker();
   }

   public final void requestTakePicture(VideoControl control) {
      this.command = 6;
      this.videoControl = control;
      this.startWorker();
   }

   public final void requestWriteContacts(ContactEntry[] values) {
      this.contacts = values;
      this.command = 2;
      this.startWorker();
   }

   /**
    * The transfer is prepared and active is reset before the worker starts, so that an earlier
    * setActive(false) cannot end the new stream at once.
    */
   public final void requestStream(byte[] stream) {
      AppData.prepareTransfer();
      this.data = stream;
      this.command = 5;
      this.active = true;
      this.startWorker();
   }

   /**
    * Streams again from the start using the current connection, path or data; no new bytes are
    * stored.
    */
   public final void requestStreamRestart() {
      this.command = 5;
      this.active = true;
      this.startWorker();
   }

   // Waits until the previous command has finished, then runs the current one on a new thread.
   private void startWorker() {
      // Polls busy every 100 ms until the previous run() clears it in its finally block; it is
      // taken here, before the thread starts, so a worker asked for right after waits for this one.
      while(true) {
         boolean running;
         synchronized(this) {
            running = this.busy;
            this.busy = true;
         }

         if(!running) {
            new Thread(this).start();
            return;
         }

         try {
            Thread.sleep(100L);
         } catch (InterruptedException ignore) {
         }
      }

   }

   /**
    * With followLink true and an open directory connection, a relative URL such as ".." moves the
    * same connection to its parent.
    */
   private FileConnection openConnection(String url, boolean followLink) throws IOException {
      // When navigating from an open directory, the same connection is retargeted; otherwise any
      // previous stream and connection are closed before a read-only open.
      if(this.fileConnection != null && followLink && this.fileConnection.isDirectory()) {
         this.fileConnection.setFileConnection(url);
      } else {
         this.closeConnections();
         this.fileConnection = (FileConnection)Connector.open(url, Connector.READ);
      }

      // The connection is also kept in the fileConnection field, where closeConnections and later
      // commands find it.
      return this.fileConnection;
   }

   /**
    * Inserts entry before the first element in [start, end) that compares greater, or at end if
    * none does, so the range stays in ascending String.compareTo order. An equal entry goes after
    * the existing one. The order is case-sensitive: "Z.png" sorts before "a.png". Example: the
    * range holds "a", "c"; inserting "b" puts it at start + 1.
    */
   private static Vector insertSorted(int start, int end, Vector container, String entry) {
      boolean placed = false;

      for(int i = start; i < end; ++i) {
         if(entry.compareTo((String)container.elementAt(i)) < 0) {
            placed = true;
            container.insertElementAt(entry, i);
            break;
         }
      }

      if(!placed) {
         container.insertElementAt(entry, end);
      }

      return container;
   }

   /**
    * Returns true when no connection is open, or when the connection's URL equals one of the root
    * URLs ignoring case; any other open location gives false. Roots are loaded first if they were
    * never loaded.
    */
   public final boolean isKnownRoot() {
      if(this.fileConnection != null) {
         if(rootNames == null) {
            initRoots();
         }

         if(rootNames != null) {
            for(int i = 0; i < rootNames.size(); ++i) {
               // The loop is bounded by rootNames but reads rootUrls; this works because initRoots
               // keeps both the same size.
               if(((String)rootUrls.elementAt(i)).toLowerCase().equals(this.fileConnection.getURL().toLowerCase())) {
                  return true;
               }
            }
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * Each field is set to null only after its close succeeds; on an IOException the reference is
    * kept. A connection that is already closed is also left in the field.
    */
   public final void closeConnections() {
      if(this.inputStream != null) {
         try {
            this.inputStream.close();
            this.inputStream = null;
         } catch (IOException e) {
         }
      }

      if(this.fileConnection != null && this.fileConnection.isOpen()) {
         try {
            this.fileConnection.close();
            this.fileConnection = null;
         } catch (IOException e) {
         }
      }

   }

   private void stopPlayer() {
      if(this.player != null) {
         try {
            // stop is only called on a player that is not already closed.
            if(this.player.getState() != Player.CLOSED) {
               this.player.stop();
            }
         } catch (MediaException e) {
            ErrorLogger.log(e, "JSR75Proxy.stopAudioCapture()");
         }

         // close runs even when stop threw, so the player's resources are released either way; the
         // field itself keeps the closed player.
         this.player.close();
      }

   }

   /**
    * Synchronized so that wait can be used; the wait releases the monitor, which lets
    * stopRecording and wake enter and notify.
    */
   private synchronized void captureAudio() {
      try {
         String format = ImageLoader.getAudioExtension(AppCanvas.getInstance().getAudioCaptureType());
         String url = "capture://audio";
         if(format != null) {
            // When ImageLoader gives an extension for the configured capture type, it is passed as
            // the encoding parameter; otherwise the device default encoding is used.
            url = url + "?encoding=" + format;
         }

         this.player = Manager.createPlayer(url);
         this.player.realize();
         this.player.start();
         this.recordControl = (RecordControl)((Controllable)this.player).getControl("RecordControl");

         try {
            // A failure to raise the size limit is ignored, and recording goes on under whatever
            // limit the control already has.
            this.recordControl.setRecordSizeLimit(Integer.MAX_VALUE);
         } catch (Exception ignore) {
         }

         this.recordBuffer = new ByteArrayOutputStream();
         this.recordControl.setRecordStream(this.recordBuffer);
         this.recordControl.startRecord();
         AppController.getInstance().startRecordingTimer();
         if(this.duration > 0) {
            try {
               // Waits at most the duration plus 500 ms, so a 10000 ms capture is cut off after no
               // more than 10500 ms unless it is notified sooner.
               this.wait(this.duration + 500);
            } catch (InterruptedException e) {
               ErrorLogger.log(e, "JSR75Proxy.__fileAudioCapture()");
            }

            if(!this.stopped) {
               AppController.getInstance().stopRecordingTimer();
               long spent = AppController.getInstance().getRecordingDuration();
               // The reported length is at least one second: a timer reading of 420 ms is sent as
               // 1000.
               if(spent < 1000L) {
                  spent = 1000L;
               }

               try {
                  if(this.recordControl != null) {
                     // commit finishes the recording and flushes it into recordBuffer, which has
                     // to happen before the buffer's bytes are copied.
                     this.recordControl.commit();
                  }

                  if(this.listener != null) {
                     this.listener.onAudioCaptured(this.recordBuffer.toByteArray(), spent);
                  }
               } catch (IOException e) {
                  if(this.listener != null) {
                     this.listener.onCaptureError(e, true);
                  }
               }

               this.stopPlayer();
            }
         }
      } catch (IOException e) {
         // On any setup failure the player is released and the error goes to the listener with the
         // flag set to true.
         this.stopPlayer();
         if(this.listener != null) {
            this.listener.onCaptureError(e, true);
         }
      } catch (MediaException e) {
         this.stopPlayer();
         if(this.listener != null) {
            this.listener.onCaptureError(e, true);
         }
      } catch (SecurityException e) {
         this.stopPlayer();
         if(this.listener != null) {
            this.listener.onCaptureError(e, true);
         }
      }
   }

   /**
    * Lists the entries of path, skipping hidden ones, and sorts directories and files separately.
    * Directories, which end with the separator, fill the first dirCount slots in sorted order, and
    * files follow them in sorted order. Example: "b.txt", "x/", "a/" gives [b.txt], then [x/,
    * b.txt] with dirCount 1, then [a/, x/, b.txt].
    */
   private Vector listDirectory(String path, boolean followLink) throws IOException {
      Vector contents = new Vector();
      this.fileConnection = this.openConnection(path, followLink);
      int dirCount = 0;
      Enumeration enumer = this.fileConnection.list("*", false);

      while(enumer.hasMoreElements()) {
         String item = (String)enumer.nextElement();
         if(!item.endsWith(fileSeparator)) {
            contents = insertSorted(dirCount, contents.size(), contents, item);
         } else {
            contents = insertSorted(0, dirCount, contents, item);
            ++dirCount;
         }
      }

      // No URL vector is passed, so the image filter applies and every entry gets the connection's
      // URL.
      return this.toFileEntries(contents, null);
   }

   /**
    * Returns null when the device reports no contact lists, and otherwise a vector that may be
    * empty. A contact is kept only when it has a first or last name and its numbers array has a
    * non-null first element. A PIMException while opening a list propagates and discards what was
    * gathered from earlier lists.
    */
   private Vector readContacts() throws PIMException {
      PIMList list = null;
      Vector entries = null;
      String[] lists = null;
      PIM pim = PIM.getInstance();
      // Each contact list is opened read-only and always closed in the finally block.
      lists = pim.listPIMLists(PIM.CONTACT_LIST);
      if(lists == null) {
         return null;
      } else {
         entries = new Vector();
         int count = lists.length;

         for(int i = 0; i < count; ++i) {
            PIMList pimList = null;
            String name = lists[i];

            try {
               pimList = list = pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, name);
               Enumeration enumer = list.items();

               while(enumer.hasMoreElements()) {
                  Contact item = (Contact)enumer.nextElement();
                  if(item != null) {
                     ContactEntry entry = new ContactEntry();
                     // The formatted name is the fallback for a list without the name parts.
                     if(list.isSupportedField(Contact.NAME)) {
                        String[] names = item.getStringArray(Contact.NAME, 0);
                        if(list.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN)) {
                           entry.firstName = names[Contact.NAME_GIVEN];
                        }

                        if(list.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY)) {
                           entry.lastName = names[Contact.NAME_FAMILY];
                        }
                     } else if(list.isSupportedField(Contact.FORMATTED_NAME)) {
                        entry.lastName = item.getString(Contact.FORMATTED_NAME, 0);
                     }

                     boolean valid = false;
                     // Every number is kept with its attribute bits.
                     int numberCount = item.countValues(Contact.TEL);
                     if(numberCount > 0) {
                        for(int j = 0; j < numberCount; ++j) {
                           entry.addNumber(item.getString(Contact.TEL, j), item.getAttributes(Contact.TEL, j));
                        }
                     }

                     if((entry.firstName != null || entry.lastName != null) && entry.numbers != null && entry.numbers[0] != null) {
                        valid = true;
                     }

                     if(valid) {
                        entries.addElement(entry);
                     }
                  }
               }
            } finally {
               if(pimList != null) {
                  pimList.close();
               }

            }
         }

         return entries;
      }
   }

   private static void initRoots() {
      String sdCardLocation = System.getProperty("fileconn.dir.memorycard");
      boolean sdCard = sdCardLocation != null;
      boolean jsr75 = System.getProperty("fileconn.dir.photos.name") != null;
      if(jsr75) {
         String[] names = null;
         String[] urls = null;
         if(!sdCard) {
            names = new String[3];
            urls = new String[3];
         } else {
            names = new String[4];
            urls = new String[4];
         }

         names[0] = System.getProperty("fileconn.dir.photos.name");
         names[1] = System.getProperty("fileconn.dir.music.name");
         names[2] = System.getProperty("fileconn.dir.videos.name");
         if(sdCard) {
            names[3] = AppData.getString((short)344);
         }

         urls[0] = System.getProperty("fileconn.dir.photos");
         urls[1] = System.getProperty("fileconn.dir.music");
         urls[2] = System.getProperty("fileconn.dir.videos");
         if(sdCard) {
            urls[3] = sdCardLocation;
         }

         int count = names.length;

         for(int i = 0; i < count; ++i) {
            if(rootNames == null) {
               rootNames = new Vector();
            }

            if(rootUrls == null) {
               rootUrls = new Vector();
            }

            if(names[i] != null) {
               rootNames.addElement(names[i]);
               rootUrls.addElement(urls[i]);
            }
         }
      } else {
         Enumeration roots = FileSystemRegistry.listRoots();
         if(rootNames == null) {
            rootNames = new Vector();
         }

         if(rootUrls == null) {
            rootUrls = new Vector();
         }

         while(roots.hasMoreElements()) {
            String root = (String)roots.nextElement();
            rootNames.addElement(root);
            rootUrls.addElement("file:///" + root);
         }
      }

   }

   /**
    * Turns names into FileEntry objects. With entryUrls, as for the root list, every line is kept
    * and takes the URL at the same index. Without it, directories are always kept, and files are
    * kept only when there is no image filter or they end in .png, .jpg or .gif; the match is
    * case-sensitive, so "A.JPG" is dropped.
    */
   private Vector toFileEntries(Vector lines, Vector entryUrls) {
      int count = lines.size();
      String[] filter = null;
      Vector items = new Vector();
      if(imageFilesOnly) {
         filter = new String[3];
         filter[0] = ".png";
         filter[1] = ".jpg";
         filter[2] = ".gif";
      }

      for(int i = 0; i < count; ++i) {
         String line = (String)lines.elementAt(i);
         String url = null;
         boolean accepted = false;
         if(entryUrls != null || filter == null || line.endsWith(fileSeparator)) {
            accepted = true;
         }

         if(!accepted) {
            if(filter != null && !line.endsWith(fileSeparator)) {
               int filterLength = filter.length;

               for(int j = 0; j < filterLength; ++j) {
                  if(line.endsWith(filter[j])) {
                     accepted = true;
                     break;
                  }
               }
            }

            if(!accepted) {
               continue;
            }
         }

         url = "file:///" + line;
         if(entryUrls != null) {
            url = (String)entryUrls.elementAt(i);
         } else if(this.fileConnection != null) {
            url = this.fileConnection.getURL();
         }

         // Size is always 0 here; only an opened file gets its real size, in command 4.
         items.addElement(new FileEntry(line, line.endsWith(fileSeparator), url, 0L, null));
      }

      return items;
   }

   public final void run() {
      try {
         synchronized(this) {
            // busy was already taken in startWorker; the finally block below clears it after every
            // command, including early returns.
            this.busy = true;
         }

         switch(this.command) {
            // Existing contacts are read first; if that read fails, the error is reported and
            // nothing is written.
            case 2:
               PIM pim = PIM.getInstance();
               Vector known = null;

               try {
                  known = this.readContacts();
               } catch (PIMException e) {
                  if(this.listener != null) {
                     this.listener.onError(e);
                  }

                  return;
               } catch (SecurityException e) {
                  if(this.listener != null) {
                     this.listener.onError(e);
                  }

                  return;
               }

               String knownNames = null;
               int length = 0;
               if(known != null) {
                  length = known.size();
               }

               int ixs;
               if(length > 0) {
                  StringBuffer sb = new StringBuffer(length);
                  // Names are joined as "|name1|name2|" in lower case so that indexOf matches
                  // whole names only. Example: known "ann lee" gives "|ann lee|"; a new "Ann Lee"
                  // is found and skipped, while "Ann" is not, since "|ann|" is absent.
                  sb.append("|");

                  for(ixs = 0; ixs < length; ++ixs) {
                     ContactEntry knownEntry = (ContactEntry)known.elementAt(ixs);
                     sb.append(knownEntry.getDisplayName().toLowerCase());
                     sb.append("|");
                  }

                  knownNames = sb.toString();
               }

               ContactList writableList = null;

               try {
                  // Opens the default contact list write-only.
                  writableList = (ContactList)pim.openPIMList(PIM.CONTACT_LIST, PIM.WRITE_ONLY);

                  try {
                     ixs = this.contacts.length;

                     // An error on one contact is logged and the loop goes on with the next one.
                     for(int i = 0; i < ixs; ++i) {
                        try {
                           ContactEntry entry = this.contacts[i];
                           boolean exists = false;
                           if(knownNames != null && knownNames.indexOf("|" + entry.getDisplayName().toLowerCase() + "|") != -1) {
                              exists = true;
                           }

                           if(!exists) {
                              Contact contact = writableList.createContact();
                              boolean noName = true;
                              boolean noNumber = true;
                              if(writableList.isSupportedField(Contact.NAME)) {
                                 // The name array has the list's own size; parts the list does not
                                 // support stay null.
                                 String[] names = new String[writableList.stringArraySize(Contact.NAME)];
                                 if(writableList.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY)) {
                                    names[Contact.NAME_FAMILY] = entry.lastName;
                                 }

                                 if(writableList.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN)) {
                                    names[Contact.NAME_GIVEN] = entry.firstName;
                                 }

                                 noName = false;
                                 contact.addStringArray(Contact.NAME, 0, names);
                              } else if(writableList.isSupportedField(Contact.FORMATTED_NAME)) {
                                 noName = false;
                                 contact.addString(Contact.FORMATTED_NAME, 0, entry.getDisplayName());
                              }

                              if(writableList.isSupportedField(Contact.TEL)) {
                                 String[] values = entry.numbers;
                                 int[] attributes = entry.numberAttributes;

                                 for(int j = 0; j < values.length; ++j) {
                                    // A number whose attribute the list does not support is added
                                    // with attribute 0, so that it is not lost.
                                    if(writableList.isSupportedAttribute(Contact.TEL, attributes[j])) {
                                       contact.addString(Contact.TEL, attributes[j], values[j]);
                                    } else {
                                       contact.addString(Contact.TEL, 0, values[j]);
                                    }

                                    noNumber = false;
                                 }
                              }

                              // A contact is committed only when both a name and at least one
                              // number were added; otherwise it is dropped.
                              if(!noName && !noNumber){
                                 contact.commit();
                              }
                           }
                        } catch (Exception e) {
                           ErrorLogger.log(e, "JSR75Proxy.__pimWriteContacts()");
                        }
                     }
                  } finally {
                     writableList.close();
                  }

                  if(this.listener != null){
                     // Called after the list is closed, even when some contacts failed or were
                     // skipped.
                     this.listener.onContactsWritten();
                  }
               } catch (PIMException e) {
                  ErrorLogger.log(e, "JSR75Proxy.__pimWriteContacts()");
                  if(this.listener != null) {
                     this.listener.onError(e);
                  }
               } catch (SecurityException e) {
                  ErrorLogger.log(e, "JSR75Proxy.__pimWriteContacts()");
                  if(this.listener != null) {
                     this.listener.onError(e);
                  }
               } catch (Exception e) {
                  ErrorLogger.log(e, "JSR75Proxy.__pimWriteContacts()");
               }

               return;
            case 3:
               try {
                  // Roots are loaded on the first listing only; resetRoots reloads them.
                  if(rootNames == null) {
                     initRoots();
                  }

                  Vector rootEntries = this.toFileEntries(rootNames, rootUrls);
                  if(this.listener != null) {
                     this.listener.onFileList(3, rootEntries);
                  }
               } catch (Exception e) {
                  ErrorLogger.log(e, "JSR75Proxy.__fileReadRootDirs()");
                  if(this.listener != null) {
                     this.listener.onError(e);
                  }
               }

               return;
            case 4:
               // Set before the attempt, so it stays true even when opening fails.
               this.fileOpen = true;

               try {
                  // A path that does not end in the separator or "/" and is not ".." is treated as
                  // a file: its name and size are reported, and its connection stays open for a
                  // later stream. If a path ends in "/" while the separator is different, neither
                  // listing branch below runs and onFileList receives null.
                  if(!this.path.endsWith(fileSeparator) && !this.path.endsWith("/") && !this.path.equals("..")) {
                     this.fileConnection = this.openConnection(this.path, false);
                     long fileSize = this.fileConnection.fileSize();
                     String name = this.fileConnection.getName();
                     FileEntry fileEntry = new FileEntry(name, false, null, fileSize, null);
                     if(this.listener != null) {
                        this.listener.onFileOpened(fileEntry);
                     }

                     return;
                  }

                  String currentPath = this.path;
                  Vector entries = null;
                  if(currentPath.endsWith(fileSeparator)) {
                     entries = this.listDirectory(currentPath, false);
                  } else if(currentPath.equals("..")) {
                     // ".." goes through openConnection with followLink true, so an open directory
                     // connection moves up to its parent.
                     entries = this.listDirectory("..", true);
                  }

                  if(this.listener != null) {
                     this.listener.onFileList(4, entries);
                  }
               } catch (IOException e) {
                  ErrorLogger.log(e, "JSR75Proxy.__fileOpenFileOrDir()");
                  if(this.listener != null) {
                     this.listener.onError(e);
                  }
               } catch (SecurityException e) {
                  ErrorLogger.log(e, "JSR75Proxy.__fileOpenFileOrDir()");
                  if(this.listener != null) {
                     this.listener.onError(e);
                  }
               } catch (Exception e) {
                  ErrorLogger.log(e, "JSR75Proxy.__fileOpenFileOrDir()");
                  if(this.listener != null) {
                     this.listener.onError(e);
                  }
               }

               return;
            case 5:
               int read = 0;
               boolean finished = false;
               boolean started = false;
               long total = 0L;

               try {
                  // Any earlier stream is closed first, so a restart reads from the beginning.
                  if(this.inputStream != null) {
                     try {
                        this.inputStream.close();
                     } catch (Exception ignore) {
                     }

                     this.inputStream = null;
                  }

                  if(this.inputStream == null) {
                     // Reopens the opened file when its connection was closed in the meantime.
                     if(this.fileConnection == null && this.fileOpen) {
                        this.fileConnection = this.openConnection(this.path, false);
                     }

                     if(this.fileConnection == null) {
                        this.inputStream = new DataInputStream(new ByteArrayInputStream(this.data));
                        total = this.data.length;
                     } else {
                        this.inputStream = this.fileConnection.openInputStream();
                        total = this.fileConnection.fileSize();
                     }
                  }

                  if(this.inputStream == null) {
                     if(this.listener != null) {
                        this.listener.onStreamFinished();
                     }
                     return;
                  }

                  while(!finished && this.active) {
                     // Each chunk is the smaller of 8192 and the bytes left. Example: total 20000
                     // gives 8192, 8192, 3616, then a zero-length read that returns 0 and ends the
                     // loop.
                     int chunk = (int)(total - read < 8192L?total - read:8192L);
                     byte[] bytes = new byte[chunk];

                     int c = this.inputStream.read(bytes);
                     if(c > 0) {
                        read += c;
                     }

                     // Only the bytes read are queued: a short read or an early end queues no unread
                     // zeros, and a zero-length final chunk only fires the finish callback below.
                     if(this.active && c > 0) {
                        if(c < bytes.length) {
                           byte[] part = new byte[c];
                           System.arraycopy(bytes, 0, part, 0, c);
                           bytes = part;
                        }
                        String encoded = ByteStrings.fromBytes(bytes);

                        // Retry until the controller accepts the chunk
                        boolean queued = false;
                        while(!queued) {
                           // Keeps offering the same encoded chunk every 50 ms until the
                           // controller accepts it; onTransferStarted fires once, after the first
                           // chunk is accepted.
                           queued = this.controller.enqueueData(encoded);
                           if(queued) {
                              if(!started) {
                                 started = true;
                                 this.controller.onTransferStarted();
                              }
                           } else {
                              try {
                                 Thread.sleep(50L);
                              } catch (InterruptedException e) {
                                 ErrorLogger.log(e, "JSR75Proxy.__fileReadBytesAndEnqueue()");
                              }
                           }
                        }
                     }

                     try {
                        // A short pause between chunks, taken even after the final read.
                        Thread.sleep(10L);
                     } catch (InterruptedException e) {
                        ErrorLogger.log(e, "JSR75Proxy.__fileReadBytesAndEnqueue()");
                     }

                     if(c <= 0) {
                        finished = true;
                        if(this.listener != null) {
                           this.listener.onStreamFinished();
                        }
                     }
                  }
               } catch (IOException e) {
                  ErrorLogger.log(e, "JSR75Proxy.__fileReadBytesAndEnqueue()");
                  if(this.listener != null) {
                     this.listener.onError(e);
                  }
               } catch (SecurityException e) {
                  ErrorLogger.log(e, "JSR75Proxy.__fileReadBytesAndEnqueue()");
                  if(this.listener != null) {
                     this.listener.onError(e);
                  }
               } catch (Exception e) {
                  ErrorLogger.log(e, "JSR75Proxy.__fileReadBytesAndEnqueue()");
                  if(this.listener != null) {
                     this.listener.onError(e);
                  }
               } finally {
                  // The connection is left open; only the stream and the data bytes are released.
                  this.data = null;
                  if(this.inputStream != null) {
                     try {
                        this.inputStream.close();
                     } catch (Exception ignore) {
                     }

                     this.inputStream = null;
                  }

               }

               return;
            case 6:
               // Cleared so that a later stream sends the snapshot data rather than reopening the
               // last opened file.
               this.fileOpen = false;

               try {
                  if(this.videoControl != null) {
                     String encoding = AppState.getSettings().snapshotEncoding;
                     // An empty encoding setting means either null, which asks getSnapshot for the
                     // device default, or a supported encoding from ImageLoader when
                     // useDefaultEncoding is set.
                     if(encoding != null && encoding.equals("")) {
                        if(!AppState.getSettings().useDefaultEncoding) {
                           encoding = null;
                        } else {
                           encoding = ImageLoader.getSupportedSnapshotEncoding();
                        }
                     }

                     byte[] snapshot = this.videoControl.getSnapshot(encoding);
                     if(this.listener != null) {
                        this.listener.onPictureTaken(snapshot);
                     }
                  }
               } catch (MediaException e) {
                  ErrorLogger.log(e, "JSR75Proxy.__fileTakePicture()");
                  if(this.listener != null) {
                     this.listener.onError(e);
                  }
               } catch (SecurityException e) {
                  if(this.listener != null) {
                     this.listener.onError(e);
                  }
               } catch (OutOfMemoryError e) {
                  AppController.handleOutOfMemory();
               } finally {
                  // The control is released after every attempt, so each picture needs a new
                  // request.
                  this.videoControl = null;
               }

               return;
            case 7:
               this.captureAudio();
               return;
            case 1:
            case 8:
               try {
                  Vector contactsRead = this.readContacts();
                  // Nothing is sent when the device has no contact lists; an empty result is sent
                  // as a null array rather than an empty one.
                  if(contactsRead != null && this.listener != null) {
                     ContactEntry[] entriesRead = null;
                     int size = contactsRead.size();
                     if(size > 0) {
                        entriesRead = new ContactEntry[size];
                        contactsRead.copyInto(entriesRead);
                     }

                     this.listener.onContactsRead(entriesRead);
                  }
               } catch (PIMException e) {
                  if(this.listener != null) {
                     this.listener.onError(e);
                  }
               } catch (SecurityException e) {
                  // Command 1 reports the denial as an error; command 8 instead shows a message
                  // when alerts are allowed and notifies AppController.
                  if(this.command != 8) {
                     if(this.listener != null) {
                        this.listener.onError(e);
                     }

                     return;
                  }

                  if(AppController.canShowAlert()) {
                     this.controller.showMessage(5, AppState.getString((short)639), AppState.getString((short)670), null);
                  }

                  AppController.onContactsAccessDenied();
               }
         }
      } catch (OutOfMemoryError err) {
         AppController.handleOutOfMemory();
      } catch (Throwable err) {
         ErrorLogger.log(err, "JSR75Proxy.run()");
      } finally {
         synchronized(this) {
            this.busy = false;
         }
      }
   }

   static {
      // Runs once when the class loads, before any listing compares names against the separator.
      fileSeparator = System.getProperty("file.separator") != null?System.getProperty("file.separator"):"/";
   }
}

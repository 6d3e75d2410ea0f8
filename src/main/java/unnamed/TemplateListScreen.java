/*
 * Lists the Option entries returned by AppState.getTemplates, showing each entry's key in a
 * ChoiceGroup. Mode 1 manages them: adding or editing goes through a text input whose result comes
 * back in onTextEntered, and deleting one or all goes through a confirmation answered in
 * onDialogConfirmed. Mode 2 only picks an entry and hands it to the ItemSelectionListener. onLoad
 * reads the entries and builds the list before onReload sets the menu and labels.
 * selectedTemplate, editingItem and deleteAll carry state from an action to its later callback.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TemplateListScreen extends BaseScreen implements ActionListener, DialogListener {
   private int mode;
   private ItemSelectionListener listener = null;
   /**
    * The entry last read from the list highlight; it is cleared by selectCurrentItem and at the
    * start of onRightAction.
    */
   private Option selectedTemplate = null;
   /**
    * Null means the next text input adds an entry; otherwise onTextEntered renames this object in
    * place.
    */
   private Option editingItem = null;
   private Vector templates = null;
   /**
    * Built by loadItems only when entries exist, so it stays null for an empty list.
    */
   private ChoiceGroup itemList = null;
   private boolean deleteAll;

   public final void onPaint(GraphicsPainter painter) {
   }

   public final void onDialogCancelled(int value) {
      this.display.goBack();
   }

   public final void onDialogDismissed(int value) {
      this.display.goBack();
   }

   /**
    * Only mode 1 reacts: result 2 closes the dialog with goBack, result 7 runs the delete, and any
    * other result changes nothing.
    */
   public final void onDialogConfirmed(int result) {
      switch(this.mode) {
      case 1:
         switch(result) {
         case 2:
            this.display.goBack();
            return;
         case 7:
            // deleteAll is set false by menu item 2, which targets the highlighted entry, and true by
            // menu item 3.
            if(!this.deleteAll) {
               AppState.deleteTemplate(this.selectedTemplate);
               this.refresh();
            } else {
               AppState.deleteAllTemplates();
               this.refresh();
            }

            this.display.goBack();
            return;
         default:
            return;
         }
      default:
         break;
      }
   }

   public final void onMenuItemChosen(MenuPanel item) {
      // item.top is the id given in onReload: 1 adds, 2 deletes the highlighted entry and 3
      // deletes all.
      switch(item.top) {
      case 1:
         // At most 50 entries can be stored.
         if(this.templates != null && this.templates.size() >= 50) {
            // At the limit, message 483 is shown instead of the text input.
            this.display.showMessage(3, null, AppState.getString((short)483), this);
            return;
         }

         this.editingItem = null;
         // Opens a blank input of up to 250 characters; its result returns through onTextEntered.
         this.display.showTextInput(null, this, AppState.getString((short)488), null, 250, 0, false, null, null, false);
         break;
      case 2:
         this.deleteAll = false;
         switch(this.mode) {
         case 1:
            // onReload offers items 2 and 3 only when entries exist, which is also when loadItems
            // builds itemList. With no highlight, index -1, no confirmation is asked.
            int index = this.itemList.getSelectedIndex();
            if(index != -1) {
               this.selectedTemplate = (Option)this.templates.elementAt(index);
               this.display.showMessage(7, null, AppState.getString((short)482), this);
               return;
            }

            return;
         default:
            return;
         }
      case 3:
         this.deleteAll = true;
         switch(this.mode) {
         case 1:
            this.display.showMessage(7, null, AppState.getString((short)481), this);
            return;
         default:
            return;
         }
      default:
         break;
      }
   }

   public final void onMidAction() {
      switch(this.mode) {
      case 1:
         // Uses the same 50-entry limit as menu item 1, but when the list is full the middle key
         // does nothing and shows no message.
         if(this.templates == null || this.templates.size() < 50) {
            this.editingItem = null;
            this.display.showTextInput(null, this, AppState.getString((short)488), null, 250, 0, false, null, null, false);
         }
         break;
      default:
         break;
      }
   }

   public final void onLeftAction() {
      switch(this.mode) {
      case 1:
         this.selectCurrentItem();
         if(this.selectedTemplate != null) {
            // The input is pre-filled with the entry's key, and editingItem makes the result
            // overwrite that entry.
            this.editingItem = this.selectedTemplate;
            this.display.showTextInput(null, this, AppState.getString((short)488), this.editingItem.key, 250, 0, false, null, null, false);
         }
         break;
      case 2:
         this.selectCurrentItem();
         // In mode 2 the listener hears nothing unless an entry is highlighted.
         if(this.listener != null && this.selectedTemplate != null) {
            this.listener.onItemSelected(this.selectedTemplate);
            return;
         }
         break;
      default:
         break;
      }

   }

   public final void onRightAction() {
      // Cleared first, so in mode 2 the listener always receives null on the right key; mode 1
      // opens screen 7 instead.
      this.selectedTemplate = null;
      switch(this.mode) {
      case 1:
         this.display.openScreen((short)7);
         break;
      case 2:
         if(this.listener != null) {
            this.listener.onItemSelected(this.selectedTemplate);
            return;
         }
         break;
      default:
         break;
      }
   }

   public final void onLoad() {
      switch(this.mode) {
      case 1:
         this.setTitle(AppCanvas.truncate(this.smallFont, screenWidth, AppState.getString((short)584)));
         this.loadItems();
         break;
      case 2:
         this.setTitle(AppCanvas.truncate(this.smallFont, screenWidth, AppState.getString((short)583)));
         this.loadItems();
         break;
      default:
         break;
      }

      this.onReload();
      switch(this.mode) {
      case 1:
      case 2:
         // hasHint is true only when at least one entry was loaded.
         if(this.templates != null && this.templates.size() > 0) {
            this.hasHint = true;
            break;
         }

         this.hasHint = false;
         return;
      default:
         break;
      }
   }

   public final void onReload() {
      switch(this.mode) {
      case 1:
         if(this.templates != null && this.templates.size() > 0) {
            MenuPanel[] menuItems = new MenuPanel[]{new MenuPanel(1, AppState.getString((short)4)), new MenuPanel(2, AppState.getString((short)15)), new MenuPanel(3, AppState.getString((short)16))};
            this.setRootMenuItems(menuItems);
            break;
         }

         // An empty list gets no menu, only left label string 4, the same text as the add item.
         this.setRootMenuItems(null);
         this.setLeftLabel(AppState.getString((short)4));
         break;
      case 2:
         this.setRootMenuItems(null);
         this.setLeftLabel(null);
         break;
      default:
         return;
      }

      // Reached by modes 1 and 2 only; any other mode returns before a label is set.
      this.setRightLabel(AppState.getString((short)6));
   }

   private void loadItems() {
      this.templates = AppState.getTemplates();
      if(this.templates != null && this.templates.size() > 0) {
         // The same image is passed for both image arguments of the ChoiceGroup.
         Image image = ImageLoader.loadImage("template");
         this.itemList = new ChoiceGroup(screenWidth, this.contentHeight, 0, this, image, image, this.font);
         this.addItem(this.itemList);
         String[] labels = new String[this.templates.size()];
         int count = this.templates.size();

         // Labels keep the order of templates, so a selected index maps back to its entry through
         // elementAt.
         for(int i = 0; i < count; ++i) {
            labels[i] = ((Option)this.templates.elementAt(i)).key;
         }

         this.itemList.setItems(labels);
      }
   }

   private void selectCurrentItem() {
      // Reset first, so an empty list or no highlight (index -1) leaves null.
      this.selectedTemplate = null;
      if(this.templates != null && this.templates.size() > 0) {
         int index = this.itemList.getSelectedIndex();
         if(index != -1) {
            this.selectedTemplate = (Option)this.templates.elementAt(index);
         }
      }
   }

   public TemplateListScreen(int mode, ItemSelectionListener listener) {
      this.mode = mode;
      this.listener = listener;
   }

   public final void onKey(int keyCode, int gameAction) {
      super.onKey(keyCode, gameAction);
      // After base handling, mode 2 re-enables the ChatLog overlay if one exists;
      // handlePointerPressed does the same for taps.
      switch(this.mode) {
      case 2:
         AppCanvas.getInstance();
         if(ChatLog.getOverlay() != null) {
            AppCanvas.getInstance();
            ChatLog.getOverlay().setEnabled(true);
         }
         break;
      default:
         break;
      }
   }

   public final void handlePointerPressed(int x, int y) {
      super.handlePointerPressed(x, y);
      switch(this.mode) {
      case 2:
         AppCanvas.getInstance();
         if(ChatLog.getOverlay() != null) {
            AppCanvas.getInstance();
            ChatLog.getOverlay().setEnabled(true);
         }
         break;
      default:
         break;
      }
   }

   public final void onTextEntered(String text) {
      // Null or empty text saves nothing, but restoreDisplay still runs.
      if(text != null && text.length() > 0) {
         Option item;
         if(this.editingItem != null) {
            item = this.editingItem;
            item.key = text;
         } else {
            // A new entry is built from the text, while an edit changes key on the existing
            // object.
            item = new Option("", text);
         }

         // Either way, one entry is handed to saveTemplates as a one-element array, and then the
         // screen is refreshed.
         AppState.saveTemplates(new Option[]{item});
         this.refresh();
      }

      AppCanvas.restoreDisplay();
   }

   public final boolean onContentDragged(int x, int y) {
      return false;
   }

   public final boolean handleSelectKey(int keyCode, int gameAction) {
      return false;
   }

   public final boolean onContentReleased(int x, int y) {
      return false;
   }

   public final boolean onContentPressed(int x, int y) {
      return false;
   }

   public final int getMode() {
      return this.mode;
   }

   protected final int getScrollableHeight() {
      // Both scroll values come from itemList, and are 0 when no list was built or the mode is
      // neither 1 nor 2.
      switch(this.mode) {
      case 1:
      case 2:
         if(this.itemList != null) {
            return this.itemList.getScrollableHeight();
         }
         break;
      default:
         break;
      }

      return 0;
   }

   protected final int getScrollOffset() {
      switch(this.mode) {
      case 1:
      case 2:
         if(this.itemList != null) {
            return this.itemList.getScrollOffset();
         }
         break;
      default:
         break;
      }

      return 0;
   }
}

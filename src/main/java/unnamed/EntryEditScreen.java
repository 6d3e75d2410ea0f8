/*
 * Shows a user profile in one of two ways: as editable fields pre-filled from a UserProfile and
 * saved on the left soft key, or as read-only caption and value lines for a contact. onLoad builds
 * the items from data and then calls onReload for the soft-key labels. In edit modes the field
 * references used by onLeftAction and onMidAction are therefore set only once onLoad has run. The
 * left key checks the birth date and saves in edit modes, or opens a chat with the contact in
 * modes 6 and 8, and the right key leaves to a screen chosen by mode.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

public final class EntryEditScreen extends BaseScreen {
   /**
    * Chooses the behaviour of every handler: 2, 9 and 10 edit, and 5 to 8 view. Any other value
    * builds no items and sets no labels.
    */
   private int mode;
   private InputField countryField;
   private InputField localityField;
   private InputField regionField;
   private InputField dayField;
   private InputField monthField;
   private InputField yearField;
   private CheckItem maleBox;
   private CheckItem femaleBox;
   private CheckItem unspecifiedBox;
   private InputField nicknameField;
   private InputField statusField;
   /**
    * Cast to UserProfile in onLoad for every handled mode, and again in onLeftAction for modes 6
    * and 8. It is not reassigned after construction.
    */
   private Object data;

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

   public final void isNavKey(int index) {
      this.focusItem(index);
   }

   /**
    * Only value 1 closes the screen with goBack; any other value leaves it open.
    */
   public final void onDialogCancelled(int value) {
      if(value == 1) {
         this.display.goBack();
      }

   }

   public final void onMenuItemChosen(MenuPanel item) {
   }

   public final void onPaint(GraphicsPainter painter) {
   }

   // Modes 2, 9 and 10 edit the profile; modes 5 to 8 only show it.
   public EntryEditScreen(int mode, Object data) {
      this.mode = mode;
      this.data = data;
      switch(this.mode) {
      case 2:
      case 9:
      case 10:
         // A mode outside both groups leaves hasHint at the base class value.
         this.hasHint = true;
         return;
      case 5:
      case 6:
      case 7:
      case 8:
         this.hasHint = false;
         break;
      default:
         break;
      }

   }

   // Keeps the three gender boxes mutually exclusive.
   public final void onMidAction() {
      // If several boxes are checked, the check order decides which one stays: male beats female,
      // and female beats unspecified. Boxes that are still null because onLoad has not run are skipped.
      switch(this.mode) {
      case 2:
      case 9:
      case 10:
         // Example: with female and unspecified both checked, the male test fails, female wins and
         // unspecified is cleared.
         CheckItem male = this.maleBox;
         CheckItem female = this.femaleBox;
         CheckItem unspecified = this.unspecifiedBox;
         if(male != null && male.checked) {
            if(female != null) {
               female.setChecked(false);
            }

            if(unspecified != null) {
               unspecified.setChecked(false);
               // This return and the one below only skip the break; the result is the same as
               // falling through.
               return;
            }
         } else if(female != null && female.checked) {
            if(male != null) {
               male.setChecked(false);
            }

            if(unspecified != null) {
               unspecified.setChecked(false);
            }
         } else if(unspecified != null && unspecified.checked) {
            if(male != null) {
               male.setChecked(false);
            }

            if(female != null) {
               female.setChecked(false);
               return;
            }
         }
         break;
      default:
         break;
      }
   }

   public final void onReload() {
      // Modes 6 and 8 also get a left label because onLeftAction opens a chat for them. Modes 5 and
      // 7 get only the right label.
      switch(this.mode) {
      case 2:
      case 9:
      case 10:
         // Edit modes pair left string 42, which triggers the save in onLeftAction, with right
         // string 8.
         this.setLeftLabel(AppState.getString((short)42));
         this.setRightLabel(AppState.getString((short)8));
         return;
      case 5:
      case 7:
         this.setRightLabel(AppState.getString((short)6));
         break;
      case 6:
      case 8:
         this.setRightLabel(AppState.getString((short)6));
         this.setLeftLabel(AppState.getString((short)2));
         return;
      default:
         break;
      }
   }

   public final void onRightAction() {
      // Each mode returns to its own screen: 2 and 5 share the main screen, and 10 opens screen 7.
      // Modes outside 2 and 5 to 10 do nothing.
      switch(this.mode) {
      case 2:
      case 5:
         this.display.showMainScreen();
         return;
      case 6:
         this.display.showContactList();
         break;
      case 7:
         this.display.showSearchResults();
         return;
      case 8:
         this.display.showRequestList();
         return;
      case 9:
         this.display.showAccountSettings();
         return;
      case 10:
         this.display.openScreen((short)7);
         return;
      default:
         break;
      }
   }

   public final void onLeftAction() {
      // Modes 5 and 7 have no left action, and onReload gives them no left label.
      switch(this.mode) {
      case 2:
      case 9:
      case 10:
         {
            boolean valid = false;
            // Only these trimmed copies are validated; the profile below is built from the
            // untrimmed field text.
            String day = this.dayField.text.trim();
            String month = this.monthField.text.trim();
            String year = this.yearField.text.trim();
            // Either a complete valid date or no date at all is accepted.
            if(!AppCanvas.isEmptyString(day) && !AppCanvas.isEmptyString(month) && !AppCanvas.isEmptyString(year) && AppCanvas.isValidDate(day, month, year) || AppCanvas.isEmptyString(day) && AppCanvas.isEmptyString(month) && AppCanvas.isEmptyString(year)) {
               valid = true;
            }

            // Example: a day of 5 with month and year blank is neither complete nor empty, so
            // valid stays false and error 409 is shown.
            if(valid) {
               // Only the male and female boxes feed the gender code; the unspecified box is not passed in.
               UserProfile profile = new UserProfile(this.dayField.text, this.monthField.text, this.yearField.text, UserProfile.encodeGender(this.maleBox.checked, this.femaleBox.checked), this.countryField.text, this.regionField.text, this.localityField.text, this.nicknameField.text, this.statusField.text);
               // Nickname and status reach AppState before the save request is issued.
               AppState.setNickname(profile.nickname);
               AppState.setStatus(profile.status);
               // Save mode by screen mode: 2 gives 5, 9 gives 7 and 10 gives 6.
               int saveMode = 5;
               switch(this.mode) {
               case 9:
                  saveMode = 7;
                  break;
               case 10:
                  saveMode = 6;
                  break;
               default:
                  break;
               }

               this.display.saveProfile(profile, saveMode);
               // The new profile replaces AppState.profile only after saveProfile has been called,
               // and only when the date check passed.
               AppState.profile = profile;
               return;
            }

            // On a bad date nothing is saved and the screen stays open.
            this.display.showError(AppState.getString((short)409), true, false);
            break;
         }
      case 6:
         {
            // In modes 6 and 8, data must be a UserProfile with a contact.
            UserProfile profile = (UserProfile)this.data;
            // The contact list is shown first, then the chat for the viewed profile's contact is
            // opened.
            this.display.showContactList();
            this.display.openChat(profile.contact.getJid());
            return;
         }
      case 8:
         {
            // Same as mode 6, except that the request list, not the contact list, is shown before
            // the chat opens.
            UserProfile profile = (UserProfile)this.data;
            this.display.showRequestList();
            this.display.openChat(profile.contact.getJid());
            return;
         }
      default:
         break;
      }
   }

   public final void onLoad() {
      switch(this.mode) {
      case 2:
      case 9:
      case 10:
         {
            // Title string 571 is cut to screenWidth with the small font, just as the view modes
            // cut the contact name.
            this.setTitle(AppCanvas.truncate(this.smallFont, screenWidth, AppState.getString((short)571)));
            UserProfile profile = (UserProfile)this.data;
            // Length limits: status 160, nickname 64, day and month 2, year 4, and country, region
            // and locality 60 each.
            this.statusField = new InputField(0, 20, 4, 2, 2, 2, this, this.font, TextField.NON_PREDICTIVE, 160, AppState.getString((short)351));
            this.statusField.setText(profile.status);
            this.addItem(this.statusField);
            this.nicknameField = new InputField(0, 20, 4, 2, 2, 2, this, this.font, TextField.NON_PREDICTIVE, 64, AppState.getString((short)328));
            this.nicknameField.setText(profile.nickname);
            this.addItem(this.nicknameField);
            // A small-font TextItem labels the date group, and string 413 below labels the gender
            // group.
            this.addItem(new TextItem(0, 20, 4, 0, 2, 2, this, AppState.getString((short)405), this.smallFont));
            // Day and month are numeric and show the allowed range in the prompt. The range itself
            // is enforced only by isValidDate in onLeftAction.
            this.dayField = new InputField(0, 20, 4, 2, 2, 2, this, this.font, TextField.NUMERIC, 2, AppState.getString((short)410) + " (1-31)");
            this.dayField.setText(profile.birthDay);
            this.addItem(this.dayField);
            this.monthField = new InputField(0, 20, 2, 2, 2, 2, this, this.font, TextField.NUMERIC, 2, AppState.getString((short)416) + " (1-12)");
            this.monthField.setText(profile.birthMonth);
            this.addItem(this.monthField);
            this.yearField = new InputField(0, 20, 2, 2, 2, 2, this, this.font, TextField.NUMERIC, 4, AppState.getString((short)420));
            this.yearField.setText(profile.birthYear);
            this.addItem(this.yearField);
            this.addItem(new TextItem(0, 20, 6, 0, 2, 2, this, AppState.getString((short)413), this.smallFont));
            // The unspecified box is added before the male and female boxes.
            this.unspecifiedBox = new CheckItem(0, 20, 1, 0, 2, 2, this, this.font, 2, AppState.getString((short)411));
            this.unspecifiedBox.setChecked(UserProfile.isUnspecifiedGender(profile.gender));
            this.addItem(this.unspecifiedBox);
            this.maleBox = new CheckItem(0, 20, 1, 0, 2, 2, this, this.font, 2, AppState.getString((short)415));
            // matchesGender with true drives the male box and with false the female box; the
            // unspecified box uses isUnspecifiedGender.
            this.maleBox.setChecked(UserProfile.matchesGender(profile.gender, true));
            this.addItem(this.maleBox);
            this.femaleBox = new CheckItem(0, 20, 1, 0, 2, 2, this, this.font, 2, AppState.getString((short)412));
            this.femaleBox.setChecked(UserProfile.matchesGender(profile.gender, false));
            this.addItem(this.femaleBox);
            this.countryField = new InputField(0, 20, 2, 2, 2, 2, this, this.font, TextField.NON_PREDICTIVE, 60, AppState.getString((short)408));
            this.countryField.setText(profile.country);
            this.addItem(this.countryField);
            this.regionField = new InputField(0, 20, 2, 2, 2, 2, this, this.font, TextField.NON_PREDICTIVE, 60, AppState.getString((short)418));
            this.regionField.setText(profile.region);
            this.addItem(this.regionField);
            this.localityField = new InputField(0, 20, 2, 2, 2, 2, this, this.font, TextField.NON_PREDICTIVE, 60, AppState.getString((short)406));
            this.localityField.setText(profile.locality);
            this.addItem(this.localityField);
            break;
         }
      case 5:
      case 6:
      case 7:
      case 8:
         {
            UserProfile profile = (UserProfile)this.data;
            // In view modes, data must be a UserProfile with a contact, whose display name becomes
            // the header.
            String title = profile.contact.getDisplayName();
            this.setTitle(AppCanvas.truncate(this.smallFont, screenWidth, title));
            // Each value defaults to "-" when its profile field is empty, and is shown as a
            // small-font caption followed by the value in the regular font.
            String status = "-";
            if(!AppCanvas.isEmptyString(profile.status)) {
               status = profile.status;
            }

            String nickname = "-";
            this.addItem(new TextItem(0, 20, 6, 0, 2, 2, this, AppState.getString((short)351), this.smallFont));
            this.addItem(new TextItem(0, 20, 2, 0, 2, 2, this, status, this.font));
            if(!AppCanvas.isEmptyString(profile.nickname)) {
               nickname = profile.nickname;
            }

            this.addItem(new TextItem(0, 20, 6, 0, 2, 2, this, AppState.getString((short)328), this.smallFont));
            this.addItem(new TextItem(0, 20, 2, 0, 2, 2, this, nickname, this.font));
            String birthDate = "-";
            // A birth date is shown only when day, month and year are all present.
            if(!AppCanvas.isEmptyString(profile.birthDay) && !AppCanvas.isEmptyString(profile.birthMonth) && !AppCanvas.isEmptyString(profile.birthYear)) {
               try {
                  // The month becomes a zero-based index for ImageLoader.getLabel, so month "3"
                  // reads label 2 and gives day-label-year. A non-numeric month falls back to "-".
                  birthDate = (new StringBuffer()).append(profile.birthDay).append("-").append(ImageLoader.getLabel(Integer.parseInt(profile.birthMonth) - 1)).append("-").append(profile.birthYear).toString();
               } catch (NumberFormatException e) {
                  birthDate = "-";
               }
            }

            String gender = "-";
            this.addItem(new TextItem(0, 20, 4, 0, 2, 2, this, AppState.getString((short)407), this.smallFont));
            this.addItem(new TextItem(0, 20, 2, 0, 2, 2, this, birthDate, this.font));
            if(!AppCanvas.isEmptyString(profile.gender)) {
               // genderLabel turns the stored gender code into display text; an empty code keeps
               // "-".
               gender = UserProfile.genderLabel(profile.gender);
            }

            this.addItem(new TextItem(0, 20, 6, 0, 2, 2, this, AppState.getString((short)413), this.smallFont));
            this.addItem(new TextItem(0, 20, 2, 0, 2, 2, this, gender, this.font));
            String country = "-";
            if(!AppCanvas.isEmptyString(profile.country)) {
               country = profile.country;
            }

            this.addItem(new TextItem(0, 20, 6, 0, 2, 2, this, AppState.getString((short)408), this.smallFont));
            this.addItem(new TextItem(0, 20, 2, 0, 2, 2, this, country, this.font));
            String region = "-";
            if(!AppCanvas.isEmptyString(profile.region)) {
               region = profile.region;
            }

            this.addItem(new TextItem(0, 20, 6, 0, 2, 2, this, AppState.getString((short)418), this.smallFont));
            this.addItem(new TextItem(0, 20, 2, 0, 2, 2, this, region, this.font));
            String locality = "-";
            if(!AppCanvas.isEmptyString(profile.locality)) {
               locality = profile.locality;
            }

            this.addItem(new TextItem(0, 20, 6, 0, 2, 2, this, AppState.getString((short)406), this.smallFont));
            this.addItem(new TextItem(0, 20, 2, 0, 2, 2, this, locality, this.font));
            break;
         }
      default:
         break;
      }

      // Runs for every mode, including unhandled ones, once the items exist, so the soft-key
      // labels match the mode.
      this.onReload();
   }
}

/*
 * Imports the device contacts checked on a PhoneListScreen into stored phone entries, then calls
 * PhonebookSync.send(). It sets confirmed first; a failure other than running out of memory logs
 * the error and sets it back to false. The finally block picks the result message from that flag.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class PhoneListImporter implements Runnable
{
	public String[] names;
	public Image icon;
	public PhoneListImporter(BoxItem item, String text, String[] names, Image image)
	{	
		this.names = names;
	}
	
	/**
	 * Used by PhoneListScreen.onLeftAction, which runs this on a new Thread.
	 */
	PhoneListImporter(PhoneListScreen screen){
		this.screen=screen;
	}
	
		public final void run()  
		{
			try
			{
				PhoneListScreen.setConfirmed(screen, true);
				// Checked index i maps to phoneContacts[i], the array onLoad built the import rows
				// from, in the same order.
				boolean[] selectedStates = PhoneListScreen.getListView(screen).getCheckedStates();
				for(int i = 0; i < selectedStates.length; i++)
				{
					if(selectedStates[i])
					{
						EmptyItem entry = new EmptyItem(PhoneListScreen.getPhoneContacts(screen)[i].firstName, PhoneListScreen.getPhoneContacts(screen)[i].lastName, PhoneListScreen.getPhoneContacts(screen)[i].numbers, PhoneListScreen.getPhoneContacts(screen)[i].numberAttributes);
						PhoneListScreen.onItemPicked(screen, entry);
					}
				}
				PhonebookSync.send();
			}catch(OutOfMemoryError e){
				AppCanvas.handleOutOfMemory();
			} 
			catch(Throwable e){
				ErrorLogger.log(e, "PhoneListImporter.run()");
				PhoneListScreen.setConfirmed(screen, false);
			}
			finally
			{
				// the result message is shown however the import ended
				String message = AppData.getString(PhoneListScreen.isConfirmed(screen) ? (short)396 : (short)395);
				// The alert goes to the static instance, which may be a newer screen than this one.
				PhoneListScreen.getOwner(screen).showMessage(3, null, message, PhoneListScreen.getInstance());
			}
		}
	
		private PhoneListScreen screen;
		
}

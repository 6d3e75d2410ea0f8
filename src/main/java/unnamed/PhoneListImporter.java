package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Background import of the checked phone contacts into the screen's list.
 */
final class PhoneListImporter implements Runnable
{
	public String[] names;
	public Image icon;
	public PhoneListImporter(BoxItem item, String text, String[] names, Image image)
	{	
		this.names = names;
	}
	
	PhoneListImporter(PhoneListScreen p){
		this.p=p;
	}
	
		public final void run()  
		{
			try
			{
				// Confirmed is set first and cleared on any error other than OutOfMemoryError, so
				// the final alert picks message 396 or 395.
				PhoneListScreen.setConfirmed(p, true);
				boolean[] selectedStates = PhoneListScreen.getListView(p).getCheckedStates();
				for(int i = 0; i < selectedStates.length; i++)
				{
					if(selectedStates[i])
					{
						// Index i of the checked states matches the phoneContacts array the list
						// was built from.
						EmptyItem entry = new EmptyItem(PhoneListScreen.getPhoneContacts(p)[i].firstName, PhoneListScreen.getPhoneContacts(p)[i].lastName, PhoneListScreen.getPhoneContacts(p)[i].numbers, PhoneListScreen.getPhoneContacts(p)[i].numberAttributes);
						PhoneListScreen.onItemPicked(p, entry);
					}
				}
				PhonebookSync.send();
			}catch(OutOfMemoryError oime){
				AppCanvas.handleOutOfMemory();
			} 
			catch(Throwable tdd){
				ErrorLogger.log(tdd, "PhoneListImporter.run()");
				PhoneListScreen.setConfirmed(p, false);
			}
			finally
			{
				// the result message is shown however the import ended
				String s1 = AppData.getString(PhoneListScreen.isConfirmed(p) ? (short)396 : (short)395);
				// The alert goes to the static instance, which may be a newer screen than p.
				PhoneListScreen.getOwner(p).showMessage(3, null, s1, PhoneListScreen.getInstance());
			}
		}
	
		private PhoneListScreen p;
		
}

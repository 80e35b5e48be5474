/*
 * Canvas that shows the roster as a scrolling list. In show-all mode each non-empty group appears
 * collapsed and can be expanded in place; otherwise it is a flat list of contacts whose iconIndex
 * isn't 2. runLoop drives the screen: it takes commands from the listener and keys stored by
 * keyPressed, acts on them, runs connection checks, and rebuilds the list when Roster flags are
 * raised. paint redraws the list and then refreshes the command menu for the current selection.
 * Rows are told apart by getPreferredHeight: 0 marks a group, and 1 is treated as a contact.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class ContactScreen extends Canvas {
	private int width, height;
	/**
	 * Taken from AppContext.roster once, at construction.
	 */
	private Roster model = AppContext.roster;

	/**
	 * Menu commands
	 */
	private static final Command inviteCmd = new Command("Invite", Command.SCREEN, 1);
	private static final Command emailCmd = new Command("Email", Command.SCREEN, 2);
	private static final Command openGroupCmd = new Command("Open group", Command.SCREEN, 3);
	private static final Command closeGroupCmd = new Command("Close group", Command.SCREEN, 3);
	private static final Command exitCmd = new Command("Exit", Command.EXIT, 7);
	private static final Command backToChatCmd = new Command("Back to chat", Command.SCREEN, 4);
	private static final Command deleteContactCmd = new Command("Delete MSN contact", Command.SCREEN, 6);
	private static final Command addContactCmd = new Command("Add MSN contact", Command.SCREEN, 5);
	private static final Command showAllCmd = new Command("Show all contacts", Command.SCREEN, 7);
	private static final Command showOnlineCmd = new Command("Show online contacts", Command.SCREEN, 8);
	/**
	 * True gives grouped mode, false the flat online-only list; toggled from runLoop.
	 */
	private boolean showAll = true;
	/**
	 * Rebuilt on every paint; lastMenu holds the commands currently installed on the canvas.
	 */
	private CommandMenu menu = new CommandMenu();
	private CommandMenu lastMenu = new CommandMenu();

	private MsnClient listener;
	private ScrollList tree;
	/**
	 * Written by the UI thread in keyPressed/keyRepeated and consumed by runLoop through takeKey.
	 * It is volatile so the loop sees the update, and 9999 means no key is waiting.
	 */
	private volatile int keyCode = -1;
		
	public ContactScreen(MsnClient listener) throws Exception {
		this.listener = listener;		
		this.width = AppContext.canvasWidth;
		this.height = AppContext.canvasHeight;
		buildTree();
		super.setCommandListener(listener);
	}

	private void buildTree() throws Exception {
		// A fresh list on every build resets the selection and any expanded groups.
		tree = new ScrollList(false, height);
		
		// True lists every contact, grouped and collapsed. False gives a flat list without
		// contacts whose iconIndex is 2.
		if(showAll == true) {
			ContactGroup group;
			// Create list of groups and contacts
			Vector groups = model.groups;
			for(int i=0; i<groups.size(); i++) {
				group = (ContactGroup) groups.elementAt(i);
				// The new list holds no contact rows, so each group must read collapsed for
				// openGroup to expand it later.
				group.setState(ContactGroup.CONTACTS_HIDDEN);
				// Empty groups are left out of the list.
				if(group.contacts.size() > 0) {
					tree.add(group);
				}
			}
			
		} else { // offline-contacts won't be shown
		
			MenuItem item;
			// Create list of contacts
			for(int i=0; i<model.getContactCount(); i++) {
				item = model.getContact(i);
				if(item.iconIndex != 2) {
					tree.add(item);
				}
			}
		}
	}

	private void updateMenu() {
		menu.removeAllElements();
		 
		// With nothing selected, for example an empty list, only Add, Exit and the mode toggle are
		// offered.
		if(selectedItem() != null) {		
			if(selectedItem().getPreferredHeight() == 0) addGroupCommands((ContactGroup) selectedItem());
			else addContactCommands((MenuItem) selectedItem());
			
			// Offered only while the connection holds a session id.
			if(AppContext.connection.sessionId != null) menu.addElement(backToChatCmd);
		}
		
		menu.addElement(addContactCmd);
		menu.addElement(exitCmd);
		// Offers the mode opposite to the current one.
		menu.addElement(showAll ? showOnlineCmd : showAllCmd);
		
		/* If the menu has changed, update the canvas-command menu */
		if(menu.sameAs(lastMenu) == false) {
			int i;			
			// remove old menu			
			for(i=0; i<lastMenu.size(); i++)
				super.removeCommand( (Command) lastMenu.elementAt(i) );

			// update menu
			for(i=0; i<menu.size(); i++)
				super.addCommand( (Command) menu.elementAt(i) );

			// store new version of menu in the lastMenu-variable
			lastMenu.copyFrom(menu);
		}	
	}

	private void addGroupCommands(ContactGroup group) {
		menu.addElement(group.state==ContactGroup.CONTACTS_SHOWN ? closeGroupCmd : openGroupCmd);
	}

	private void addContactCommands(MenuItem contact) {
		// Only the invite command depends on this check; Email and Delete are always added for a
		// contact.
		if(contact.iconIndex != 2)
		menu.addElement(inviteCmd);
		menu.addElement(emailCmd);
		menu.addElement(deleteContactCmd);
	}

	private Bounded selectedItem() {
		return (Bounded) tree.selectedItem();
	}
	
	private void openGroup() throws Exception {
		Bounded item = (Bounded) tree.selectedItem();
		
		// ContactGroup reports its state through getPreferredWidth, so this matches only a
		// collapsed group.
		if(item.getPreferredWidth() == ContactGroup.CONTACTS_HIDDEN) {
			// Expand group
			ContactGroup group = (ContactGroup) item;
			for(int i=0; i<group.contacts.size(); i++) {
				// In online-only mode, contacts with iconIndex 2 are not inserted.
				if(showAll || !showAll &&
					((MenuItem) group.contacts.elementAt(i)).iconIndex != 2) {
						// Each insert is followed by selectNext, moving the selection one step per
						// inserted contact.
						tree.insert( (Panel) group.contacts.elementAt(i) ); // add
						tree.selectNext();
				}
			}
			
			group.setState(ContactGroup.CONTACTS_SHOWN);
		}
		
		super.repaint();
	}

	private void closeGroup() throws Exception {
		Bounded item = (Bounded) tree.selectedItem();

		if(item.getPreferredWidth() == ContactGroup.CONTACTS_SHOWN) {
			ContactGroup group = (ContactGroup) item;
			// Steps past the header and removes rows while they report height 1, stopping at the
			// next row of height 0 (a group).
			tree.selectNext();
			while( ((Bounded) tree.selectedItem() ).getPreferredHeight() == 1) { // is it a contact?			
				tree.removeSelected(); // delete contact
				tree.selectNext();
			}
			group.setState(ContactGroup.CONTACTS_HIDDEN);
		}
		
		super.repaint();
	}


	public final void paint(Graphics g) {
		/* Clear the canvas */
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		
		tree.paintItem(g);
		
		// Done during paint so the menu matches the selection just drawn.
		updateMenu();
	}

	public final void keyPressed(int keyCode) {
		this.keyCode = keyCode;
	}

	public final void keyRepeated(int keyCode) {
		this.keyCode = keyCode;
	}

	private int toGameAction(int keyCode) {
		int gameAction = 0;
		try { gameAction = super.getGameAction(keyCode); }
		catch(Exception dontCare) {}
		return gameAction;
	}

	/**
	 * Returns the pending key as a game action, or 9999 if none, and marks the key consumed.
	 */
	private int takeKey() {
		if(keyCode == 9999) return 9999;
		int retVal = toGameAction(keyCode);
		keyCode = 9999;
		return retVal;
	}

	private void deleteContact() throws Exception {
		Bounded item = selectedItem();

		// Groups are ignored; only contact rows can be deleted.
		if(item.getPreferredHeight() == 1) {
			final MenuItem contact = (MenuItem)item;
			
			// The row leaves the list before the connection is asked to remove the contact.
			if(AppContext.confirm("Delete " + contact.label + "?") == true) {
				tree.removeSelected();
				AppContext.connection.removeContact(contact);
			}			
		}
	}

	private boolean emailContact() throws Exception {
		boolean retVal = true;
		Bounded item = selectedItem();

		// For a group row nothing happens and true is returned, so runLoop continues.
		if(item.getPreferredHeight() == 1) {
			final MenuItem contact = (MenuItem)item;
			final EmailForm email = new EmailForm(contact.name);
			// A false result from the email form makes runLoop return false.
			retVal = email.awaitSend();
			AppContext.showScreen(this);
		}
		
		return retVal;
	}

	/**
	 * Returns true after a successful invite, on Back to chat, or when checkInvites reports true.
	 * Returns false on Exit, when AppContext.state.code is 0, or when the email form returns
	 * false.
	 */
	public final boolean runLoop() throws Exception {
		Command cmd;
		while((cmd = listener.takeCommand()) != exitCmd && AppContext.state.code != 0) {
			if(cmd == openGroupCmd) openGroup();
			if(cmd == closeGroupCmd) closeGroup();
			if(cmd == inviteCmd) if(inviteContact() == true) return true;
			if(cmd == emailCmd) if(emailContact() == false) return false;
			if(cmd == deleteContactCmd) deleteContact();
			if(cmd == backToChatCmd) return true;
			if(cmd == addContactCmd) addContact();
			// Raising needsRedraw makes this same pass rebuild the list in the new mode.
			if(cmd == showAllCmd) { showAll = true; model.needsRedraw = true; }
			if(cmd == showOnlineCmd) { showAll = false; model.needsRedraw = true; }

			int keyCode;
			// takeKey yields game actions, so the comparison is against Canvas.UP and DOWN.
			if ((keyCode = takeKey()) == Canvas.UP) { tree.selectPrevious(); super.repaint(); }
			if (keyCode == Canvas.DOWN) { tree.selectNext(); super.repaint(); }
			
			AppContext.connection.toggleBusy();
			AppContext.connection.checkConnection();
			if (AppContext.connection.checkInvites())
				return true;

			// needsRedraw always rebuilds, which collapses all groups.
			if(model.needsRedraw == true) {
				buildTree();
				super.repaint();
				model.needsRedraw = false;
			}
			
			// needsRebuild rebuilds only the flat list; in grouped mode it just repaints, so
			// expanded groups stay open.
			if(model.needsRebuild == true) {
				if(showAll == false) buildTree();
				super.repaint();
				model.needsRebuild= false;
			}

			Thread.sleep(200);
		}
		
		return false; // If we got here, exit...
	}

	private static void addContact() throws Exception {
		final StringBuffer accountName = new StringBuffer();
		// Address is limited to 256 characters with URL input.
		int cmd = new TextPrompt("Input email address of new contact", "", 256, TextField.URL)
									.awaitInput(accountName);

		// a result of 2 means the entered address is to be used
		if (cmd == 2)
			AppContext.connection.addContact(accountName.toString());
	}
	
	/**
	 * Returns true only when the connection accepts the invite. A new session is requested first
	 * if none exists, and a failed invite ends the session.
	 */
	private boolean inviteContact() throws Exception {
		Bounded item = selectedItem();
		
		if(item != null) {
			if(item.getPreferredHeight() == 1) {
				// Start new chat-session
				MenuItem contact = (MenuItem) item;
				if(contact.iconIndex == 2) {
					AppContext.showError(contact.label+" is offline.");
					updateMenu();
					return false;
				} else if(AppContext.connection.sessionId == null && !AppContext.connection.requestNewSession()) {
					AppContext.showError("Creating new chat-session failed");
					updateMenu();
					return false;
				} else if(AppContext.connection.inviteContact(contact) == true) return true;
				else { AppContext.connection.endSession(); updateMenu(); return false; }
			} else {
				updateMenu();
				return false;
			}
		}

		return false;
	}
}

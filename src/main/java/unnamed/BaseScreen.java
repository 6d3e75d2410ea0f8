/*
 * Provides the shared base for full-screen canvas views. Each screen has a title bar, a scrolling
 * column of ImageGrid items and a soft key strip split into left, middle and right tap areas. Key
 * and pointer input first goes to whichever overlay is on top: the display's popup, stacked
 * dialogs, a cascading menu chain, the root menu or a sub-menu. Only when none of these is open
 * does input scroll the items, move focus or reach the subclass hooks. Screen size, shared images
 * and one ScrollerMovementController are static, so every screen shares them. reload clears state,
 * lets onLoad rebuild it, then layoutItems and maxScroll bring scrolling back into step.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen implements
		SelectionListener, DialogListener {

	/**
	 * Starts at 2 from the static block and is replaced by FontUtil's cached mode on each
	 * loadFonts call.
	 */
	private static int fontMode;
	/**
	 * Set by loadFonts, cleared by resetReady and read through isInitialized.
	 */
	private static boolean initialized;
	// width of the scroll bar column
	private static int scrollbarWidth;
	/**
	 * Tile loaded by the first constructor and reused by every screen; paintBackground repeats it
	 * behind open overlays.
	 */
	private static Image opaqueImage;
	/**
	 * One flick controller shared by all screens. A press sets its origin, a drag moves it, a
	 * release may start it, and paintItems takes its pending offset on each paint.
	 */
	private static ScrollerMovementController flick;
	/**
	 * Soft key codes are copied once, when the class is loaded.
	 */
	public static int leftSoftKey = AppCanvas.leftSoftKeyCode;
	public static int rightSoftKey = AppCanvas.rightSoftKeyCode;
	public static int screenWidth;
	public static int screenHeight;
	public static Image connectionIcon;
	public static Image midHintImage;
	/**
	 * Options menu shown while popupOpen is true. reload nulls it before onLoad and puts back a
	 * menu that was open.
	 */
	private ChoiceList rootMenu;
	/**
	 * Pixels the item column is scrolled up. Drag and paint clamp it to 0..maxScroll, but
	 * paintItems can push it titleHeight past maxScroll when it sits at the bottom.
	 */
	public int scrollOffset;
	/**
	 * Indices of the first and last items whose isVisible is true, or -1. They are the wrap
	 * targets when up or down passes an end of the list.
	 */
	private int firstVisible = -1;
	private int lastVisible = -1;
	private ItemBounds rightSoftArea;
	private ItemBounds midArea;
	private ItemBounds leftSoftArea;
	// -4 left soft key area, -3 middle area, -2 right soft key area, otherwise the pressed item index
	private short pressedKey;
	/**
	 * Set by every plain-screen key press and when overlays paint during active input; read by
	 * isDirty and cleared by clearDirty.
	 */
	private boolean dirty;
	/**
	 * Separate list that takes keys, presses, drags and releases while subMenuActive is true; it
	 * is not created in this class.
	 */
	public ChoiceList subMenu;
	public boolean subMenuActive;
	public int pendingState;
	/**
	 * When true on a RosterScreen, finishTransition refreshes the roster and calls onReload once a
	 * menu closes; the flag is always cleared afterwards.
	 */
	public boolean transitionPending;
	public boolean hasHint;
	public boolean enabled;
	public boolean savedPopupFlag;
	/**
	 * Largest scroll offset. It is -1 after construction, and reload sets it to scrollableHeight -
	 * screenHeight + softKeyHeight: 600 - 320 + 30 gives 310.
	 */
	public int maxScroll;
	public AppCanvas display;
	/**
	 * 1.5 times the font height, set by loadFonts; softKeyHeight uses the same value.
	 */
	public int titleHeight;
	public int softKeyHeight;
	/**
	 * Height of the viewport between the title strip and the soft key strip.
	 */
	public int contentHeight;
	public String title;
	public int lineHeight;
	/**
	 * Chain of cascading ChoiceList menus opened from the root menu by pushPopup, painted in
	 * order; it is null when empty.
	 */
	public Stack menuStack;
	public boolean popupOpen;
	public String leftLabel;
	public String rightLabel;
	/**
	 * Sum of item layout heights, never less than contentHeight.
	 */
	public int scrollableHeight;
	/**
	 * Index into items of the focused item, or -1 when nothing is focused.
	 */
	public int selectedItem = -1;
	/**
	 * Grown one slot per addItem call; each item's id equals its index, which focusItemRef and
	 * showItem depend on.
	 */
	public ImageGrid[] items;
	public Font font;
	public Font smallFont;
	/**
	 * paintScrollbar draws only when this is above zero. The constructor sets 1 and refresh sets
	 * -1.
	 */
	public int scrollThumbHeight = -1;
	public Image keyboardImage;
	public Image hintImage;
	public Image logoImage;
	/**
	 * Stack of MenuPanel dialogs, painted bottom to top. It is null when empty and takes input
	 * before menuStack.
	 */
	public Stack dialogStack;

	static {
		// scrollbarWidth stays -1 only until the first constructor sets it to 0; the flick
		// controller is bound to the canvas instance at class load.
		fontMode = 2;
		scrollbarWidth = -1;
		flick = new ScrollerMovementController(AppCanvas.getInstance());
	}

	/**
	 * Overridable entry point. handlePointerReleased uses it to turn soft key taps into key
	 * events; dispatchKey is the final route to the same handler.
	 */
	public void onKey(int keyCode, int gameAction) {
		this.handleKey(keyCode, gameAction);
	}

	public final void dispatchKey(int keyCode, int gameAction) {
		this.handleKey(keyCode, gameAction);
	}

	public final void openMenu(MenuPanel[] menuItems, MenuPanel parentItem) {
		this.pushPopup(menuItems, parentItem);
	}

	/**
	 * Examples: item heights 40, 60 and 50 with contentHeight 200 give 150, which is raised to 200
	 * so the scroll range never goes negative. A total of 300 stays 300.
	 */
	private void updateScrollHeight() {
		if(this.items != null && this.items.length != 0) {
			int total = 0;
			for(int i = 0; i < this.items.length; i++) {
				total += this.items[i].getLayoutHeight();
			}

			if(total < this.contentHeight) {
				total = this.contentHeight;
			}

			this.scrollableHeight = total;
		} else {
			this.scrollableHeight = this.contentHeight;
		}
	}

	/**
	 * Takes the first matching layer and returns. A root menu shortcut comes first, then dialogs,
	 * the menu chain, the open root menu, the sub-menu and finally plain item scrolling and focus.
	 * Branches that do not return fall through to the soft key, fire and handleSelectKey hooks at
	 * the end.
	 */
	private void handleKey(int keyCode, int gameAction) {
		MenuPanel popup = this.display.getPopup();
		if(popup == null) {
			if(this.rootMenu != null) {
				// On a LoginScreen in mode 3 the root menu opens from the right soft key, matching
				// drawSoftKeys putting the menu label on the right for that screen. It opens only
				// when no menu, sub-menu or dialog is showing.
				if(this instanceof LoginScreen && LoginScreen.getMode() == 3
						&& (keyCode == rightSoftKey || !AppCanvas.isReservedKey(keyCode) && isSoftKey(keyCode, gameAction, false))
						&& !this.popupOpen && !this.subMenuActive && (this.dialogStack == null || this.dialogStack.empty())) {
					this.popupOpen = true;
					this.rootMenu.show();
					AppCanvas.requestRepaint();
					return;
				}

				// Every other screen opens its root menu from the left soft key, under the same
				// condition that nothing else is open.
				if(!(this instanceof LoginScreen)
						&& (keyCode == leftSoftKey || !AppCanvas.isReservedKey(keyCode) && isSoftKey(keyCode, gameAction, true))
						&& !this.popupOpen && !this.subMenuActive && (this.dialogStack == null || this.dialogStack.empty())) {
					this.popupOpen = true;
					this.rootMenu.show();
					AppCanvas.requestRepaint();
					return;
				}
			}

			// With dialogs open, the back direction pops one dialog and the right soft key closes
			// all of them; other keys go to the top dialog.
			if(this.dialogStack != null && !this.dialogStack.empty()) {
				if(this.dialogStack.size() > 0) {
					// back key depends on the layout direction
					if(GraphicsPainter.mirrored == 0 && gameAction == Canvas.LEFT || GraphicsPainter.mirrored == 1 && gameAction == Canvas.RIGHT) {
						if(this.dialogStack != null) {
							this.dialogStack.pop();
							if(this.dialogStack.size() == 0) {
								// An emptied stack is nulled, and every check here treats null the
								// same as empty.
								this.dialogStack = null;
							}
						}
						AppCanvas.requestRepaint();
						return;
					}

					if(keyCode == rightSoftKey) {
						this.clearDialogStack();
						AppCanvas.requestRepaint();
						return;
					}

					if(!AppCanvas.isReservedKey(keyCode) && isSoftKey(keyCode, gameAction, false)) {
						this.clearDialogStack();
						AppCanvas.requestRepaint();
						return;
					}
				}

				// A key the top dialog does not consume falls through to the soft key hooks below.
				if(((MenuPanel)this.dialogStack.peek()).handleKey(keyCode, gameAction)) {
					AppCanvas.requestRepaint();
					return;
				}
			} else if(this.menuStack != null && !this.menuStack.empty()) {
				if(this.menuStack.size() > 0) {
					if(GraphicsPainter.mirrored == 0 && gameAction == Canvas.LEFT || GraphicsPainter.mirrored == 1 && gameAction == Canvas.RIGHT) {
						this.popMenu();
						AppCanvas.requestRepaint();
						return;
					}

					if(keyCode == rightSoftKey || isSoftKey(keyCode, gameAction, false)) {
						this.clearMenuStack();
						this.popupOpen = false;
						AppCanvas.requestRepaint();
						this.finishTransition();
						this.onSubMenusClosed();
						return;
					}
				}

				if(((ChoiceList)this.menuStack.peek()).handleKey(keyCode, gameAction)) {
					// A menu item chosen with fire or the left soft key calls onSubMenuItemChosen.
					if(gameAction == Canvas.FIRE || keyCode == leftSoftKey) {
						this.onSubMenuItemChosen();
					}
					AppCanvas.requestRepaint();
					return;
				}
			} else {
				// The right soft key closes the open root menu and completes any pending roster
				// transition; other keys go to the menu.
				if(this.popupOpen) {
					if(keyCode == rightSoftKey || !AppCanvas.isReservedKey(keyCode) && isSoftKey(keyCode, gameAction, false)) {
						this.popupOpen = false;
						AppCanvas.requestRepaint();
						this.finishTransition();
						return;
					}

					if(this.rootMenu.handleKey(keyCode, gameAction)) {
						AppCanvas.requestRepaint();
						return;
					}
				} else if(this.subMenuActive) {
					// The right soft key closes the sub-menu; other keys are tried on it.
					if(keyCode == rightSoftKey) {
						this.subMenuActive = false;
						AppCanvas.requestRepaint();
						return;
					}

					if(!AppCanvas.isReservedKey(keyCode) && isSoftKey(keyCode, gameAction, false)) {
						this.subMenuActive = false;
						AppCanvas.requestRepaint();
						return;
					}

					if(this.subMenu.handleKey(keyCode, gameAction)) {
						AppCanvas.requestRepaint();
						return;
					}
				} else {
					// Any key stops a running flick, so key scrolling starts from a fixed offset.
					if(flick.moving) {
						flick.stop();
					}

					this.dirty = true;
					if(this.items != null && this.items.length > 0) {
						// The numeric 8 key is excluded even when it maps to DOWN, so it can reach
						// the focused item instead of scrolling. The default step is one font
						// line.
						if(gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
							int step = FontUtil.getDefaultFont().getHeight();
							// Hidden pixels below the viewport: scrollableHeight 500, offset 200,
							// contentHeight 240 and titleHeight 30 leave 30.
							int remaining = this.scrollableHeight - (this.scrollOffset + this.contentHeight) - this.titleHeight;
							// At the bottom, with the last visible item focused or nothing
							// focused, the view wraps to the top. It wraps only if isFocusable
							// returns true.
							if(remaining <= 0 && (this.selectedItem == -1 || this.selectedItem == this.lastVisible)) {
								// wrap around to the top
								if(this.isFocusable()) {
									this.scrollOffset = 0;
									if(this.firstVisible != -1) {
										this.focusItem(this.firstVisible);
									}
								}
							} else {
								// Moves focus to the next visible item. If that item is already
								// fully in view, focus moves with no scroll (step 0). If it is
								// partly hidden, the view scrolls by the difference of the two
								// bottoms when that fits the viewport; otherwise it scrolls one
								// line and focus stays.
								if(this.selectedItem != -1) {
									int next = -1;
									if(this.items != null && this.items.length > 0) {
										for(int i = this.selectedItem + 1; i < this.items.length; i++) {
											if(this.items[i].isVisible()) {
												next = i;
												break;
											}
										}
									}

									if(next != -1) {
										ImageGrid nextItem = this.items[next];
										if(!this.isItemVisible(nextItem)) {
											ImageGrid current = this.items[this.selectedItem];
											// Example: current bottom 260 and next bottom 310 give
											// a distance of 50. Since 50 is less than
											// contentHeight, the view scrolls 50 and focus moves.
											int distance = nextItem.getTop() + nextItem.getLayoutHeight() - (current.getTop() + current.getLayoutHeight());
											if(distance < this.contentHeight) {
												step = distance;
												this.focusItem(next);
											}
										} else {
											step = 0;
											this.focusItem(next);
										}
									}
								}

								// The scroll is capped at the remaining hidden height, so the
								// offset cannot pass the end.
								int delta;
								if(step > remaining) {
									delta = remaining;
								} else {
									delta = step;
								}
								this.scrollOffset += delta;
							}

							AppCanvas.requestRepaint();
						} else if(gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
							int step = FontUtil.getDefaultFont().getHeight();
							int available = this.scrollOffset;
							if(available <= 0 && (this.selectedItem == -1 || this.selectedItem == this.firstVisible)) {
								// wrap around to the bottom
								if(this.isFocusable()) {
									this.scrollOffset = this.maxScroll;
									if(this.lastVisible != -1) {
										this.focusItem(this.lastVisible);
									}
								}
							} else {
								int previous = -1;
								if(this.items != null && this.items.length > 0) {
									for(int i = this.selectedItem - 1; i >= 0; i--) {
										if(this.items[i].isVisible()) {
											previous = i;
											break;
										}
									}
								}

								if(previous != -1) {
									ImageGrid previousItem = this.items[previous];
									if(!this.isItemVisible(previousItem)) {
										// Moving up scrolls by the difference of the two item
										// tops.
										int distance = this.items[this.selectedItem].getTop() - previousItem.getTop();
										if(distance < this.contentHeight) {
											this.focusItem(previous);
											step = distance;
										}
									} else {
										step = 0;
										this.focusItem(previous);
									}
								}

								int delta;
								if(step <= available) {
									delta = step;
								} else {
									delta = available;
								}
								this.scrollOffset -= delta;
								// paintItems may leave the offset titleHeight beyond maxScroll at
								// the bottom; this takes that titleHeight back off.
								if(this.scrollOffset > this.maxScroll) {
									this.scrollOffset -= this.titleHeight;
								}
							}

							AppCanvas.requestRepaint();
						}
					}

					// Non-soft keys then reach the focused item's onKeyReleased. With nothing
					// focused, only a single-item screen forwards the key.
					if(this.items != null && keyCode != leftSoftKey && !isSoftKey(keyCode, gameAction, true) && keyCode != rightSoftKey && !isSoftKey(keyCode, gameAction, false)) {
						if(this.selectedItem == -1) {
							if(this.items.length == 1 && this.items[0].onKeyReleased(keyCode, gameAction)) {
								AppCanvas.requestRepaint();
							}
						} else if(this.items[this.selectedItem].onKeyReleased(keyCode, gameAction)) {
							AppCanvas.requestRepaint();
						}
					}
				}
			}

			// Soft keys and fire that no overlay consumed reach the subclass hooks. The numeric 5
			// key is left for handleSelectKey, even if it maps to FIRE.
			if(keyCode == leftSoftKey || !AppCanvas.isReservedKey(keyCode) && isSoftKey(keyCode, gameAction, true)) {
				this.onLeftAction();
				return;
			}

			if(keyCode == rightSoftKey || !AppCanvas.isReservedKey(keyCode) && isSoftKey(keyCode, gameAction, false)) {
				this.onRightAction();
				return;
			}

			if(gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
				this.onMidAction();
				return;
			}

			this.handleSelectKey(keyCode, gameAction);
		} else {
			// While the display shows a popup, only soft keys are routed, and they go to that
			// popup.
			if(keyCode == leftSoftKey || !AppCanvas.isReservedKey(keyCode) && isSoftKey(keyCode, gameAction, true)) {
				popup.onLeftSoftKey();
				return;
			}

			if(keyCode == rightSoftKey || !AppCanvas.isReservedKey(keyCode) && isSoftKey(keyCode, gameAction, false)) {
				popup.onRightSoftKey();
			}
		}
	}

	/**
	 * The finger lifts. pressedKey was set by handlePointerPressed, so a soft key or item fires
	 * only when the finger lifts over the same target it went down on.
	 */
	public void handlePointerReleased(int x, int y) {
		// A soft key tap is replayed through onKey, so it takes the same route as a hardware key.
		if(this.inLeftArea(x, y) && this.pressedKey == -4) {
			this.onKey(leftSoftKey, 0);
			AppCanvas.requestRepaint();
			return;
		}

		if(this.inMidArea(x, y) && this.pressedKey == -3) {
			// The middle area is sent as key code 0 with the FIRE game action.
			this.onKey(0, Canvas.FIRE);
			AppCanvas.requestRepaint();
			return;
		}

		if(this.inRightArea(x, y) && this.pressedKey == -2) {
			this.onKey(rightSoftKey, 0);
			AppCanvas.requestRepaint();
			return;
		}

		if(this.display.getPopup() == null) {
			// Dialogs are tried from the top down, and the first that accepts the release stops
			// the search. An exception from a dialog counts as not handled.
			if(this.dialogStack != null && !this.dialogStack.empty()) {
				boolean handled = false;
				for(int i = this.dialogStack.size() - 1; i >= 0; i--) {
					handled = false;
					try {
						if(((MenuPanel)this.dialogStack.elementAt(i)).handleRelease(x, y)) {
							AppCanvas.requestRepaint();
							handled = true;
						}
					} catch (Exception e) {
					}

					if(handled) {
						break;
					}
				}

				// A release that no dialog took closes all dialogs, unless
				// ChatListCanvas.pointerHandled was set. That flag is cleared after every dialog
				// release.
				if(!handled && !ChatListCanvas.pointerHandled) {
					this.clearDialogStack();
					AppCanvas.requestRepaint();
				}

				ChatListCanvas.pointerHandled = false;
				return;
			}

			// If no menu in the chain takes the release, the root menu is tried. A release outside
			// both closes the chain and the popup.
			if(this.menuStack != null && !this.menuStack.empty()) {
				boolean handled = false;
				for(int i = this.menuStack.size() - 1; i >= 0; i--) {
					handled = false;
					if(((MenuPanel)this.menuStack.elementAt(i)).handleRelease(x, y)) {
						AppCanvas.requestRepaint();
						handled = true;
					}

					if(handled) {
						break;
					}
				}

				if(!handled) {
					if(this.rootMenu.handleRelease(x, y)) {
						AppCanvas.requestRepaint();
						return;
					}

					this.clearMenuStack();
					this.popupOpen = false;
					AppCanvas.requestRepaint();
					return;
				}

				return;
			}

			// A release outside the open root menu closes it.
			if(this.popupOpen) {
				if(!this.rootMenu.handleRelease(x, y)) {
					this.popupOpen = false;
				}

				AppCanvas.requestRepaint();
				return;
			}

			if(!this.subMenuActive) {
				// A BrowserScreen receives the raw release and nothing else here.
				if(AppCanvas.getCurrentScreen() instanceof BrowserScreen) {
					this.onContentReleased(x, y);
					return;
				}

				// Only releases inside the content band between the title and soft key strips
				// reach the items.
				if(this.items != null && y > this.titleHeight && y < screenHeight - this.softKeyHeight) {
					if(this.items.length > 1) {
						// A flick starts only when content is taller than the viewport and either
						// the offset is strictly inside its range or it sits at an end with
						// velocity pointing back into the range.
						if(this.scrollableHeight > this.contentHeight && (this.scrollOffset > 0 && this.scrollOffset < this.maxScroll + this.titleHeight || this.scrollOffset == 0 && flick.velocity < 0.0F || this.scrollOffset == this.maxScroll + this.titleHeight && flick.velocity > 0.0F)) {
							flick.start();
						}

						boolean onItem = false;
						for(int i = 0; i < this.items.length; i++) {
							ImageGrid item = this.items[i];
							if(item.getTop() < y && y < item.getTop() + item.getLayoutHeight()) {
								onItem = true;
								break;
							}
						}

						// The item is activated only when the release lands on an item and
						// pressedKey still equals the selection made at press; any drag off the
						// item resets pressedKey to -1. If the item declines the release, it is
						// replayed as a fire key through handleKey.
						if(onItem && this.selectedItem != -1 && this.selectedItem == this.pressedKey) {
							if(!this.items[this.selectedItem].onPointerReleased(x, y)) {
								this.handleKey(-1, Canvas.FIRE);
							}

							AppCanvas.requestRepaint();
						}
					} else if(this.items.length == 1) {
						this.items[0].onPointerReleased(x, y);
					}

					// Every release in the content band also reaches onContentReleased.
					this.onContentReleased(x, y);
					return;
				}
			} else {
				// A release outside the sub-menu closes it.
				if(!this.subMenu.handleRelease(x, y)) {
					this.subMenuActive = false;
				}

				AppCanvas.requestRepaint();
			}
		}
	}

	public synchronized void handlePointerDragged(int x, int y) {
		// Dragging off a soft key area cancels its pending tap.
		if(this.pressedKey == -4 && !this.inLeftArea(x, y)) {
			this.pressedKey = -1;
		}

		if(this.pressedKey == -3 && !this.inMidArea(x, y)) {
			this.pressedKey = -1;
		}

		if(this.pressedKey == -2 && !this.inRightArea(x, y)) {
			this.pressedKey = -1;
		}

		// The drag goes to the topmost layer. The order is the display popup, the top of the menu
		// chain, the open root menu, the sub-menu, the top dialog, then the content.
		if(this.display.getPopup() == null) {
			if(this.menuStack != null && !this.menuStack.empty()) {
				((MenuPanel)this.menuStack.elementAt(this.menuStack.size() - 1)).handleDrag(x, y);
			} else if(!this.popupOpen) {
				if(!this.subMenuActive) {
					if(this.dialogStack != null && !this.dialogStack.empty()) {
						((MenuPanel)this.dialogStack.elementAt(this.dialogStack.size() - 1)).handleDrag(x, y);
					} else {
						if(AppCanvas.getCurrentScreen() instanceof BrowserScreen) {
							this.onContentDragged(x, y);
							return;
						}

						if(this.items != null && this.items.length > 0 && y > this.titleHeight && y < screenHeight - this.softKeyHeight) {
							if(this.items.length > 1) {
								// With nothing focused, item 0 serves as the reference for
								// deciding whether the finger has left the item.
								int index = this.selectedItem;
								if(index == -1) {
									index = 0;
								}

								ImageGrid item = this.items[index];
								// moveTo updates the flick velocity. Scrolling happens only when
								// the finger is outside the reference item, so small moves on the
								// pressed item do not scroll. Example: offset 100 with velocity
								// -12 gives 112, clamped to 0..maxScroll.
								flick.moveTo(y);
								if(y < item.getTop() || y > item.getBottom()) {
									if(this.scrollOffset > 0 && this.scrollOffset < this.maxScroll + this.titleHeight || this.scrollOffset == 0 && flick.velocity < 0.0F || this.scrollOffset == this.maxScroll + this.titleHeight && flick.velocity > 0.0F) {
										this.scrollOffset = AppCanvas.clamp(this.scrollOffset - (int)flick.velocity, 0, this.maxScroll);
										AppCanvas.requestRepaint();
									}

									// Any drag outside the reference item cancels its pending tap.
									this.pressedKey = -1;
								}
							} else if(this.items.length == 1) {
								// A single item receives drags as presses and nothing further
								// runs.
								this.items[0].onPointerPressed(x, y);
								return;
							}
						}
					}
				} else {
					this.subMenu.handleDrag(x, y);
				}
			} else {
				this.rootMenu.handleDrag(x, y);
			}
		} else {
			this.display.getPopup();
			this.display.getPopup().handleDrag(x, y);
		}

		// Apart from the BrowserScreen and single-item returns, each drag also ends at
		// onContentDragged.
		this.onContentDragged(x, y);
	}

	/**
	 * Records a press. It marks which soft key area, or later which
	 * item, was hit so the matching handler can check it when the finger lifts.
	 */
	public void handlePointerPressed(int x, int y) {
		// A press on a soft key area is recorded and then still offered to the layers below.
		// Outside these areas, a press is ignored while the display shows a popup.
		if(this.inLeftArea(x, y)) {
			this.pressedKey = -4;
		} else if(this.inMidArea(x, y)) {
			this.pressedKey = -3;
		} else if(this.inRightArea(x, y)) {
			this.pressedKey = -2;
		} else if(this.display.getPopup() != null) {
			return;
		}

		// Dialogs are tried from the top down; the first that accepts the press ends handling.
		if(this.dialogStack != null && !this.dialogStack.empty()) {
			for(int i = this.dialogStack.size() - 1; i >= 0; i--) {
				if(((MenuPanel)this.dialogStack.elementAt(i)).handlePress(x, y)) {
					AppCanvas.requestRepaint();
					return;
				}
			}
		} else {
			if(this.menuStack != null && !this.menuStack.empty()) {
				boolean handled = false;
				for(int i = this.menuStack.size() - 1; i >= 0; i--) {
					if(((MenuPanel)this.menuStack.elementAt(i)).handlePress(x, y)) {
						AppCanvas.requestRepaint();
						handled = true;
						break;
					}
				}

				// The root menu is tried only if no menu in the chain took the press. While the
				// chain is open, presses never reach the content.
				if(!handled && this.rootMenu.handlePress(x, y)) {
					AppCanvas.requestRepaint();
					return;
				}

				return;
			}

			if(this.popupOpen) {
				this.rootMenu.handlePress(x, y);
				AppCanvas.requestRepaint();
				return;
			}

			if(this.subMenuActive) {
				// A press while the sub-menu is open clears both soft key labels.
				this.rightLabel = null;
				this.leftLabel = null;
				this.subMenu.handlePress(x, y);
				AppCanvas.requestRepaint();
				return;
			}

			if(AppCanvas.getCurrentScreen() instanceof BrowserScreen) {
				this.onContentPressed(x, y);
				return;
			}

			boolean handled = false;
			int top = this.titleHeight;
			int bottom = screenHeight - this.softKeyHeight;
			if(y > top && y < bottom && this.items != null) {
				if(this.items.length > 1) {
					// The flick origin is recorded only for multi-item screens, matching the drag
					// and release paths.
					flick.setOrigin(y);
					for(int i = 0; i < this.items.length; i++) {
						ImageGrid item = this.items[i];
						if(item.contains(x, y)) {
							// The hit item's index is stored, and the release compares it with
							// selectedItem. Focus moves first, and then the item gets the press
							// coordinates.
							this.pressedKey = (short)i;
							handled = true;
							if(i != this.selectedItem) {
								this.focusItemRef(item);
								this.items[i].onPointerDragged(x, y);
							}
							break;
						}
					}
				} else if(this.items.length == 1) {
					// A single item is always focused and marked as the press target. The press
					// counts as handled only if the item accepts it.
					this.pressedKey = 0;
					this.focusItemRef(this.items[0]);
					if(this.items[0].onPointerDragged(x, y)) {
						handled = true;
					}
				}

				// A press in the band that no item handled goes to onContentPressed.
				if(!handled) {
					this.onContentPressed(x, y);
				}
			}
		}
	}

	/**
	 * The strip is split around a middle column as wide as the hint image plus 20. Example:
	 * screenWidth 240 and a 24-pixel hint give width 236 - 44 = 192, so each half is 96.
	 */
	private void drawSoftKeys(GraphicsPainter g) {
		ImageLoader.drawOrangeFrame(g, 0, screenHeight - this.softKeyHeight, screenWidth, this.softKeyHeight);
		// The hint image is drawn centred when hasHint is set and no popup is shown, or whenever
		// the root menu is open.
		if(this.hasHint && this.hintImage != null && this.display.getPopup() == null || this.popupOpen && this.rootMenu != null) {
			int imageHeight = this.hintImage.getHeight();
			int hintX = screenWidth / 2;
			int hintY = screenHeight - this.softKeyHeight + (this.softKeyHeight - imageHeight) / 2;
			g.drawImage(this.hintImage, hintX, hintY, Graphics.TOP | Graphics.HCENTER);
		}

		g.setFont(this.font);
		g.setColor(16777215);
		MenuPanel popup = this.display.getPopup();
		// With a root menu, its caption replaces the right label on a LoginScreen and the left
		// label elsewhere, overwriting anything set through setLeftLabel or setRightLabel.
		if(popup == null && this.rootMenu != null) {
			if(this instanceof LoginScreen) {
				this.rightLabel = AppState.getString((short)38);
			} else {
				this.leftLabel = AppState.getString((short)38);
			}
		}

		if(popup == null) {
			int width = screenWidth - 4;
			String right = "";
			String left = "";
			if(this.hintImage != null) {
				width -= this.hintImage.getWidth() + 20;
			}

			int half = width / 2;
			g.setColor(16777215);
			// While any menu, dialog or sub-menu is open, fixed captions replace the screen's own
			// labels.
			if(!this.popupOpen && (this.dialogStack == null || this.dialogStack.size() <= 0) && !this.subMenuActive) {
				if(this.leftLabel != null) {
					left = AppCanvas.truncate(this.font, half, this.leftLabel);
				}
			} else {
				left = AppCanvas.truncate(this.font, half, AppState.getString((short)49));
			}

			// Each label is centred in its half. The bottom anchor sits (softKeyHeight -
			// fontHeight) / 2 above the screen edge, which centres the text vertically.
			g.drawString(left, (half - this.font.stringWidth(left)) / 2, screenHeight - (this.softKeyHeight - this.font.getHeight()) / 2, Graphics.BOTTOM | Graphics.LEFT);
			if(!this.popupOpen && (this.dialogStack == null || this.dialogStack.size() <= 0) && !this.subMenuActive) {
				if(this.rightLabel != null) {
					right = AppCanvas.truncate(this.font, half, this.rightLabel);
				}
			} else {
				right = AppCanvas.truncate(this.font, half, AppState.getString((short)8));
			}

			g.drawString(right, screenWidth - (half - this.font.stringWidth(right)) / 2, screenHeight - (this.softKeyHeight - this.font.getHeight()) / 2, Graphics.BOTTOM | Graphics.RIGHT);
			// Two-tone divider lines are drawn beside the middle column when hasHint is set or the
			// matching label is non-empty.
			if(this.hasHint || left.compareTo("") != 0) {
				g.setColor(13448192);
				g.drawLine(half - 1, screenHeight - (this.softKeyHeight - 1), half - 1, screenHeight);
				g.setColor(16750848);
				g.drawLine(half, screenHeight - (this.softKeyHeight - 1), half, screenHeight);
			}

			if(this.hasHint || right.compareTo("") != 0) {
				// The right divider sits past the middle column, at half + hint width + 24.
				int separator = half + this.hintImage.getWidth() + 4 + 20;
				g.setColor(13448192);
				g.drawLine(separator - 1, screenHeight - (this.softKeyHeight - 1), separator - 1, screenHeight);
				g.setColor(16750848);
				g.drawLine(separator, screenHeight - (this.softKeyHeight - 1), separator, screenHeight);
			}
		} else {
			// With a display popup, its own leftText and rightText are drawn, and nothing is drawn
			// when both are null.
			MenuPanel current = this.display.getPopup();
			boolean hasLabels = current.rightText != null || current.leftText != null;
			if(hasLabels) {
				String left = "";
				int width = screenWidth - 4;
				String right = "";
				if(this.hintImage != null) {
					width -= this.hintImage.getWidth() + 20;
				}

				int half = width / 2;
				g.setColor(16777215);
				if(current.leftText != null) {
					left = AppCanvas.truncate(this.font, half, current.leftText);
					g.drawString(left, (half - this.font.stringWidth(left)) / 2, screenHeight - (this.softKeyHeight - this.font.getHeight()) / 2, Graphics.BOTTOM | Graphics.LEFT);
				}

				if(current.rightText != null) {
					right = AppCanvas.truncate(this.font, half, current.rightText);
					g.drawString(right, screenWidth - (half - this.font.stringWidth(right)) / 2, screenHeight - (this.softKeyHeight - this.font.getHeight()) / 2, Graphics.BOTTOM | Graphics.RIGHT);
				}

				if(left.compareTo("") != 0) {
					g.drawLine(half - 1, screenHeight - (this.softKeyHeight - 1), half - 1, screenHeight);
					g.setColor(13448192);
					g.drawLine(half, screenHeight - this.softKeyHeight, half, screenHeight);
				}

				if(right.compareTo("") != 0) {
					int separator = half + this.hintImage.getWidth() + 4 + 20;
					g.setColor(16777215);
					g.drawLine(separator - 1, screenHeight - (this.softKeyHeight - 1), separator - 1, screenHeight);
					g.setColor(13448192);
					g.drawLine(separator, screenHeight - this.softKeyHeight, separator, screenHeight);
				}
			}
		}
	}

	public final void paintMenus(GraphicsPainter g) {
		MenuPanel popup = this.display.getPopup();
		// Paints only when at least one overlay exists. The tiled background covers the content
		// band first.
		if(popup != null || this.dialogStack != null && !this.dialogStack.empty() || this.menuStack != null && !this.menuStack.empty() || this.popupOpen && this.rootMenu != null || this.subMenuActive && this.subMenu != null) {
			// While input is active, the flick is stopped and the screen marked dirty, so overlays
			// do not paint over moving content.
			if(AppCanvas.getInputState().isActive()) {
				flick.stop();
				this.dirty = true;
			}

			this.paintBackground(g);
			// Dialogs are painted bottom to top, otherwise the root menu or the sub-menu. The menu
			// chain comes next and the display popup last, so the popup is always on top.
			if(this.dialogStack != null && !this.dialogStack.empty()) {
				for(int i = 0; i < this.dialogStack.size(); i++) {
					((MenuPanel)this.dialogStack.elementAt(i)).paint(g);
				}
			} else if(this.popupOpen && this.rootMenu != null) {
				this.rootMenu.paint(g);
			} else if(this.subMenuActive && this.subMenu != null) {
				this.subMenu.paint(g);
			}

			if(this.menuStack != null && !this.menuStack.empty()) {
				for(int i = 0; i < this.menuStack.size(); i++) {
					((ChoiceList)this.menuStack.elementAt(i)).paint(g);
				}
			}

			if(popup != null) {
				popup.paint(g);
			}
		}
	}

	private void paintItems(GraphicsPainter g) {
		if(this.items != null && this.items.length > 0) {
			if(this.items.length > 1) {
				// Each paint takes the flick's pending movement into the offset, clamped to
				// 0..maxScroll.
				this.scrollOffset = AppCanvas.clamp(this.scrollOffset - flick.getOffset(), 0, this.maxScroll);
				int top = -this.scrollOffset;
				// At the bottom (offset equals maxScroll, and maxScroll is not 0), the items are
				// not shifted down by titleHeight; instead the offset grows by titleHeight.
				// Example: maxScroll 310 and titleHeight 30 draw from -310 and leave the offset at
				// 340, and the next clamp brings it back.
				if(this.scrollOffset == this.maxScroll && this.maxScroll != 0) {
					this.scrollOffset += this.titleHeight;
				} else {
					top += this.titleHeight;
				}

				boolean painted = false;
				for(int i = 0; i < this.items.length; i++) {
					this.items[i].setTop(top);
					ImageGrid item = this.items[i];
					// An item is drawn if any part overlaps the viewport. The loop stops at the
					// first hidden item after a painted one, so later items keep their previous
					// tops.
					boolean visible = item.getTop() + item.getLayoutHeight() > this.titleHeight && item.getTop() < this.titleHeight + this.contentHeight;
					if(visible) {
						this.items[i].paint(g);
						painted = true;
					} else if(painted) {
						// items below the visible area are skipped
						return;
					}

					top += this.items[i].getLayoutHeight();
				}
			} else if(this.items[0] != null) {
				// A lone item is pinned just under the title and never scrolls.
				this.items[0].setTop(this.titleHeight);
				this.items[0].paint(g);
			}
		}
	}

	public final void selectItem(int index) {
		this.updateScrollHeight();
		// Scrolls only when the target item is not fully visible. The scroll brings the item's top
		// (the total height of the items above it) to the view's top, capped at the remaining
		// hidden height.
		if(index != -1 && this.items[index] != null) {
			if(!this.isItemVisible(this.items[index])) {
				int distance = 0;
				if(index <= 0) {
					if(index < 0) {
						for(int i = index; i < 0; i++) {
							distance += this.items[i].getLayoutHeight();
						}

						int delta = this.scrollOffset;
						if(distance <= delta) {
							delta = distance;
						}

						this.scrollOffset -= delta;
					}
				} else {
					// Example: five items of 40 above the target with offset 80 give 200 - 80 =
					// 120. If only 100 pixels remain hidden, the view scrolls 100.
					for(int i = 0; i < index; i++) {
						distance += this.items[i].getLayoutHeight();
					}

					distance -= this.scrollOffset;
					this.getContentHeight();
					int remaining = this.scrollableHeight - (this.scrollOffset + this.contentHeight) - this.titleHeight;
					if(distance <= remaining) {
						remaining = distance;
					}

					this.scrollOffset += remaining;
				}
			}

			// Unlike focusItem, this sets selectedItem without changing any item's enabled state.
			this.selectedItem = index;
			AppCanvas.requestRepaint();
		}
	}

	/**
	 * The old item is disabled and the new one enabled. If the old slot holds null, nothing
	 * changes.
	 */
	public final void focusItem(int index) {
		if(index != -1 && this.items != null) {
			if(this.selectedItem != -1) {
				if(this.items[this.selectedItem] == null) {
					return;
				}

				this.items[this.selectedItem].setEnabled(false);
			}

			if(this.items[index] != null) {
				this.items[index].setEnabled(true);
				this.selectedItem = index;
			}
		}
	}

	/**
	 * firstVisible is filled only while it is -1, so a fresh scan needs resetSelection first, as
	 * reload does. lastVisible is overwritten by every visible item.
	 */
	public final void layoutItems() {
		this.updateScrollHeight();
		if(this.items != null) {
			for(int i = 0; i < this.items.length; i++) {
				if(this.items[i].isVisible()) {
					if(this.firstVisible == -1) {
						this.firstVisible = i;
					}

					this.lastVisible = i;
				}
			}
		}

		// With no selection, the first visible item becomes focused and enabled.
		if(this.selectedItem == -1 && this.firstVisible != -1) {
			this.items[this.firstVisible].setEnabled(true);
			this.selectedItem = this.firstVisible;
			return;
		}

		if(this.selectedItem != -1 && this.selectedItem < this.items.length) {
			this.items[this.selectedItem].setEnabled(true);
		}
	}

	public void resetItems() {
		if(this.items != null) {
			for(int i = 0; i < this.items.length; i++) {
				this.items[i].updateWidth();
				this.items[i].resetRowWidth();
			}
		}
	}

	/**
	 * reload true rebuilds everything. Otherwise items and the ChatLog overlay are re-measured,
	 * all items are disabled, heights are reset, and layoutItems enables the selected item again.
	 */
	public void onShow(boolean reload) {
		if(reload) {
			this.reload();
			return;
		}

		if(this.items != null && this.items.length > 0) {
			for(int i = 0; i < this.items.length; i++) {
				this.items[i].updateWidth();
				this.items[i].resetRowWidth();
				this.items[i].setEnabled(false);
			}
		}

		ImageGrid activeItem = ChatLog.getOverlay();
		if(activeItem != null) {
			activeItem.updateWidth();
			activeItem.resetRowWidth();
		}

		this.contentHeight = screenHeight - this.titleHeight - this.softKeyHeight;
		this.scrollableHeight = this.contentHeight;
		this.layoutItems();
	}

	public final void loadFonts() {
		fontMode = FontUtil.getCachedMode();
		this.font = FontUtil.getFontByStyle(fontMode);
		this.smallFont = FontUtil.getFontForSize(fontMode);
		initialized = true;
		// Example: a 16-pixel font gives titleHeight 24, softKeyHeight 24 and contentHeight
		// screenHeight - 48.
		this.titleHeight = this.font.getHeight() * 3 / 2;
		this.softKeyHeight = this.titleHeight;
		this.contentHeight = screenHeight - this.titleHeight - this.softKeyHeight;
		this.scrollableHeight = this.contentHeight;
		this.lineHeight = FontUtil.getBaselineForFont(this.font);
		FontUtil.getBaselineForFont(this.font);
	}

	/**
	 * Each new screen refreshes the shared screen size. Shared images load only once, while
	 * logoImage and keyboardImage are loaded per instance.
	 */
	public BaseScreen() {
		this.enabled = true;
		this.pressedKey = -1;
		this.maxScroll = -1;
		this.display = AppCanvas.getInstance();
		AppCanvas.updateScreenSize();
		screenWidth = AppCanvas.getCanvasWidth();
		screenHeight = AppCanvas.getCanvasHeight();
		if(this.logoImage == null) {
			this.logoImage = FontUtil.loadImage("logo-title");
		}

		// loadFonts must run before layoutSoftKeys, which needs softKeyHeight and the hint image
		// set just above.
		this.loadFonts();
		if(opaqueImage == null) {
			opaqueImage = FontUtil.loadImage("opaque");
		}

		if(midHintImage == null) {
			midHintImage = FontUtil.loadImage("midhint");
		}

		if(this.keyboardImage == null) {
			this.keyboardImage = FontUtil.loadImage("keyboard");
		}

		this.hintImage = midHintImage;
		this.scrollThumbHeight = 1;
		scrollbarWidth = 0;
		this.layoutSoftKeys();
	}

	public final void paintTitleBar(GraphicsPainter g) {
		BaseScreen current = AppCanvas.getCurrentScreen();
		// A RosterScreen paints its own title, fonts are reloaded, and the connection icon is
		// centred when showConnection and connectionActive are both set.
		if(current instanceof RosterScreen) {
			((RosterScreen)current).paintTitle(g);
			this.loadFonts();
			if(AppCanvas.showConnection) {
				if(connectionIcon == null) {
					connectionIcon = FontUtil.getCachedImage("connection");
				}

				int center = screenWidth / 2;
				if(AppCanvas.connectionActive && connectionIcon != null) {
					g.drawImage(connectionIcon, center, 0, Graphics.TOP | Graphics.HCENTER);
				}
			}
		} else if(current instanceof ChatRoomManager) {
			((ChatRoomManager)current).paintTitle(g);
		} else {
			AppCanvas.drawTitleBar(g, screenWidth, this.titleHeight, this.lineHeight, this.title, this.smallFont, null, connectionIcon, FontUtil.getCachedImage("connection"));
		}
	}

	/**
	 * Paints the title, items, scrollbar, overlays and soft keys, each under its own clip. While a
	 * flick moves, only the content band is repainted. Exceptions are logged and not rethrown, so
	 * a failed paint leaves the frame partly drawn. onPaint runs last under the full clip.
	 */
	public void render(GraphicsPainter g) {
		try {
			g.setColor(16777215);
			if(!flick.moving) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.fillRect(0, 0, screenWidth, screenHeight);
				this.paintTitleBar(g);
				g.setClip(0, this.titleHeight, screenWidth, screenHeight - this.titleHeight - this.softKeyHeight);
				this.paintItems(g);
				this.paintScrollbar(g);
				this.paintMenus(g);
				g.setClip(0, screenHeight - this.softKeyHeight, screenWidth, screenHeight - this.softKeyHeight);
				this.drawSoftKeys(g);
			} else {
				// while flicking only the content area is redrawn
				g.setClip(0, this.titleHeight, screenWidth, screenHeight - this.titleHeight - this.softKeyHeight);
				g.fillRect(0, this.titleHeight, screenWidth, screenHeight - this.titleHeight - this.softKeyHeight);
				this.paintItems(g);
				this.paintScrollbar(g);
			}

			g.setClip(0, 0, screenWidth, screenHeight);
			this.onPaint(g);
		} catch (Exception e) {
			ErrorLogger.log(e, "BaseScreen.render()");
		}
	}

	public void drawSeparator(GraphicsPainter g, int x) {
		g.drawLine(x, this.titleHeight, x, screenHeight - this.softKeyHeight - 1);
	}

	public int getScrollThumbY() {
		if(this.getScrollableHeight() != 0) {
			this.getScrollOffset();
			this.getScrollableHeight();
			// Equals titleHeight + offset * contentHeight / scrollableHeight. Example: offset 150,
			// content 240 and scrollable 720 give 30 + 50 = 80.
			int thumbY = this.titleHeight - -1 * this.getScrollOffset() * this.contentHeight / this.getScrollableHeight();
			// The thumb is clamped so its end stays one pixel above the soft key strip.
			if(thumbY + this.scrollThumbHeight <= screenHeight - this.softKeyHeight - 1) {
				return thumbY;
			}

			return screenHeight - this.softKeyHeight - 1 - this.scrollThumbHeight;
		}

		return 0;
	}

	public int getScrollThumbHeight() {
		this.updateScrollHeight();
		if(this.getScrollableHeight() != 0 && this.getScrollableHeight() > this.contentHeight) {
			// Example: 240 * 240 / 720 gives 80. The result is at least 1, and it is 0 when the
			// content fits the viewport.
			int thumbHeight = this.contentHeight * this.contentHeight / this.getScrollableHeight();
			return thumbHeight > 0 ? thumbHeight : 1;
		}

		return 0;
	}

	private boolean isItemVisible(ImageGrid item) {
		// True only when the item lies wholly inside the viewport.
		return item.getTop() >= this.titleHeight && item.getTop() + item.getLayoutHeight() <= this.contentHeight + this.titleHeight;
	}

	// true when the game action is none of up, left, right, down and fire
	private static boolean hasNoNavAction(int gameAction) {
		return gameAction != Canvas.DOWN && gameAction != Canvas.UP && gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT && gameAction != Canvas.FIRE;
	}

	/**
	 * Each side accepts a fixed set of raw key codes, and only when the game action is not
	 * navigation or fire.
	 */
	public static boolean isSoftKey(int keyCode, int gameAction, boolean left) {
		return left && (keyCode == -6 || keyCode == 21 || keyCode == -21 || keyCode == -202 || keyCode == -1) && hasNoNavAction(gameAction)
				|| !left && (keyCode == -7 || keyCode == 21 || keyCode == -22 || keyCode == -203 || keyCode == -4) && hasNoNavAction(gameAction);
	}

	/**
	 * Tiles fill the content band from its top-left corner. In render this runs under the content
	 * clip, so partial tiles are cut off.
	 */
	public final void paintBackground(GraphicsPainter g) {
		if(opaqueImage != null) {
			int tileHeight = opaqueImage.getHeight();
			int tileWidth = opaqueImage.getWidth();
			int top = this.titleHeight;
			int bottom = screenHeight - this.softKeyHeight;
			int width = screenWidth;
			for(; top < bottom; top += tileHeight) {
				for(int left = 0; left < width; left += tileWidth) {
					g.drawImage(opaqueImage, left, top, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Example: screenWidth 240 with a 24-pixel hint gives side width (236 - 44) / 2 = 96 and a
	 * middle width of 46. This must run again whenever hintImage changes.
	 */
	private void layoutSoftKeys() {
		int sideWidth = (screenWidth - 4 - (this.hintImage.getWidth() + 20)) / 2;
		this.leftSoftArea = new ItemBounds();
		this.leftSoftArea.x = (short)0;
		this.leftSoftArea.y = (short)(screenHeight - this.softKeyHeight);
		this.leftSoftArea.width = (short)sideWidth;
		this.leftSoftArea.height = (short)this.softKeyHeight;
		this.midArea = new ItemBounds();
		this.midArea.x = (short)(this.leftSoftArea.getRight() + 1);
		this.midArea.y = (short)(screenHeight - this.softKeyHeight);
		this.midArea.width = (short)(this.hintImage.getWidth() + 2 + 20);
		this.midArea.height = (short)this.softKeyHeight;
		this.rightSoftArea = new ItemBounds();
		this.rightSoftArea.x = (short)(this.midArea.getRight() + 1);
		this.rightSoftArea.y = (short)(screenHeight - this.softKeyHeight);
		this.rightSoftArea.width = (short)sideWidth;
		this.rightSoftArea.height = (short)this.softKeyHeight;
	}

	/**
	 * An empty array is left as it is; otherwise every slot is nulled and the array dropped.
	 */
	public final void clearItems() {
		if(this.items != null && this.items.length > 0) {
			for(int i = 0; i < this.items.length; i++) {
				this.items[i] = null;
			}

			this.items = null;
		}
	}

	/**
	 * Copies into a new array one slot longer on each call and sets id to the new index.
	 */
	public final void addItem(ImageGrid item) {
		item.setScreen(this);
		int count;
		if(this.items != null) {
			count = this.items.length + 1;
		} else {
			count = 1;
		}

		ImageGrid[] grown = new ImageGrid[count];
		if(this.items != null) {
			System.arraycopy(this.items, 0, grown, 0, this.items.length);
		}

		grown[grown.length - 1] = item;
		item.id = grown.length - 1;
		this.items = grown;
	}

	/**
	 * The new list is placed 2 pixels right of the top menu, or of the root menu when the chain is
	 * empty. It is pushed, and the popup flag set, only when a root menu exists.
	 */
	public final void pushPopup(MenuPanel[] menuItems, MenuPanel parentItem) {
		MenuPanel parent;
		if(this.menuStack != null && !this.menuStack.empty()) {
			parent = (ChoiceList)this.menuStack.peek();
		} else {
			parent = this.rootMenu;
		}

		int parentTop = parentItem.kind;
		int left = parent.getLeft() + parent.getPanelWidth() + 2;
		ChoiceList menu = new ChoiceList(menuItems, left, this, this, true, parentTop, 2);
		if(this.rootMenu != null) {
			if(this.menuStack == null) {
				this.menuStack = new Stack();
			}

			this.popupOpen = true;
			this.menuStack.addElement(menu);
		}
	}

	public final void pushDialog(MenuPanel dialog) {
		if(this.dialogStack == null) {
			this.dialogStack = new Stack();
		}

		this.dialogStack.addElement(dialog);
	}

	/**
	 * A row without an arrow closes all menus and dialogs. popupOpen is saved in savedPopupFlag
	 * before it is cleared, then the subclass hook runs and any roster transition completes.
	 */
	public final void onRowChosen(MenuPanel item) {
		if(!item.hasArrow) {
			this.clearMenuStack();
			this.clearDialogStack();
		}

		this.savedPopupFlag = this.popupOpen;
		this.popupOpen = false;
		this.subMenuActive = false;
		this.onMenuItemChosen(item);
		this.finishTransition();
	}

	public final void paintKeyboardHint(GraphicsPainter g) {
		// Swapping the hint image changes the middle column width, so the tap areas are rebuilt
		// before painting.
		this.hintImage = this.keyboardImage;
		this.layoutSoftKeys();
		this.drawSoftKeys(g);
	}

	public final void paintMidHint(GraphicsPainter g) {
		this.hintImage = midHintImage;
		this.layoutSoftKeys();
		this.drawSoftKeys(g);
	}

	public final void paintHint(GraphicsPainter g) {
		this.drawSoftKeys(g);
	}

	public final void setRightLabel(String label) {
		this.rightLabel = label;
	}

	public final void setLeftLabel(String label) {
		this.leftLabel = label;
	}

	public final void setRootMenu(ChoiceList menu) {
		this.rootMenu = menu;
	}

	public final synchronized void setScrollbarHeight(int height) {
		this.scrollThumbHeight = height;
	}

	public final void clearDirty() {
		this.dirty = false;
	}

	/**
	 * Runs whenever a menu closes; the subclass reload happens only for a RosterScreen with a
	 * pending transition.
	 */
	private void finishTransition() {
		if(this instanceof RosterScreen && this.transitionPending) {
			((RosterScreen)this).refreshRoster();
			this.onReload();
		}

		this.transitionPending = false;
	}

	/**
	 * Pops one level and nulls the stack once it is empty; nothing happens when it is already
	 * null.
	 */
	public void popMenu() {
		if(this.menuStack != null) {
			this.menuStack.pop();
			if(this.menuStack.size() == 0) {
				this.menuStack = null;
			}
		}
	}

	public final void clearMenuStack() {
		if(this.menuStack != null) {
			this.menuStack.removeAllElements();
			this.menuStack = null;
		}
	}

	private void clearDialogStack() {
		if(this.dialogStack != null) {
			this.dialogStack.removeAllElements();
			this.dialogStack = null;
		}
	}

	/**
	 * The right label is kept while the root menu is open.
	 */
	public final void clearRightLabel() {
		if(!this.popupOpen) {
			this.rightLabel = null;
		}
	}

	public void reload() {
		// a menu open on the screen stays open on its row (the contact list reloads each second while a notice blinks)
		ChoiceList openMenu = this.popupOpen ? this.rootMenu : null;
		// Items, menu and labels are cleared and selection reset, so onLoad builds on an empty
		// screen and layoutItems rescans from scratch.
		this.clearItems();
		this.setRootMenuItems(null);
		this.leftLabel = null;
		this.rightLabel = null;
		this.resetSelection();
		this.loadFonts();
		this.onLoad();
		if(openMenu != null) {
			this.rootMenu = openMenu;
		}
		this.layoutItems();
		// maxScroll is computed after layoutItems has refreshed scrollableHeight.
		this.maxScroll = this.scrollableHeight - screenHeight + this.softKeyHeight;
	}

	public final void refresh() {
		// -1 hides the scrollbar until a height is set again.
		this.scrollThumbHeight = -1;
		this.reload();
		AppCanvas.requestRepaint();
	}

	public final void flush() {
		AppCanvas.requestRepaint();
	}

	public final boolean isCurrent() {
		return AppCanvas.getCurrentScreen() == this;
	}

	public final boolean isDirty() {
		return this.dirty;
	}

	public final boolean isSubMenuActive() {
		return this.subMenuActive;
	}

	public final boolean isPopupOpen() {
		return this.popupOpen;
	}

	/**
	 * Key wrap-around at either end of the list happens only while this returns true.
	 */
	public boolean isFocusable() {
		return this.enabled;
	}

	public final synchronized int getContentHeight() {
		return this.contentHeight;
	}

	public final int getTitleHeight() {
		return this.titleHeight;
	}

	public final synchronized int getScrollbarHeight() {
		return this.scrollThumbHeight;
	}

	protected int getScrollOffset() {
		return this.scrollOffset;
	}

	public final int getSoftKeyHeight() {
		return this.softKeyHeight;
	}

	protected int getScrollableHeight() {
		return this.scrollableHeight;
	}

	public final String getLeftLabel() {
		return this.leftLabel;
	}

	public final Stack getDialogStack() {
		return this.dialogStack;
	}

	public final Stack getMenuStack() {
		return this.menuStack;
	}

	public final ChoiceList getRootMenu() {
		return this.rootMenu;
	}

	/**
	 * Sets the width of the scroll bar column; paintScrollbar sets it to 5.
	 */
	public static synchronized void setScrollbarWidth(int width) {
		scrollbarWidth = width;
	}

	/**
	 * The argument is not read; every call clears the flag.
	 */
	public static void resetReady(boolean ready) {
		initialized = false;
	}

	/**
	 * Only the shared size changes. Heights and soft key areas keep their old values until a
	 * screen recomputes them.
	 */
	public static void setScreenSize(int width, int height) {
		screenHeight = height;
		screenWidth = width;
	}

	public final void showItem(ImageGrid item) {
		this.selectItem(item.id);
	}

	public final void focusItemRef(ImageGrid item) {
		this.focusItem(item.id);
	}

	public final void resetSelection() {
		this.firstVisible = -1;
		this.lastVisible = -1;
		this.selectedItem = -1;
		this.scrollOffset = 0;
	}

	public void onSubMenuItemChosen() {
	}

	public void onSubMenusClosed() {
	}

	public void onDialogCancelled(int value) {
	}

	public void onDialogDismissed(int value) {
	}

	public final void onCancelled(int value) {
	}

	public void onDialogConfirmed(int value) {
	}

	public void onItemSelected(int index) {
	}

	public final void setTitle(String text) {
		// Truncated with the small font, the same font passed to the title bar painter.
		this.title = AppCanvas.truncate(this.smallFont, screenWidth - 16, text);
	}

	public final void openSubDialog(MenuPanel[] menuItems, MenuPanel parentItem, String text) {
		// Opens only when a dialog is already showing. The new panel goes to the right of the top
		// dialog and is pushed on the dialog stack.
		if(this.dialogStack != null && !this.dialogStack.empty()) {
			MenuPanel parent = (MenuPanel)this.dialogStack.peek();
			int left = parent.getLeft() + parent.getPanelWidth();
			int parentTop = parentItem.kind;
			this.pushDialog(new MenuPanel(menuItems, this, this, left, screenWidth - 20, null, true, parentTop, 1));
		}
	}

	/**
	 * Returns the selected height of the topmost open layer, or 5 when nothing is open.
	 */
	public final int getTopSelectedHeight() {
		if(this.display.getPopup() == null) {
			if(this.dialogStack != null && !this.dialogStack.empty()) {
				MenuPanel top = (MenuPanel)this.dialogStack.elementAt(this.dialogStack.size() - 1);
				if(top != null) {
					return top.getSelectedHeight();
				}
			} else if(this.menuStack != null && !this.menuStack.empty()) {
				MenuPanel top = (MenuPanel)this.menuStack.elementAt(this.menuStack.size() - 1);
				if(top != null) {
					return top.getSelectedHeight();
				}
			} else if(this.popupOpen) {
				return this.rootMenu.getSelectedHeight();
			}

			return 5;
		}

		return this.display.getPopup().getSelectedHeight();
	}

	private boolean inRightArea(int x, int y) {
		return this.rightSoftArea.contains(x, y);
	}

	public final boolean inMidArea(int x, int y) {
		return this.midArea.contains(x, y);
	}

	private boolean inLeftArea(int x, int y) {
		return this.leftSoftArea.contains(x, y);
	}

	/**
	 * Delegates to handleCustomKey, which returns false unless a subclass overrides it.
	 */
	public final void onKeyEvent(int keyCode, int gameAction) {
		this.handleCustomKey(keyCode, gameAction);
	}

	private void paintScrollbar(GraphicsPainter g) {
		if(this.scrollThumbHeight > 0) {
			// The width is forced to 5 here, so getScrollbarSpace reports 6 after the first
			// scrollbar paint.
			scrollbarWidth = 5;
			int trackX = screenWidth - scrollbarWidth / 2 - 1 - 1;
			g.setColor(10066329);
			this.drawSeparator(g, trackX);
			int thumbY = this.getScrollThumbY();
			// A nonzero thumb position is nudged down one pixel.
			if(thumbY != 0) {
				thumbY++;
			}

			FontUtil.drawGridLines(g, screenWidth - scrollbarWidth + 1 - 1, thumbY, scrollbarWidth - 2, this.scrollThumbHeight - 2, 1);
			g.setColor(10066329);
			g.drawRect(screenWidth - scrollbarWidth - 1, thumbY, scrollbarWidth - 1, this.scrollThumbHeight - 2);
		}

		g.setColor(13448192);
	}

	public boolean handleCustomKey(int keyCode, int gameAction) {
		return false;
	}

	public boolean usesSoftKeys() {
		return true;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static int getFontMode() {
		return fontMode;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static synchronized int getScrollbarWidth() {
		return scrollbarWidth;
	}

	/**
	 * Returns 0 until the first scrollbar paint, because the constructor sets the width to 0.
	 */
	public static int getScrollbarSpace() {
		if(scrollbarWidth > 0) {
			return scrollbarWidth + 1;
		}

		return 0;
	}

	public final void setRootMenuItems(MenuPanel[] menuItems) {
		if(menuItems != null) {
			// The root menu is placed at x = 2 as a top-level list, unlike the cascading lists
			// from pushPopup.
			this.rootMenu = new ChoiceList(menuItems, 2, this, this, false, -1, 2);
			return;
		}

		this.rootMenu = null;
	}

	public final ImageGrid getSelectedItem() {
		if(this.selectedItem != -1) {
			return this.items[this.selectedItem];
		}

		return null;
	}

	/**
	 * Pointer hooks get the events that no overlay or item consumed; their results are not read in
	 * this class.
	 */
	public abstract boolean onContentPressed(int x, int y);

	public abstract boolean onContentReleased(int x, int y);

	public abstract boolean handleSelectKey(int keyCode, int gameAction);

	public abstract boolean onContentDragged(int x, int y);

	/**
	 * Soft key and fire hooks are called from handleKey once overlays have passed on the key.
	 */
	public abstract void onLeftAction();

	public abstract void onRightAction();

	public abstract void onMidAction();

	/**
	 * Runs from reload after items, root menu and labels are cleared, so whatever it adds becomes
	 * the new content.
	 */
	public abstract void onLoad();

	/**
	 * Called only by finishTransition, on a RosterScreen with a pending transition.
	 */
	public abstract void onReload();

	/**
	 * Called by onRowChosen after overlay flags are cleared.
	 */
	public abstract void onMenuItemChosen(MenuPanel item);

	/**
	 * Runs last in render under the full-screen clip, so it draws over everything else.
	 */
	public abstract void onPaint(GraphicsPainter g);
}

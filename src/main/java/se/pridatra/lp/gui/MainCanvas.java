/*
 * Acts as the one lcdui Canvas for the application: it sends key, pointer and command events to
 * the focused screen and paints everything. The focused screen is the dialog in
 * Lightpilot.currentScreen when one is open, otherwise Lightpilot.activeScreen. requestRepaint
 * stores a pending mode in paintState; paint() reads and clears it and hands it to paintScreen.
 * paintScreen draws the active screen, its popup widget, any dialog and the soft key bar.
 * paintSoftKeys records the soft key touch rectangles, which handlePointer later hit-tests, so
 * soft key taps only work after a paint has placed those areas. Each paint ends with
 * updateKeyboard, which shows or hides the virtual keyboard to match the focused field.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.pelbelix.device.VirtualKeyboardManager;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.com.ResponseHandler;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.Rect;
import se.pridatra.lp.widget.BaseWidget;
import se.pridatra.lp.widget.InputField;
import se.pridatra.lp.widget.ListWidget;
import se.pridatra.lp.widget.MultiTapTextField;

public class MainCanvas extends Canvas implements ResponseHandler, CommandListener {

	//--------------------------------------------------------------
	// Class Variables
	//--------------------------------------------------------------

	private static long fadeStart = 0L;
	/**
	 * paintScreen treats any time inside [fadeStart, fadeEnd) as a transition; while both stay at
	 * 0, no current time falls inside the window.
	 */
	private static long fadeEnd = 0L;

	/**
	 * paintScreen writes this on every paint, according to whether the current time lies in the
	 * fade window.
	 */
	private static boolean fading = false;
	/**
	 * Wall-clock time at which paintScreen last finished, also written after a paint that failed;
	 * the early returns inside paintScreen skip it.
	 */
	public static long lastPaintTime = 0;

	//--------------------------------------------------------------
	// Member Variables
	//--------------------------------------------------------------

	public boolean fullScreen = false;
	/**
	 * Pixels taken off the canvas height when screens are laid out in paintScreen and sizeChanged;
	 * updateKeyboard resets it to 0 whenever the keyboard state changes.
	 */
	public int softKeyHeight = 0;

	// Virtual keyboard manager
	private VirtualKeyboardManager keyboardManager = null;

	// 0 = idle, 1 = painting, 2 = full repaint, 3 = dialog repaint, 4 = content repaint
	private int paintState = 0;

	private Object lock = new Object();
	private Object paintLock = new Object();

	// Buffer for the rotated soft key bar
	private Image softKeyBuffer = null;

	// Touch areas of the soft keys
	public Rect leftKeyArea = null;
	public Rect rightKeyArea = null;
	/**
	 * Set for a middle soft key label, or for the select icon when the screen has a middle key id
	 * but no label.
	 */
	private Rect centerKeyArea = null;

	/**
	 * handlePointer treats a release inside this area as navigation to screen 5; paintScreen
	 * resets it to null on every full repaint.
	 */
	public Rect menuArea = null;
	/**
	 * Set by event type 3. While it is set, a release only clears the active widget, and the next
	 * press clears the flag and is then dispatched normally.
	 */
	private boolean pointerHeld = false;

	/**
	 * Last state sent to the keyboard manager, so updateKeyboard calls the manager only when the
	 * wanted state differs.
	 */
	public boolean keyboardShown = false;

	//--------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------

	public MainCanvas(boolean fullScreen) {
		super();

		// Kept in a public field for other code; setFullScreenMode is called only when true, so
		// otherwise the platform default stays in place.
		this.fullScreen = fullScreen;

		// Set command listener
		setCommandListener(this);

		// Set fullscreen mode
		if (fullScreen)
			setFullScreenMode(true);

		// Blank command
		addCommand(MenuCommand.createCommand(" ", (short)0, Command.SCREEN, 2));

		// Get keyboard manager
		keyboardManager = new VirtualKeyboardManager();
	}

	/**
	 * Maps a device key code to the key id used by the screens.
	 * Values from 268435203 upwards are the application's own key ids.
	 */
	private int translateKey(int keyCode) {
		int keyType = Lightpilot.currentType();

		// Default result, which is what key code -6 returns because its case leaves it unchanged.
		int ret = 268435203;
		BaseScreen screen = Lightpilot.currentScreen;

		if (screen != null) {
			if (screen instanceof MapZoomScreen) {
				//; Ignore
			} else if (screen instanceof FormScreen) {
				//; Ignore
			}
		}

		// -11, -10, -8, -7, -24 and -25 map to fixed ids, and -6 keeps the default 268435203. Other
		// negative codes become game actions, and positive codes pass through, so '2' (50) stays
		// 50.
		switch (keyCode) {
		case -11:
			ret = 268435205;
			break;
		case -8:
			ret = 268435206;
			break;
		case -7:
			ret = 268435204;
			break;
		case -6:
			break;
		case -25:
			ret = 268435209;
			break;
		case -24:
			ret = 268435208;
			break;
		case -10:
			ret = 268435207;
			break;
		default:
			// getGameAction turns the remaining negative codes into game action constants, and
			// non-negative codes are returned as they are.
			if (keyCode < 0)
				ret = getGameAction(keyCode);
			else
				ret = keyCode;

			// Delete key is handled like the clear key
			switch (ret) {
			// Example: keyCode 127 passes through as 127 and becomes 268435206, the same id as -8.
			case 127:
				ret = 268435206;
				break;
			}
		}

		return ret;
	}

	/**
	 * Shows the virtual keyboard while an editable text field has focus.
	 */
	private void updateKeyboard() {
		// Get active screen
		Screen screen = null;
		// An open dialog takes precedence over the active screen when looking for the focused
		// field.
		if (Lightpilot.currentScreen != null)
			screen = Lightpilot.currentScreen;
		else
			screen = Lightpilot.activeScreen;

		boolean shouldShow = false;
		// Only when no popup widget is open
		if (screen.focusedWidget == null) {
			// screen.focusedWidget is a popup; getFocusedWidget returns the field that has input
			// focus inside the screen.
			BaseWidget focusWidget = screen.getFocusedWidget();

			if (focusWidget != null && focusWidget.enabled && focusWidget instanceof MultiTapTextField) {
				// A field that cannot take more characters hides the keyboard even while it has
				// focus.
				if (((MultiTapTextField)focusWidget).isFull()) {
					shouldShow = false;
				} else {
					shouldShow = true;
				}
				// This device check overrides the result above and always hides the keyboard. If
				// the property is absent, parseInt throws, and the exception reaches paintScreen's
				// catch.
				if ((Integer.parseInt(System.getProperty("android.sdk"))<3) || (Lightpilot.platform.indexOf("G1")>0) || (Lightpilot.platform.indexOf("Dev Phone 1")>0) || (Lightpilot.platform.indexOf("U20i")>0)) {
					shouldShow = false;
				}
			}
		}

		if (shouldShow != keyboardShown) {
			// Any failure from the keyboard manager is swallowed so painting goes on;
			// keyboardShown is still updated afterwards.
			try {
				if (shouldShow)
					keyboardManager.controlVirtualKeyboard(true);
				else
					keyboardManager.controlVirtualKeyboard(false);
			} catch (Throwable ex) {
			}

			// Example: with softKeyHeight 40 the field drops to 0, and sizeChanged lays the screen
			// out at the full canvas height; with 0 no relayout happens.
			boolean resize = (0 != softKeyHeight);
			softKeyHeight = 0;
			if (resize)
				sizeChanged(getWidth(), getHeight());

			keyboardShown = shouldShow;
		}
	}

	/**
	 * Event types: 0 = pressed, 1 = dragged, 2 = released.
	 */
	private void handlePointer(int x, int y, int eventType) {

		// Every Throwable is logged under "pointerActivity", so one bad event cannot stop later
		// pointer events.
		try {
			Lightpilot.markActivity();

			Screen screen = Lightpilot.activeScreen;
			BaseScreen focusScreen = Lightpilot.currentScreen;

			// Type 3 only sets the flag and then falls through to normal dispatch below.
			if (eventType == 3) {
				pointerHeld = true;
			} else if (pointerHeld) {
				// A release while held clears the focused widget on the dialog, or on the active
				// screen when no dialog is open, repaints that screen and consumes the event.
				if (eventType == 2) {
					// Focus nothing
					if (focusScreen != null)
						screen = focusScreen;
					screen.setActiveWidget((BaseWidget)null);
					screen.requestRepaint(focusScreen != null);
					return;
				}
				if (eventType == 0) {
					pointerHeld = false;
				}
			}

			// Keep the position away from the screen edges
			int screenHeight = this.getHeight();
			int screenWidth = this.getWidth();
			// Example: on a 240x320 canvas a tap at (235, 315) becomes (231, 312), keeping hit
			// tests off the last few edge pixels.
			if ((screenHeight - y) < 8)
				y = screenHeight - 8;
			if ((screenWidth - x) < 9)
				x = screenWidth - 8 - 1;

			// Soft key commands come from the dialog when one is open, otherwise from the active
			// screen.
			Screen focused = null;
			if (focusScreen != null)
				focused = focusScreen;
			else
				focused = screen;

			boolean inKey = false;
			short commandId = -1;
			boolean okKey = false;
			// keyIndex uses the same values as Screen.softKeyState: 0 none, 1 left, 2 right, 3
			// center; paintSoftKeys highlights the matching key.
			int keyIndex = 0;

			// The right area is tested first, so it wins wherever areas overlap.
			if (rightKeyArea != null && rightKeyArea.contains(x, y)) {
				commandId = focused.rightSoftKeyCommand;
				inKey = true;
				keyIndex = 2;
			} else if (leftKeyArea != null && leftKeyArea.contains(x, y)) {
				commandId = focused.leftSoftKeyCommand;
				inKey = true;
				keyIndex = 1;
			} else if (centerKeyArea != null && centerKeyArea.contains(x, y)) {
				// Without a middle label the center area acts as an OK key and sends key 8 to
				// processKey instead of a command.
				if (focused.middleSoftKeyText != null)
					commandId = focused.middleSoftKeyId;
				else {
					commandId = -1;
					okKey = true;
				}
				inKey = true;
				keyIndex = 3;
			}

			// A release always clears the highlight, even when it lands on a key.
			if (eventType == 2) {
				keyIndex = 0;
			}

			// A repaint is requested only when the highlight changes, so drags within one key do
			// not repaint.
			if (Screen.softKeyState != keyIndex) {
				Screen.softKeyState = keyIndex;
				this.setRepaintMode(false, false);
			}

			// Every event inside a key area is consumed here, but only a release acts. Command 66
			// opens the screen's menu instead of reaching onCommand, and a key with id -1 that is
			// not the OK key does nothing.
			if (inKey) {
				if (eventType == 0) {
					AppUtil.noOp();
				} else if (eventType == 2) {
					if (commandId != -1 || okKey) {
						if (okKey)
							focused.processKey(8, false);
						else if (commandId == 66)
							focused.createMenu();
						else
							focused.onCommand(commandId, null);
					}
				}
				return;
			}

			// Outside the keys, dispatch follows this order: the dialog's popup widget, the
			// dialog, the active screen's popup widget, the menu area, and finally the active
			// screen.
			BaseWidget widget;
			if (focusScreen != null) {
				if ((widget = focusScreen.focusedWidget) != null) {
					if (widget.contains(x, y)) {
						// Widget events get coordinates relative to the widget's top-left corner.
						widget.onEvent(x - widget.left, y - widget.top, eventType);
					} else if (eventType == 2) {
						// A release outside an open popup goes through onCommand with id 0.
						onCommand((short)0, null);
					}
				} else if (!(focusScreen instanceof MapZoomScreen) && !(focusScreen instanceof FormScreen) && !(focusScreen instanceof RoutePopup)) {
					// Other dialogs get coordinates relative to their origin, and a release
					// outside them sends command 189. MapZoomScreen, FormScreen and RoutePopup
					// receive raw canvas coordinates in the else branch.
					if (focusScreen.contains(x, y)) {
						focusScreen.handlePointer(x - focusScreen.originX, y - focusScreen.originY, eventType);
					} else if (eventType == 2) {
						onCommand((short)189, null);
					}
				} else {
					focusScreen.handlePointer(x, y, eventType);
				}
			} else if ((widget = screen.focusedWidget) != null) {
				if (widget.contains(x, y)) {
					widget.onEvent(x - widget.left, y - widget.top, eventType);
				} else if (eventType == 2) {
					onCommand((short)0, null);
				}
			} else {
				if (menuArea != null && menuArea.contains(x, y)) {
					if (eventType == 0) {
						AppUtil.noOp();
					} else if (eventType == 2) {
						Lightpilot.navigateTo(5, false);
						return;
					}
				}

				// The active screen gets raw canvas coordinates.
				screen.handlePointer(x, y, eventType);
			}
		} catch (Throwable localT) {
			Lightpilot.logError("pointerActivity", localT);
		}
	}

	/**
	 * Tiles /popupShade.png over the canvas from row startY downwards. Both loops step by the
	 * image width, so the tile height does not affect the spacing; with a width of 240 and a
	 * 16-pixel tile, 15 columns are drawn.
	 */
	private void drawPopupShade(Graphics g) {
		Image img = AppUtil.loadImage("/popupShade.png");
		int w = img.getWidth();
		int width = this.getWidth();
		int height = this.getHeight();

		int startY = TitledScreen.pageIndex;
		if (Lightpilot.currentType() == 4) {
		}
		startY += 0;

		// Repeat shadow tile image
		for (int x=0; x<width; x+=w) {
			for (int y=startY; y<height; y+=w) {
				g.drawImage(img, x, y, 0);
			}
		}
	}

	/**
	 * Paints one frame of the given screen. With overlay true, it draws only during a navigation
	 * transition and skips the dialog layer.
	 */
	private void paintScreen(Graphics g, int updateMode, TitledScreen screen, boolean overlay) {

		try {
			// Returning here skips lastPaintTime as well as all drawing.
			if (Lightpilot.instance == null)
				return;

			boolean dark = (screen.styleIndex == 4);

			if (dark && Settings.darkMode) {
			}

			int menuBarHeight = screen.topInset;
			// Layout height excludes the soft key strip, while visibleHeight keeps the full canvas
			// height for filling that strip.
			int height = getHeight() - softKeyHeight;
			int visibleHeight = getHeight();
			int width = getWidth();
			int transitionOffset = 0;
			// -1 marks "no fade"; paintOverlay passes it to the dialog's setScrollPosition.
			float tau = -1.0f;

			long now = System.currentTimeMillis();

			// paint() passes 0 when nothing was requested and 1 when a paint was already running;
			// both become full repaints.
			if (updateMode == 0 || updateMode == 1)
				updateMode = 2;

			// Check if currently fading or not
			if (now < fadeEnd && now >= fadeStart) {
				// Example: fadeStart 1000, fadeEnd 1200 and now 1050 give tau 0.25.
				tau = (float)(now - fadeStart) / (float)(fadeEnd - fadeStart);
				fading = true;
			} else {
				fading = false;
			}

			// Check if currently navigating or not
			if (Lightpilot.navState != -1 && now >= fadeStart && now < fadeEnd) {
				// States above 4 are folded into 1..4 by subtracting 4, so 7 becomes 3; only
				// states 1 and 3 shift the content.
				while (Lightpilot.navState > 4) {
					Lightpilot.navState -= 4;
				}
				switch (Lightpilot.navState) {
				case 1:
					// Example with width 240 and tau 0.25: case 1 gives 180, or -60 for the
					// overlay. Case 3 gives -180, or 60 for the overlay, so the two layers slide
					// side by side.
					transitionOffset = (int)((float)width * (1 - tau));
					if (overlay)
						transitionOffset -= width;
					break;
				case 3:
					transitionOffset = (int)((float)width * tau) - width;
					if (overlay)
						transitionOffset += width;
					break;
				}
			} else {
				if (overlay)
					return;
			}

			// The screen is sized without the soft key strip before any content is drawn.
			screen.setSize(width, height);

			if (updateMode == 2) {
				if (softKeyHeight > 0) {
					// Fill area under soft key area with background color
					g.setColor(Theme.activePalette[255]);
					g.fillRect(0, visibleHeight - softKeyHeight, width, softKeyHeight);
				}

				// Only the background, content and title slide; the translate is undone before the
				// popup, dialog and soft keys are drawn.
				g.translate(transitionOffset, 0);

				screen.paintBackground(g);
				screen.paintContent(g);

				// The title is skipped when there is no top inset and for style 4.
				if (menuBarHeight > 0 && screen.styleIndex != 4) {
					screen.paintTitle(g, Theme.activePalette[234], Theme.activePalette[235], Theme.activePalette[236], null);
				}

				g.translate(-transitionOffset, 0);

				if (screen.styleIndex != 4) {
				}
				menuArea = null;
			}

			// The active screen's popup widget is drawn in modes 2 and 4, but the shade under it
			// only on a full repaint.
			if (updateMode == 2 || updateMode == 4) {
				BaseWidget focused = screen.focusedWidget;
				if (focused != null) {
					if (updateMode == 2) {
						drawPopupShade(g);
					}

					focused.paint(g, focused.left, focused.top);
				}
			}

			// Runs after the active screen and its popup and before the dialog and soft keys.
			paintHook(g);

			BaseScreen focusScreen = Lightpilot.currentScreen;

			// The shade behind a dialog is drawn only on a full repaint, and never for
			// MapZoomScreen or RoutePopup.
			paintOverlay(g, overlay, tau, (updateMode == 2 &&
					focusScreen != null && 
					!(focusScreen instanceof MapZoomScreen) && 
					!(focusScreen instanceof RoutePopup)));

			// paintSoftKeys receives height then width, so its parameter named width holds the
			// layout height and the one named height holds the canvas width.
			if (updateMode == 2) {
				paintSoftKeys(g, screen, height, width);
			} else if (updateMode == 3) {
				if (Lightpilot.currentScreen != null &&
						screen.topInset > 0) {
					// Paint faded image
					int offset = screen.height - screen.topInset;
					g.setClip(focusScreen.originX, focusScreen.originY, focusScreen.width, focusScreen.height);
					AppUtil.drawTiledImage(g, "/softKeyFading.png", 0, offset + 1, width, 36);

					// Paint menu bar
					paintSoftKeys(g, screen, height, width);
				}
			}

			// Show or hide the virtual keyboard
			updateKeyboard();
		} catch (OutOfMemoryError err) {
			// Log error
			Lightpilot.logFatal("paint", err, true);

			// Display out of memory screen
			Lightpilot.handleCommand(2000, null);
		} catch (Throwable localT) {
			Lightpilot.logFatal("paint", localT, true);
		}
		lastPaintTime = System.currentTimeMillis();
	}

	/**
	 * Draws the soft key bar and records the three key areas. A bottom bar is drawn when topInset
	 * is positive; otherwise, when paddingRight is positive, a bar is drawn into an offscreen
	 * buffer and rotated along the right edge. If neither is positive, nothing is drawn and all
	 * three areas become null. In both bars, a key is highlighted when Screen.softKeyState names
	 * it.
	 */
	private void paintSoftKeys(Graphics g, TitledScreen screen, int width, int height) {
		Rect leftButton = null;
		Rect rightButton = null;
		Rect centerButton = null;

		// Get focused active screen
		Screen focusScreen = null;
		if (Lightpilot.currentScreen != null)
			focusScreen = Lightpilot.currentScreen;
		else
			focusScreen = Lightpilot.activeScreen;

		// Get font properties
		FontHelper fontHelper = Screen.bodyFont;
		String leftLabel = null;
		String centerLabel = null;
		String rightLabel = null;
		String noneLabel = StringTable.strings[172];
		// The select icon shows only for a nonzero middle key id on a screen that can close.
		boolean selectKey = (0 != focusScreen.middleSoftKeyId);

		leftLabel = focusScreen.leftSoftKeyText;
		centerLabel = focusScreen.middleSoftKeyText;
		rightLabel = focusScreen.rightSoftKeyText;

		if (!focusScreen.canClose())
			selectKey = false;

		if (focusScreen.getHint() != null) {
		}

		if (focusScreen.focusedWidget != null) {
		}

		// On a screen that cannot close, a label equal to strings[172] is hidden; the left label
		// is checked first, so at most one label is removed.
		if (!focusScreen.canClose()) {
			if (noneLabel.equals(leftLabel))
				leftLabel = null;
			else if (noneLabel.equals(rightLabel))
				rightLabel = null;
		}

		// Check which type of interface that should be drawn
		if (screen.topInset > 0) {
			int softKeyHeight = screen.topInset;
			int offset = screen.height - softKeyHeight;

			// Draw a background
			AppUtil.drawTwoToneBox(g, 0, offset, height, softKeyHeight, 253, 254, 255);

			// Example: screen height 300, bar 30 and line height 16 give 300 + (4 - 30 - 16) / 2 =
			// 279, a text row inside the bar that starts at 270.
			int fontOffset = screen.height + (4 - softKeyHeight - fontHelper.lineHeight) / 2; 

			// Draw left key if is exists
			if (leftLabel != null) {
				if (Screen.softKeyState == 1)
					fontHelper.drawTextAligned(g, leftLabel, false, 4, fontOffset, 258, 257);
				else {
					g.setColor(Theme.activePalette[256]);
					fontHelper.drawPlainText(g, leftLabel, 4, fontOffset);
				}

				// Example: with a canvas width of 240, the left area covers x 0 to 80, the center
				// 80 to 160 and the right 160 to 240.
				leftButton = new Rect(0, offset, height / 3, softKeyHeight);
			}

			// Draw right key if it exists
			int rightWidth = 0;
			if (rightLabel != null) {
				rightWidth = fontHelper.getTextWidth(rightLabel);
				if (Screen.softKeyState == 2)
					fontHelper.drawTextAligned(g, rightLabel, false, screen.width - 4 - rightWidth, fontOffset, 258, 257);
				else {
					g.setColor(Theme.activePalette[256]);
					fontHelper.drawPlainText(g, rightLabel, screen.width - 4 - rightWidth, fontOffset);
				}

				rightButton = new Rect(height - height / 3, offset, height / 3, softKeyHeight);
			}

			// Draw center key if necessary
			if (centerLabel != null) {
				int centerWidth = fontHelper.getTextWidth(centerLabel);
				// The label is centered but kept 12 pixels clear of the right label. Example:
				// width 240, center label 60, right label 100 gives min(90, 68) = 68.
				int centerLeft = (screen.width - centerWidth) / 2;
				centerLeft = Math.min(centerLeft, screen.width - 4 * 3 - rightWidth - centerWidth);

				if (Screen.softKeyState == 3)
					fontHelper.drawTextAligned(g, centerLabel, false, centerLeft, fontOffset, 258, 257);
				else {
					g.setColor(Theme.activePalette[256]);
					fontHelper.drawPlainText(g, centerLabel, centerLeft, fontOffset);
				}

				centerButton = new Rect(height / 3, offset, height / 3, softKeyHeight);
			} else if (selectKey && softKeyHeight > 0) {
				Image image_ = AppUtil.loadImage("/menuIcon_select.png");
				g.drawImage(image_, screen.width / 2,
						screen.height - screen.topInset / 2 - screen.getExtraSpacing() / 2,
						Graphics.VCENTER | Graphics.HCENTER);
				centerButton = new Rect(height / 3, offset, height / 3, softKeyHeight);
			}

			// Paint any extras
			focusScreen.paintOverlay(g);

			AppUtil.drawTiledImage(g, "/softKeyFading.png", 0, offset + 1, height, 36);
		} else if (screen.paddingRight > 0) {
			int menuBarHeight = screen.paddingRight;

			// Check that image is correct or create one
			if (softKeyBuffer == null ||
					softKeyBuffer.getWidth() != width ||
					softKeyBuffer.getHeight() != menuBarHeight) {
				softKeyBuffer = null;
				softKeyBuffer = Image.createImage(width, menuBarHeight);
			}

			Graphics buffer = softKeyBuffer.getGraphics();

			// Draw a background
			AppUtil.drawTwoToneBox(buffer, 0, 0, width, menuBarHeight, 253, 254, 255);

			int keyState = Screen.softKeyState;
			int fontOffset = (menuBarHeight + 4 - fontHelper.lineHeight) / 2;

			// Draw left key if is exists
			if (leftLabel != null) {
				if (keyState == 1)
					fontHelper.drawTextAligned(buffer, leftLabel, false, 4, fontOffset, 258, 257);
				else {
					buffer.setColor(Theme.activePalette[256]);
					fontHelper.drawPlainText(buffer, leftLabel, 4, fontOffset);
				}

				// Rectangles are in canvas coordinates after rotation. TRANS_ROT270 moves the
				// buffer's left end to the bottom, so the left key covers the bottom third and the
				// right key the top third.
				leftButton = new Rect(height - menuBarHeight, width - width / 3, menuBarHeight, width / 3);
			}

			// Draw right key if it exists
			int rightWidth = 0;
			if (rightLabel != null) {
				rightWidth = fontHelper.getTextWidth(rightLabel);
				if (keyState == 2)
					fontHelper.drawTextAligned(buffer, rightLabel, false, width - 4 - rightWidth, fontOffset, 258, 257);
				else {
					buffer.setColor(Theme.activePalette[256]);
					fontHelper.drawPlainText(buffer, rightLabel, width - 4 - rightWidth, fontOffset);
				}

				rightButton = new Rect(height - menuBarHeight, 0, menuBarHeight, width / 3);
			}

			// Draw center key if necessary
			if (centerLabel != null) {
				int centerWidth = fontHelper.getTextWidth(centerLabel);
				int centerLeft = (width - centerWidth) / 2;
				centerLeft = Math.min(centerLeft, width - 4 * 3 - rightWidth - centerWidth);

				if (keyState == 3)
					fontHelper.drawTextAligned(buffer, centerLabel, false, centerLeft, fontOffset, 258, 257);
				else {
					buffer.setColor(Theme.activePalette[256]);
					fontHelper.drawPlainText(buffer, centerLabel, centerLeft, fontOffset);
				}

				centerButton = new Rect(height - menuBarHeight, width / 3, menuBarHeight, width / 3);
			}

			// Draw the bar rotated along the right edge
			g.drawRegion(softKeyBuffer, 0, 0, width, menuBarHeight, Sprite.TRANS_ROT270, screen.width - screen.paddingRight, 0, 0);

			// Paint center key if necessary
			if (selectKey && centerLabel == null) {
				Image image_ = AppUtil.loadImage("/menuIcon_select.png");
				g.drawImage(image_,  height - screen.paddingRight / 2, width / 2, Graphics.VCENTER|Graphics.HCENTER);
				centerButton = new Rect(height - menuBarHeight, width / 3, menuBarHeight, width / 3);
			}

			// Paint any extras
			focusScreen.paintOverlay(g);
		}

		// Store the touch areas of the soft keys
		if (false) {
			leftKeyArea = rightButton;
			rightKeyArea = leftButton;
		} else {
			// Areas are replaced on every call, so keys without a label lose their touch area.
			rightKeyArea = rightButton;
			leftKeyArea = leftButton;
		}
		centerKeyArea = centerButton;
	}

	/**
	 * Draws the open dialog, passing tau to its scroll position first, then the optional shade,
	 * then the dialog's popup widget on top; nothing is drawn for an overlay pass or when no
	 * dialog is open.
	 */
	private void paintOverlay(Graphics g, boolean overlay, float tau, boolean drawShade) {
		BaseScreen focusScreen = Lightpilot.currentScreen;
		if (focusScreen != null && !overlay) {
			focusScreen.setScrollPosition(tau);
			if (drawShade)
				drawPopupShade(g);
			focusScreen.paint(g);
			BaseWidget focused = focusScreen.focusedWidget;
			if (focused != null)
				focused.paint(g, focused.left, focused.top);
		}
	}

	/**
	 * Returns true for every screen as the code stands.
	 */
	public static boolean isReady(TitledScreen screen) {
		boolean ready = true;

		if (screen.height > screen.width) {
		}

		return ready;
	}

	/**
	 * Coalesces repaint requests through paintState so repeated calls before paint() runs trigger
	 * only one repaint().
	 */
	public void requestRepaint(int updateMode, boolean drawAll, boolean forcePaint) {
		if (forcePaint && Settings.showHeading) {
		}

		fading = false;
		if (fading) {
			fadeStart = System.currentTimeMillis();
			fadeEnd = fadeStart + 200;
		}

		// Every request is handled as a full repaint
		updateMode = 2;

		if (updateMode == 4) {
			if (paintState == 2 ||
					paintState == 3 ||
					paintState == 4) {
				return;
			} else if (paintState == 0 ||
					paintState == 1) {
				paintState = 4;
			}
		} else if (updateMode == 3) {
			if (paintState == 2 ||
					paintState == 3) {
				return;
			} else if (paintState == 0 ||
					paintState == 1) {
				paintState = 3;
			}
		} else if (paintState == 2)
			return;
		else
			paintState = 2;

		repaint();

		if (drawAll) {
			AppUtil.noOpCanvas(this);
		}
	}

	/**
	 * Maps to mode 3 for a dialog or 2 otherwise, and passes paintImmediately as drawAll;
	 * requestRepaint turns both modes into a full repaint.
	 */
	public void setRepaintMode(boolean dialogOpen, boolean paintImmediately) {
		requestRepaint(dialogOpen ?
				3 :
					2, paintImmediately, false);
	}

	/**
	 * Subclasses can override this to draw between the active screen and the dialog layer.
	 */
	public void paintHook(Graphics graphics) {
		//; Do nothing
	}

	//--------------------------------------------------------------
	// Response handler
	//--------------------------------------------------------------

	@Override
	public void onResult(Request request, int msgId, int resultCode, Object msgRef) {
	}

	@Override
	public void onStatus(Request request, int type, Object pair) {
	}

	/**
	 * Command 37 always goes to screen 0, even with a dialog open; every other command goes to the
	 * open dialog or, without one, to the active screen.
	 */
	@Override
	public void onCommand(short commandId, Object context) {

		TitledScreen screen = Lightpilot.activeScreen;
		if (commandId == 37)
			Lightpilot.getScreen(0).onCommand((short)37, null);
		else {
			if (Lightpilot.currentScreen != null)
				Lightpilot.currentScreen.onCommand(commandId, null);
			else
				screen.onCommand(commandId, null);
		}
	}

	//--------------------------------------------------------------
	// Command listener
	//--------------------------------------------------------------

	@Override
	public void commandAction(Command command, Displayable displayable) {
		// Activity is recorded even for commands ignored below.
		Lightpilot.markActivity();

		try {
			String label = command.getLabel();
			// Without a licence key the phone's own commands do nothing; the page's commands
			// (registering or quitting) still act.
			if (Lightpilot.licenseKey == null && !(command instanceof MenuCommand)) {
				return;
			}
			// Commands are matched by label text against string table entries. A non-MenuCommand
			// whose label matches none of them throws at the cast, and that is caught and logged;
			// the blank command added in the constructor reaches onCommand with id 0.
			if (label.equals(StringTable.strings[31])) {
				Lightpilot.navigateTo(5, false);
			} else if (label.equals(StringTable.strings[197])) {
				Settings.toggleDarkMode();
				setRepaintMode(false, false);
			} else if (label.equals(StringTable.strings[58])) {
				// Opens an input dialog owned by screen 0 in time-base mode, starting with an
				// empty value.
				Lightpilot.showInputDialog((MainMenuScreen)Lightpilot.getScreen(0), (short)24,
						(short)24, StringTable.strings[188],
						InputField.MODE_TIME_BASE, 20,
						StringTable.strings[173], null, "");
			} else {
				onCommand(((MenuCommand)command).commandId, null);
			}
		} catch (OutOfMemoryError err) {
			// Unlike paintScreen, this path issues command 2000 without logging the error.
			Lightpilot.handleCommand(2000, null);
		} catch (Throwable localT) {
			Lightpilot.logError("commandAction", localT);
		}
	}

	//--------------------------------------------------------------
	// Canvas implementation
	//--------------------------------------------------------------

	@Override
	public void keyPressed(int keyCode) {
		try {
			BaseWidget widget = null;

			if (Lightpilot.currentScreen != null) {
				// The widget comes from the dialog when one is open; it decides whether '#' and
				// '*' act as shortcuts or as text input.
				widget = Lightpilot.currentScreen.getFocusedWidget();
			} else {
				widget = Lightpilot.activeScreen.getFocusedWidget();
			}

			Lightpilot.markActivity();

			int keyId = translateKey(keyCode);
			// Ids 268435209 and 268435208 come from key codes -25 and -24 in translateKey.
			boolean isSoftKey = (keyId == 268435209 ||
					keyId == 268435208);
			boolean isStarKey = (keyId == 42);
			boolean isDialogKey = (keyId == 35 || isSoftKey);

			// Soft keys, and '#' outside an editable input field, open the dialog
			if ((isDialogKey) && (isSoftKey || widget == null || !(widget instanceof InputField) || ((InputField)widget).isCombo()) && (!(Lightpilot.currentScreen instanceof SplashScreen))) {
				Lightpilot.showDialog(new SplashScreen());
				return;
			} else if (isStarKey) {
				// Show the main menu only when no input has focus and no dialog is open
				int currentType = Lightpilot.currentType();

				// '*' opens the main menu only outside current types 14 and 19, with no editable
				// input focused, no popup on the active screen and no dialog open; otherwise it
				// falls through as an ordinary key.
				if (currentType != 14 &&
						currentType != 19 &&
						(widget == null ||
								!(widget instanceof InputField) ||
								((InputField)widget).isCombo()) &&
								(true
										|| widget == null
										|| !(widget instanceof ListWidget)
										|| !((ListWidget)widget).typeAhead) &&
										Lightpilot.activeScreen.focusedWidget == null &&
										Lightpilot.currentScreen == null) {
					MainMenuScreen2.open();
					return;
				}
			}

			// Records the pressed key and its time; keyReleased compares against selectedIndex to
			// decide whether to send onKeyUp.
			Lightpilot.timerMillis = System.currentTimeMillis();
			Lightpilot.selectedIndex = keyId;

			TitledScreen screen = Lightpilot.activeScreen;
			BaseScreen focusScreen = Lightpilot.currentScreen;

			if (focusScreen != null) {
				focusScreen.processKey(keyId, false);
			} else {
				screen.processKey(keyId, false);
			}
		} catch (Throwable localT) {
			Lightpilot.logError("keyPressed", localT);
		}
	}

	@Override
	public void keyReleased(int keyCode) {
		try {
			boolean found = false;
			// The application instance is the lock shared with other code that reads
			// selectedIndex; if it is null, the synchronized block throws and the error is logged.
			Lightpilot app = Lightpilot.instance;

			int keyId = translateKey(keyCode);

			synchronized (app) {
				// Example: press '2' (50), then '3' (51) before releasing '2'. selectedIndex is
				// 51, so releasing '2' is ignored and releasing '3' sends onKeyUp(51).
				if (Lightpilot.selectedIndex == keyId) {
					if (Lightpilot.activeType != Lightpilot.selectedIndex) {
						Lightpilot.activeType = keyId;
					}
					// Clearing the pressed key and timer means a second release of the same key
					// does nothing.
					Lightpilot.selectedIndex = -1;
					Lightpilot.timerMillis = 0;

					found = true;
				}
			}

			if (found) {
				Screen screen = Lightpilot.activeScreen;
				BaseScreen focusScreen = Lightpilot.currentScreen;

				if (focusScreen != null) {
					focusScreen.onKeyUp(keyId);
				} else {
					screen.onKeyUp(keyId);
				}
			}
		} catch (Throwable localT) {
			Lightpilot.logError("keyReleased", localT);
		}
	}

	@Override
	public void keyRepeated(int keyCode) {

		// Repeats skip the dialog and menu shortcuts and markActivity, going straight to
		// processKey with the repeat flag set.
		try {
			TitledScreen screen = Lightpilot.activeScreen;
			BaseScreen focusScreen = Lightpilot.currentScreen;

			// Translate the key code to a key id
			int keyIndex = translateKey(keyCode);

			// Check if we're displaying a dialog or not
			if (focusScreen != null) {
				focusScreen.processKey(keyIndex, true);
			} else {
				screen.processKey(keyIndex, true);
			}
		} catch (Throwable localT) {
			Lightpilot.logError("keyRepeated", localT);
		}

	}

	@Override
	public void paint(Graphics g) {

		// The pending mode must be read before paintState is overwritten with 1, the in-progress
		// marker.
		int screenType = paintState;

		// Mark painting in progress and reset navstate
		paintState = 1;

		Lightpilot.navState = -1;

		// Stale images are evicted before drawing, so images needed for this frame are loaded
		// afresh.
		AppUtil.evictStaleImages();

		paintScreen(g, screenType, Lightpilot.activeScreen, false);

		// Painting done
		paintState = 0;
	}

	@Override
	public void pointerDragged(int x, int y) {
		// Pointer callbacks map to handlePointer types: dragged 1, pressed 0, released 2.
		handlePointer(x, y, 1);
	}

	@Override
	public void pointerPressed(int x, int y) {
		handlePointer(x, y, 0);
	}

	@Override
	public void pointerReleased(int x, int y) {
		handlePointer(x, y, 2);
	}

	@Override
	public void showNotify() {
		super.showNotify();
	}

	@Override
	public void sizeChanged(int newWidth, int newHeight) {
		try {
			TitledScreen screen = Lightpilot.activeScreen;
			if (screen != null) {
				// The screen is laid out without the soft key strip, matching paintScreen.
				screen.setSize(newWidth, newHeight - softKeyHeight);
				BaseScreen focusScreen = Lightpilot.currentScreen;

				// Close dialogs if not ready
				if (focusScreen != null && !focusScreen.layout()) {
					// A dialog whose layout() returns false for the new size is closed instead of
					// being drawn.
					Lightpilot.closeCurrentDialog();
				}

				screen.requestRepaint(false);
			}
			// Runs even when there is no active screen.
			Screen.refreshLayout();
		} catch (Throwable localT) {
			Lightpilot.logError("sizeChanged", localT);
		}
	}
}

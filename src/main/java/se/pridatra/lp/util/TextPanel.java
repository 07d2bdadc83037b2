/*
 * Lays out and paints a scrollable column of mixed items. The add methods append Strings, Integer
 * gaps, ListEntry rows, GeoPoint and PlaceEntry2 distance lines and ReviewRating blocks to one
 * Vector, and layoutText and appendWrapped break text to the panel width. drawItems paints the
 * list and computeHeight measures it, so each kind of item must advance y by the same amount in
 * both. While only one-line Strings are present, plainText lets paintScrolled draw just the
 * visible lines. Strings starting with @ or $ are drawn as separators, warnings or prices only
 * once the matching flag is set.
 */
package se.pridatra.lp.util;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.gui.DetailScreen;
import se.pridatra.lp.gui.FontHelper;
import se.pridatra.lp.gui.Screen;

public class TextPanel {
	
	/**
	 * Heterogeneous list in display order holding String, Integer gap, ListEntry, GeoPoint,
	 * PlaceEntry2 or ReviewRating items; dispose sets it to null.
	 */
	protected Vector items = new Vector();
	public FontHelper font = null;
	private int width=0;
	/**
	 * True while every item is a String drawn as one line of font.lineHeight; paintScrolled and
	 * computeHeight both rely on this shortcut.
	 */
	public boolean plainText = true;
	public boolean hasWarnings = false;
	public boolean hasSeparators = false;
	public boolean centered = false;
	public boolean hasPrices = false;
	/**
	 * Receives link rows from addLinkButton; while it is null, links are dropped.
	 */
	public DetailScreen linkHandler = null;
	
	/**
	 * font and width are assigned before addLine because layout measures with them immediately.
	 */
	public TextPanel(String text, FontHelper font, int width){
		this.font = font;
		this.width = width;
		addLine(text);
	}
	
	public TextPanel(FontHelper f, int width){
		this.font = f;
		this.width = width;
	}
	
	/**
	 * Adds one newline-free paragraph p, wrapped greedily to width w. Each space or break
	 * character ends a candidate segment starting at x, and the longest one that fits is kept.
	 * When the next candidate is too wide, the kept segment is emitted and x moves past it.
	 * Example with room for seven characters: in "aaa bbb ccc", the end test finds "aaa bbb ccc"
	 * too wide, so it emits "aaa bbb", skips the space and leaves "ccc" for the final append.
	 */
	private void appendWrapped(String p, int w, boolean first, boolean probe, FontHelper otherFont, int color, int indent){
		int x;
		int length;
		boolean separators;
		FontHelper listFont;
		if (otherFont == null){
			listFont = font;
		}else{
			listFont = otherFont;
		}
		
		// Lines starting with <b> lose their first three and last four characters and become a
		// paragraph, preceded by half a line of space unless they come first.
		if (p.startsWith("<b>")){
			if (!first){
				addSpace(listFont.lineHeight/2);
			}
			FontHelper boldFont = Screen.labelFont;
			int boldColor = Theme.activePalette[4];
			addParagraph(p.substring(3, p.length()-4), true);
		}else if (p.startsWith("<a href=")){
			addLinkButton(p, probe);
		}else{
			if (listFont.getTextWidth(p) <= w){
				appendSegment(p, otherFont, color, indent);
			}else{
				length = p.length();
				separators = p.indexOf("http://") > -1;
				String last_segment = null;
				x = 0;
				
				for (int i = 0; i < length; i++){
					char c = p.charAt(i);
					boolean last = i == length-1;
					boolean split = (c == '/' && !separators) || (c == '-') || (c == '\\') || (c == ';');
					boolean space = c == ' ';
					
					if (space || last || split){
						// A space is left out of the segment, while a break character stays at its
						// end.
						String segment = p.substring(x, ((space)? i : i+1));
						if (listFont.getTextWidth(segment) > w){
							if (last_segment == null){
								// a single word wider than the line: break it with a hyphen
								int segment_length = segment.length();
								StringBuffer sb = new StringBuffer(segment_length);
								String last_segment_temp = null;
								// Grows the prefix one character at a time. At the first prefix
								// that is too wide, the previous hyphenated prefix is emitted, x
								// advances by its k characters, and i-- together with the continue
								// makes the loop re-examine character i from the new start.
								for (int k = 0; k < segment_length; k++){
									sb.append(segment.charAt(k));
									String hyphenated = new StringBuffer().append(sb.toString()).append('-').toString();
									if (listFont.getTextWidth(hyphenated) > w){
										appendSegment(last_segment_temp, otherFont, color, indent);
										x += k;
										i--;
										break;
									}
									last_segment_temp = hyphenated;
								}
								continue;
							}
							appendSegment(last_segment, otherFont, color, indent);
							// The assignment advances x past the emitted text, then skips one
							// following space so the next line does not start with it.
							if (p.charAt(x += last_segment.length()) == ' '){
								x += 1;
							}
							// i-- re-tests the current break character against the new start x.
							i--;
							last_segment = null;
						}else{
							last_segment = segment;
						}
					}
				}
				// The tail after the last emitted line is added here after the loop, so
				// last_segment never needs flushing.
				appendSegment(p.substring(x), otherFont, color, indent);
			}
		}
	}
	
	private void appendSegment(String segment, FontHelper font, int color, int x){
		// Only text in the default font, unindented and with color -1 (0xFFFFFFFF), stays a bare
		// String and keeps the plainText shortcut.
		if (font == null && x == 0 && color == 0xFFFFFFFF){
			items.addElement(segment);
		}else{
			plainText = false;
			items.addElement(new ListEntry(this, segment, (font == null) ? this.font : font, color, x, true));
		}
	}
	
	/**
	 * Expects the form <a href="target">label</a>. The target runs from index 9 to the next quote,
	 * and the label from two past that quote to four before the end. Any parsing exception is
	 * logged and nothing is added. The first argument receives the caller's probe flag, which is
	 * true only for the text after the last newline; that text gets no extra 4-pixel gap.
	 */
	private void addLinkButton(String linkData, boolean first) {
		try{
			int target_begin = linkData.indexOf('\"', 9);
			int label_end = linkData.length();
			String target = linkData.substring(9, target_begin);
			String text = linkData.substring(target_begin+2, label_end-4);
			if (linkHandler != null){
				int height = linkHandler.addTextRow(this, text, target);
				plainText = false;
				addSpace(height + ((first)? 0 : 4));
			}
		}catch(Exception e){
			Lightpilot.logMessage(new StringBuffer().append("addLinkButton ").append(linkData).toString());
		}
	}

	public int getWidth() {
		return width;
	}
	
	/**
	 * Paints items top-down from y and returns the height used; every y advance here must match
	 * computeHeight. color carries a price's type color until the next title entry, which paints a
	 * 4-pixel bar in that color from start_y-8 down to its row.
	 */
	public int drawItems(Graphics g, int x, int y){
		FontHelper font = this.font;
		int line_height = font.lineHeight;
		int count = items.size();
		int center_x = x + width/2;
		int start_y = y;
		int color = -1;
		
		for (int i = 0; i < count; i++){
			Object item = items.elementAt(i);
			if (item instanceof String){
				String text = (String) item;
				if (hasSeparators && text.equals("@SEPARATOR")){
					g.drawLine(x+16, y + 2, width+x-16, y+2);
					y += 7;
				}else if (hasWarnings && text.length() > 0 && text.charAt(0)=='@'){
					Image warning = AppUtil.loadImage("/largeSpeedWarning.png");
					int large_image_height = warning.getHeight();
					int small_image_height = AppUtil.getImageHeight(3) - 11;
					// Anchor 17 is Graphics.TOP|HCENTER; the text is shifted down by half the
					// height difference between the two images.
					g.drawImage(warning, center_x, y, 17);
					AppUtil.drawImageText(g, text.substring(1), center_x, y + (large_image_height - small_image_height)/2, 3, true);
					y += large_image_height+5;
				}else if(hasPrices && text.length() > 0 && text.charAt(0)=='$'){
					// parseInt throws on a $ string that is not an integer; addPrice writes only
					// ints.
					int price = Integer.parseInt(text.substring(1));
					text = new StringBuffer().append(StringTable.strings[648]).append(": ").append(TrafficMessage.getTypeLabel(price)).toString();
					if (Settings.getLanguage().rightToLeft){
						font.drawPlainText(g, text, width+x-font.getTextWidth(text)-8, y);
					}else{
						font.drawPlainText(g, text, x+8, y);
					}
					color = TrafficMessage.typeColor(price);
					y += line_height;
				}else if (text.length() == 0){
					y += line_height/2;
				}else{
					if (centered){
						font.drawText(g, text, center_x, y);
					}else{
						if (Settings.getLanguage().rightToLeft){
							font.drawPlainText(g, text, width+x-font.getTextWidth(text), y);
						}else{
							font.drawPlainText(g, text, x, y);
						}
					}
					y += line_height;
				}
			}else if (item instanceof Integer){
				y += ((Integer)item).intValue();
			}else if (item instanceof ListEntry){
				ListEntry entry = (ListEntry)item;
				String caption = entry.getText();
				if (entry.font != null && caption != null){
					String right_align_caption = null;
					int infoImageWidth = 0;
					int c = 0;
					// An index other than -1 is used as the text color and restored afterwards.
					if (entry.index != -1){
						c = g.getColor();
						g.setColor(entry.index);
					}
					if (entry.content instanceof TrafficMessage){
						TrafficMessage msg = (TrafficMessage) entry.content;
						if (entry.highlighted && ((TrafficMessage)entry.content).segment != null){
							int labelColor = g.getColor();
							infoImageWidth = TrafficMessage.getBubbleWidth(font);
							infoImageWidth += 4;
							if (Settings.getLanguage().rightToLeft){
								msg.drawLabel(g, width+x-8-TrafficMessage.getBubbleWidth(font), y, font);
							}else{
								msg.drawLabel(g, x+8, y, font);
							}
							g.setColor(labelColor);
							y += TrafficMessage.getRowHeight(font);
						}
						// A caption too wide for the row is replaced by a label, with the
						// description drawn on a second line; this matches the extra line counted
						// in computeHeight.
						if (entry.offsetX + infoImageWidth + entry.font.getTextWidth(caption) > width){
							caption = new StringBuffer().append(StringTable.strings[36]).append(":").toString();
							right_align_caption = msg.getDescription();
						}
					}
					if (centered){
						entry.font.drawText(g, caption, center_x, y);
					}else{
						if (Settings.getLanguage().rightToLeft){
							entry.font.drawPlainText(g, caption, width+x-entry.offsetX-infoImageWidth-entry.font.getTextWidth(caption), y);
							if (right_align_caption != null){
								y += entry.font.lineHeight;
								entry.font.drawPlainText(g, right_align_caption, width+x-entry.offsetX-infoImageWidth-entry.font.getTextWidth(right_align_caption), y);
							}
						}else{
							entry.font.drawPlainText(g, caption, x+entry.offsetX+infoImageWidth, y);
							if (right_align_caption != null){
								y += entry.font.lineHeight;
								entry.font.drawPlainText(g, right_align_caption, x+entry.offsetX+infoImageWidth, y);
							}
						}
					}
					if (entry.index != -1){
						g.setColor(c);
					}
					// Only wrapped entries advance y, so the item after an unwrapped entry starts
					// at the same y.
					if (entry.wrapped){
						y += entry.font.lineHeight;
					}
				}else{
					// Image entries do not advance y.
					if (entry.content instanceof Image){
						g.drawImage((Image) entry.content, x+entry.offsetX, y, 0);
					}else if (entry.isTitle()){
						int abs = g.getColor();
						if (color != -1){
							g.setColor(color);
							int top = start_y-8;
							if (Settings.getLanguage().rightToLeft){
								g.fillRect(width+x-4+8, top, 4, y-top);
							}else{
								g.fillRect(x-8, top, 4, y-top);
							}
							color = -1;
						}
						AppUtil.drawTitleBar(g, (String) entry.content, x-8, y, width+16);
						g.setColor(abs);
						y += AppUtil.getTitleBarHeight();
					}
				}
			}else if (item instanceof PlaceEntry2){
				PlaceEntry2 place = (PlaceEntry2)item;
				int distance = place.getDistance();
				String distanceString = new StringBuffer().append(StringTable.strings[36]).append(": ").append(AppUtil.formatDistanceUnit(distance, false)).toString();
				if (Settings.getLanguage().rightToLeft){
					Screen.smallFont.drawPlainText(g, distanceString, width+x-8-Screen.smallFont.getTextWidth(distanceString), y);
				}else{
					Screen.smallFont.drawPlainText(g, distanceString, x+8, y);
				}
				y += Screen.smallFont.lineHeight;
			}else if (item instanceof GeoPoint){
				GeoPoint geopoint = (GeoPoint)item;
				// Distance in meters from the GPS tracker's current position.
				int distance = Lightpilot.gpsTracker.currentPosition.distanceToPoint(geopoint);
				String distanceString = new StringBuffer().append(StringTable.strings[36]).append(": ").append(AppUtil.formatDistanceUnit(distance, false)).toString();
				if (Settings.getLanguage().rightToLeft){
					Screen.smallFont.drawPlainText(g, distanceString, width+x-8-Screen.smallFont.getTextWidth(distanceString), y);
				}else{
					Screen.smallFont.drawPlainText(g, distanceString, x+8, y);
				}
				y += Screen.smallFont.lineHeight;
			}else if (item instanceof ReviewRating){
				ReviewRating rating = (ReviewRating)item;
				// Ratings get 8-pixel margins on both sides, hence 16 less than the panel width.
				int elementWidth = width-16;
				if (Settings.getLanguage().rightToLeft){
					rating.draw(g, width+x-8, y, elementWidth);
				}else{
					rating.draw(g, x+8, y, elementWidth);
				}
				y += rating.getHeightFor(elementWidth);
			}
		}
		return y-start_y;
	}
	
	/**
	 * Adds an image entry. There is an 8px margin, and in
	 * right-to-left languages LEFT and RIGHT swap sides.
	 */
	public int addImage(Image img, int alignment){
		if (img != null){
			int offset_x=0;
			// Example: a panel width of 200 and a centered image 50 wide give an offset of 75.
			if (alignment == Graphics.HCENTER){
				offset_x = (width - img.getWidth())/2;
			}else{
				if (Settings.getLanguage().rightToLeft){
					if (alignment == Graphics.LEFT){
						offset_x = width - img.getWidth()-8;
					}else{
						offset_x = 8;
					}
				}else{
					if (alignment == Graphics.LEFT){
						offset_x = 8;
					}else{
						offset_x = width - img.getWidth()-8;
					}
				}
			}
			items.addElement(new ListEntry(this, img, offset_x));
		}
		// A null image adds nothing, but plainText is still cleared and 0 is returned.
		plainText = false;
		return (img == null) ? 0 : img.getWidth() + 8;
	}

	public Rect addTextWithFont(String p, FontHelper font){
		return layoutText(p, font, -1, 0);
	}

	public void addSpace(int y){
		// Integer items are pixel gaps that advance y in both drawing and measuring.
		items.addElement(new Integer(y));
		plainText = false;
	}

	public void addLine(String line){
		layoutText(line, null, -1, 0);
	}

	public void addIndentedLine(String p, int x){
		layoutText(p, null, -1, x);
	}

	public void addStyledText(String text, FontHelper font, int indent, boolean margin){
		plainText = false;
		// The text is truncated to one line of the width left after the indent.
		ListEntry entry = new ListEntry(this, font.truncateText(text, width - indent), font, indent, margin);
		items.addElement(entry);
	}

	public void addParagraph(String phrase, boolean space){
		plainText = false;
		ListEntry entry = new ListEntry(this, phrase);
		items.addElement(entry);
		if (space){
			addSpace(4);
		}
	}

	public void paintScrolled(Graphics g, int x, int y, int scroll, int visible_height) {
		if (plainText){
			int line_height = font.lineHeight;
			int last_visible = items.size();
			int first_visible = scroll / line_height;
			last_visible = Math.min(last_visible, (visible_height/line_height) + first_visible + 2);
			int scroll_pos = (y - scroll) + first_visible*line_height;
			int lines = first_visible;
			if (Settings.getLanguage().rightToLeft){
				while (lines < last_visible) {
					// The casts hold because every add that stores a non-String item clears
					// plainText.
					font.drawPlainText(g, (String) items.elementAt(lines), x+width-font.getTextWidth((String) items.elementAt(lines)), scroll_pos);
					lines++;
					scroll_pos += line_height;
				}
			}else{
				while (lines < last_visible) {
					font.drawPlainText(g, (String) items.elementAt(lines), x, scroll_pos);
					lines++;
					scroll_pos += line_height;
				}
			}
		}else{
			drawItems(g, x, y-scroll);
		}
	}

	public void addInfoItem(TrafficMessage msg, FontHelper listFont, int color){
		ListEntry entry = new ListEntry(this, msg, listFont, color, true);
		items.addElement(entry);
		plainText = false;
	}

	public void addItemDistance(PlaceEntry2 entry){
		plainText = false;
		items.addElement(entry);
	}

	public void addReviews(ReviewRating item){
		items.addElement(item);
		plainText = false;
	}

	/**
	 * Returns the width in pixels of the widest String or text ListEntry, counting the entry's
	 * offsetX; other items are ignored.
	 */
	public int getContentHeight() {
		int maxWidth = 0;
		for (int i = 0; i < items.size(); i++) {
			Object item = items.elementAt(i);
			if (item instanceof String){
				int length = font.getTextWidth((String)item);
				if (length > maxWidth){
					maxWidth = length;
				}
			}else if (item instanceof ListEntry){
				ListEntry entry = (ListEntry)item;
				String caption = entry.getText();
				if (entry.font != null && caption != null){
					int textWidth = entry.font.getTextWidth(caption);
					int complete_width = textWidth + entry.offsetX;
					if (complete_width > maxWidth){
						maxWidth = complete_width;
					}
				}
			}
		}
		return maxWidth;
	}

	/**
	 * Splits text at newlines and wraps each piece. The returned Rect's y is the panel height
	 * before the call, and its height is the height added. A trailing newline leaves an empty
	 * final piece, which is added as a half-line blank.
	 */
	public Rect layoutText(String text, FontHelper font, int color, int x) {
		int offset = computeHeight();
		int item_count_before = items.size();
		int begin = 0;
		int end;
		boolean first = true;
		int page_width = width - x;
		for(;(end = text.indexOf('\n', begin)) != -1;begin = end+1, first = false){
			String segment = text.substring(begin, end);
			appendWrapped(segment, page_width, first, false, font, color, x);
		}
		if (begin == 0){
			appendWrapped(text, page_width, first, true, font, color, x);
		}else{
			appendWrapped(text.substring(begin), page_width, first, true, font, color, x);
		}
		int y_offset = computeHeight();
		// When exactly one item was added, the Rect's width shrinks from the page width to that
		// item's text width.
		if (items.size() - 1 == item_count_before){
			String last_segment = (items.lastElement() instanceof ListEntry)? ((ListEntry)items.lastElement()).getText() : (String) items.lastElement();
			page_width = ((font == null) ? this.font : font).getTextWidth(last_segment);
		}
		return new Rect(0, offset, page_width, y_offset - offset);
	}

	public void addPrice(int p) {
		// The $ prefix marks a price; drawItems parses the number back only while hasPrices is
		// set.
		addLine(new StringBuffer().append("$").append(p).toString());
		hasPrices = true;
		plainText = false;
	}

	public void addWarning(String text) {
		addLine(new StringBuffer().append("@").append(text).toString());
		// plainText is cleared after addLine so that the @ line goes through drawItems rather than
		// the plain fast path.
		plainText = false;
		hasWarnings = true;
	}

	public void addInfoItemNoWrap(TrafficMessage listEntry, FontHelper font, int textColor) {
		ListEntry entry = new ListEntry(this, listEntry, font, textColor, false);
		items.addElement(entry);
		plainText = false;
	}

	public int getItemCount() {
		return items.size();
	}

	public Object getItem(int i){
		return items.elementAt(i);
	}

	public void addLabel(String text) {
		items.addElement(font.truncateText(text, width));
	}

	/**
	 * Measures the list with the same per-item advances as drawItems; in plain mode the height is
	 * simply the line count times the line height. When warnings are present, the warning image is
	 * loaded on each call.
	 */
	public int computeHeight(){
		FontHelper font = this.font;
		int line_height = font.lineHeight;
		int y = 0;
		int count = items.size();
		if (plainText){
			y += line_height * count;
		}else{
			for (int i = 0; i < count; i++){
				Object item = items.elementAt(i);
				if (item instanceof String){
					String text = (String) item;
					if (hasSeparators && text.equals("@SEPARATOR")){
						y += 7;
					}else if (hasWarnings && text.length() > 0 && text.charAt(0)=='@'){
						Image warning = AppUtil.loadImage("/largeSpeedWarning.png");
						int height = warning.getHeight();
						y += 5+height;
					}else if (text.length()==0){
						y += line_height/2;
					}else{
						y += line_height;
					} 
				}else if (item instanceof Integer){
					y += ((Integer)item).intValue();
				}else if (item instanceof ListEntry){
					ListEntry entry = (ListEntry)item;
					if (entry.wrapped){
						String caption = entry.getText();
						y += entry.font.lineHeight;
						int infoImageWidth = 0;
						if (entry.content instanceof TrafficMessage){
							if (entry.highlighted && ((TrafficMessage)entry.content).segment != null){
								y += TrafficMessage.getRowHeight(font);
								infoImageWidth += TrafficMessage.getBubbleWidth(font) + 4;
							}
						}
						if (entry.offsetX + infoImageWidth + entry.font.getTextWidth(caption) > width){
							y += entry.font.lineHeight;
						}
					}else if (entry.isTitle()){
						y += AppUtil.getTitleBarHeight();
					}
				}else if (item instanceof GeoPoint){
					y += Screen.smallFont.lineHeight;
				}else if (item instanceof PlaceEntry2){
					y += Screen.smallFont.lineHeight;
				}else if (item instanceof ReviewRating){
					ReviewRating rating = (ReviewRating)item;
					int elementWidth = width-16;
					y += rating.getHeightFor(elementWidth);
				}
			}
		}
		return y;
	}
	
	public void addGap(int i){
		// addGap adds nothing to an empty panel.
		if (items.size() > 0){
			items.addElement(new Integer(i));
			plainText = false;
		}
	}

	/**
	 * Disposes every ListEntry and clears the list. Afterwards items is null, so any further add,
	 * draw or measure fails.
	 */
	public void dispose(){
		if (items != null){
			for (int i = 0; i < items.size(); i++){
				Object item = items.elementAt(i);
				if (item != null && item instanceof ListEntry){
					((ListEntry)item).dispose();
				}
				items.setElementAt(null, i);
			}
			items = null;
		}
	}

	public void addSeparator() {
		// The marker string becomes a separator line only while hasSeparators is set, which
		// happens here.
		addLine("@SEPARATOR");
		plainText = false;
		hasSeparators = true;
	}
	
}

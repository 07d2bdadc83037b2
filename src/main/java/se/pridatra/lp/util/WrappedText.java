/*
 * Holds editable text as a vector of LabeledFlag segments that alternate between runs of
 * characters accepted by AppUtil.isArabic together with spaces (flag true) and runs of other
 * characters (flag false). Every edit joins the segments into one string, applies the change and
 * splits again, so segment boundaries are recomputed from the whole text. The offset methods
 * convert between positions in the joined text and segment indexes. In search-field mode the whole
 * text stays one flagged segment.
 */
package se.pridatra.lp.util;

import java.util.Vector;

public class WrappedText {
	// when true, the whole text is kept as a single segment
	private boolean singleSegment;
	private Vector segments;

	public WrappedText(String text, boolean isSearchField) {
		singleSegment = isSearchField;
		if(text.length() > 0)
			segments = splitSegments(text);
		else
			segments = new Vector();
	}

	public WrappedText(boolean isSearchField) {
		segments = new Vector();
		singleSegment = isSearchField;
	}

	private int countLeadingSpaces(String text) {
		int index = 0;
		while(index < text.length() && text.charAt(index) == ' ')
			index++;
		return index;
	}

	/**
	 * Returns the first index from start through last whose character isArabic accepts, or last +
	 * 1 if there is none.
	 */
	private int findBreak(String text, int start, int last) {
		while(start <= last && !AppUtil.isArabic(text.charAt(start)))
			start++;
		return start > last ? last + 1 : start;
	}

	/**
	 * Returns the first index from start through last that is neither an isArabic character nor a
	 * space, or last + 1.
	 */
	private int findWordStart(String text, int start, int last) {
		while(start <= last && (AppUtil.isArabic(text.charAt(start)) || text.charAt(start) == ' '))
			start++;
		return start > last ? last + 1 : start;
	}

	private StringBuffer joinSegments() {
		StringBuffer result = new StringBuffer();
		for(int i = 0; i < segments.size(); i++) {
			LabeledFlag segment = (LabeledFlag) segments.elementAt(i);
			result.append(segment.getLabel());
		}
		return result;
	}

	private Vector splitSegments(String text) {
		Vector result;
		if(singleSegment) {
			result = new Vector();
			result.addElement(new LabeledFlag(text, true));
		}
		else {
			result = new Vector();
			int startIndex = 0;
			while(startIndex < text.length()) {
				int length;
				// The first pass gathers leading spaces into a flagged segment and, if an isArabic
				// run follows, appends that run to the same segment.
				if(result.isEmpty()) {
					LabeledFlag leading = null;
					length = countLeadingSpaces(text);
					if(length > 0) {
						startIndex += length;
						StringBuffer spaces = new StringBuffer();
						for(int j = 0; j < length; j++)
							spaces.append(' ');

						leading = new LabeledFlag(spaces.toString(), true);
						result.addElement(leading);
					}
					if(startIndex < text.length()) {
						if(AppUtil.isArabic(text.charAt(startIndex))) {
							int n = findWordStart(text, startIndex, text.length() - 1);
							if(leading != null)
								leading.setLabel(leading.getLabel() + text.substring(startIndex, n));
							else
								result.addElement(new LabeledFlag(text.substring(startIndex, n), true));
							startIndex = n;
						}
						else {
							length = findBreak(text, startIndex, text.length() - 1);
							// Trailing spaces are left for the next flagged segment unless the run
							// reaches the end of the text; with X an isArabic character, "ab X"
							// splits into "ab" and " X".
							while(length < text.length() && text.charAt(length - 1) == ' ')
								length--;
							result.addElement(new LabeledFlag(text.substring(startIndex, length), false));
							startIndex = length;
						}
					}
				}
				else if(LabeledFlag.readEnabled((LabeledFlag) result.lastElement())) {
					length = findBreak(text, startIndex, text.length() - 1);
					while(text.charAt(length - 1) == ' ')
						length--;

					result.addElement(new LabeledFlag(text.substring(startIndex, length), false));
					startIndex = length;
				}
				else {
					length = findWordStart(text, startIndex, text.length() - 1);
					result.addElement(new LabeledFlag(text.substring(startIndex, length), true));
					startIndex = length;
				}
			}
		}

		return result;
	}

	public int size() {
		return segments.size();
	}

	public int getSegmentStart(int segmentIndex) {
		int start = 0;
		for(int i = 0; i < segmentIndex; i++) {
			LabeledFlag segment = (LabeledFlag) segments.elementAt(i);
			start += segment.getLabel().length();
		}
		LabeledFlag current = (LabeledFlag) segments.elementAt(segmentIndex);
		// For a flagged segment this returns one past its start, for an unflagged segment the
		// offset just past its end.
		if(current.isEnabled())
			return start + 1;
		return start + current.getLabel().length();
	}

	public void insertChar(char ch, int index) {
		StringBuffer buf = joinSegments();
		buf.insert(index, ch);
		segments = splitSegments(buf.toString());
	}

	public void replaceChar(char ch, int index) {
		StringBuffer buf = joinSegments();
		buf.setCharAt(index, ch);
		segments = splitSegments(buf.toString());
	}

	public void deleteChar(int index) {
		StringBuffer buf = joinSegments();
		buf.deleteCharAt(index);
		segments = splitSegments(buf.toString());
	}
	
	public String getSegmentText(int index){
		return ((LabeledFlag) segments.elementAt(index)).getLabel();
	}

	public int getLocalOffset(int globalOffset) {
		int localOffset = 0;
		int seg = 0;
		if(segments.isEmpty())
			localOffset = 0;
		else {
			localOffset = globalOffset;

			// Subtracts whole segment lengths while the rest stays positive, so an offset at a
			// segment's end stays in that segment: with lengths 2 and 2, offset 2 gives local 2 in
			// segment 0 and offset 3 gives local 1 in segment 1.
			for(seg = 0; localOffset - ((LabeledFlag) segments.elementAt(seg)).getLabel().length() > 0; seg++)
				localOffset -= ((LabeledFlag) segments.elementAt(seg)).getLabel().length();
		}
		return localOffset;
	}

	public boolean isSpaceAt(int offset) {
		// An empty text or a negative offset counts as a space.
		if(segments.isEmpty() || offset < 0)
			return true;
		int segment = getSegmentAt(offset);
		return ((LabeledFlag) segments.elementAt(segment)).isEnabled();
	}

	public int getEndOffset(int index) {
		int end = 0;
		for(int i = 0; i < index; i++) {
			LabeledFlag segment = (LabeledFlag) segments.elementAt(i);
			end += segment.getLabel().length();
		}

		LabeledFlag segment = (LabeledFlag) segments.elementAt(index);
		// Mirrors getSegmentStart: flagged segments end after their full length, unflagged ones
		// one past their start.
		if(segment.isEnabled())
			return end + segment.getLabel().length();
		return end + 1;
	}

	public boolean isSegmentSpace(int index) {
		return ((LabeledFlag) segments.elementAt(index)).isEnabled();
	}

	public int getSegmentAt(int globalOffset) {
		int localOffset = 0;
		int seg = 0;
		if(segments.isEmpty())
			seg = 0;
		else {
			localOffset = globalOffset;
			for(seg = 0; localOffset - ((LabeledFlag) segments.elementAt(seg)).getLabel().length() > 0; seg++)
				localOffset -= ((LabeledFlag) segments.elementAt(seg)).getLabel().length();
		}
		return seg;
	}

	@Override
	public String toString(){
		return joinSegments().toString();
	}
}

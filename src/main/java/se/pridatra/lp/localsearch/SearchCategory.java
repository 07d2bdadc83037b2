/*
 * Loads the local-search category tree from one binary blob: a version, a sprite table, then
 * top-level categories, each with a flag byte, an icon index and one level of children. The
 * results go into static fields that every load replaces.
 */
package se.pridatra.lp.localsearch;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.util.Sprite;
import se.pridatra.lp.util.StreamStringCodec;

public class SearchCategory {
	public static int version = 0;
	public static SearchCategory[] categories;
	public static SearchCategory defaultCategory = null;

	public int code;
	private String name;
	public boolean isPriority, isLocal, isHidden, isDefault;
	public Sprite icon;
	public SearchCategory[] children;

	private SearchCategory(DataInputStream in, StreamStringCodec codec,
			Sprite[] sprites, boolean nested) throws IOException {
		code = in.readShort();
		name = codec.readByteString(in);
		// Bit 0 is priority, bit 1 local, bit 2 hidden and bit 3 default.
		int flags = in.read();
		isPriority = (flags & 0x1) > 0;
		isLocal = (flags & 0x2) > 0;
		isHidden = (flags & 0x4) > 0;
		isDefault = (flags & 0x8) > 0;
		icon = sprites[in.read()];
		// Children are built with nested false, so the tree is never more than two levels deep.
		if (nested) {
			int count = in.read();
			if (count > 0) {
				children = new SearchCategory[count];
				for (int i = 0; i < count; i++) {
					SearchCategory item = new SearchCategory(in, codec, sprites,
							false);
					children[i] = item;
				}
			}
		}
	}

	@Override
	public String toString() {
		return name;
	}

	public static void load(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		StreamStringCodec codec = new StreamStringCodec(false);
		version = in.readInt();
		int reqSpriteCount = in.read();
		Sprite[] sprites = new Sprite[reqSpriteCount];
		for (int i = 0; i < reqSpriteCount; i++) {
			// Each sprite receives the array while it is still being filled.
			Sprite item = new Sprite(in, sprites);
			sprites[i] = item;
		}
		int count = in.read();
		categories = new SearchCategory[count];
		for (int i = 0; i < count; i++) {
			SearchCategory item = new SearchCategory(in, codec, sprites, true);
			categories[i] = item;
			// If several categories have this code the last one wins; if none has it,
			// defaultCategory keeps the value from an earlier load.
			if (item.code == 1923)
				defaultCategory = item;
		}
	}
}

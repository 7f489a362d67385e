/*
 * PackGen: writes the resource packs that both MIDlets load from the jar root
 * (src/main/resources/*.c) from the description in tools/packs.txt. It is a build tool, kept out
 * of the MIDlet jar. Run it from the project root:  java tools/PackGen.java
 *
 * A pack is a run of records: u8 type (0 image, 1 sound, 2 data, 3 info), u16 LE size, u16 LE
 * id, then the payload; the end of the file ends the pack (app.ResourceCache and
 * game.ResourceCache read it). Images are flat-colour PNG placeholders, sounds a minimal MIDI
 * file, data records the level maps (dungeon.MapScreen.loadMap, game2.DungeonScreen.loadLevel).
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class PackGen {

	/** Collision tile types by map character: index = type. */
	static final String TILES = ".#-/\\^";

	/**
	 * Named colours from colour lines, given as hex. A name must be defined before a line uses it.
	 */
	static Map<String, Integer> colours = new HashMap<>();
	/**
	 * Per id, nine ints: strip width, height, ticks, count (the priority for sounds), speed, mode,
	 * columns, 0 and the record id. A TreeMap, so "*" yields the ids in ascending order.
	 */
	static Map<Integer, int[]> infos = new TreeMap<>();
	/**
	 * A sprite given "-" gets no entry, so packing its image would throw when the null colour is
	 * unboxed.
	 */
	static Map<Integer, Integer> imageColour = new HashMap<>();
	static Map<Integer, Integer> soundIds = new TreeMap<>();
	static Map<String, List<Integer>> groups = new HashMap<>();
	static Map<Integer, byte[]> maps = new TreeMap<>();
	/**
	 * Insertion order decides the write order. Several pack lines for one file append to the same
	 * buffer in order.
	 */
	static Map<String, ByteArrayOutputStream> packs = new LinkedHashMap<>();

	public static void main(String[] args) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get("tools/packs.txt"));
		for (int n = 0; n < lines.size(); n++) {
			String[] t = lines.get(n).trim().split("\\s+");
			// A blank line splits to a single empty token.
			if (t[0].isEmpty() || t[0].startsWith("#")) continue;
			switch (t[0]) {
			case "colour":
				colours.put(t[1], Integer.parseInt(t[2], 16));
				break;
			case "sprite": {
				// sprite ID FWxH COLS TICKS COUNT SPEED MODE COLOUR: the strip is FW*COLS wide
				int id = num(t[1]), cols = num(t[3]);
				String[] wh = t[2].split("x");
				// For example, "sprite 5 16x24 4 ..." stores a strip width of 64 (16*4), a height
				// of 24 and 4 columns.
				infos.put(id, new int[] { num(wh[0]) * cols, num(wh[1]), num(t[4]), num(t[5]), num(t[6]), num(t[7]), cols, 0, id });
				if (!t[8].equals("-")) imageColour.put(id, colour(t[8]));
				break;
			}
			case "sound":
				// sound ID PRIORITY: info[3] is the priority, info[8] the sound record
				infos.put(num(t[1]), new int[] { 0, 0, 0, num(t[2]), 0, 0, 1, 0, num(t[1]) });
				soundIds.put(num(t[1]), num(t[1]));
				break;
			case "group":
				groups.put(t[1], items(t, 2));
				break;
			case "map":
				// readMap consumes lines up to its "end" and returns that index, so the loop's n++
				// resumes on the line after it.
				n = readMap(lines, n, num(t[1]), t[2]);
				break;
			case "pack":
				addToPack(t);
				break;
			default:
				// Any unknown keyword stops the run, reporting the line as 1-based.
				throw new IOException("line " + (n + 1) + ": " + lines.get(n));
			}
		}
		Path dir = Paths.get("src/main/resources");
		Files.createDirectories(dir);
		for (Map.Entry<String, ByteArrayOutputStream> e : packs.entrySet()) {
			Files.write(dir.resolve(e.getKey()), e.getValue().toByteArray());
			System.out.println(e.getKey() + ": " + e.getValue().size() + " bytes");
		}
	}

	static int num(String s) {
		return Integer.parseInt(s);
	}

	static int colour(String s) {
		// A defined colour name wins; any other token is parsed as hex.
		return colours.containsKey(s) ? colours.get(s) : Integer.parseInt(s, 16);
	}

	/** Ids, ranges a-b and @groups from token i on. */
	static List<Integer> items(String[] t, int i) {
		List<Integer> ids = new ArrayList<>();
		for (; i < t.length; i++) {
			if (t[i].startsWith("@")) {
				ids.addAll(groups.get(t[i].substring(1)));
			} else if (t[i].equals("*")) {
				ids.addAll(infos.keySet());
			} else if (t[i].indexOf('-') > 0) {
				String[] r = t[i].split("-");
				for (int id = num(r[0]); id <= num(r[1]); id++) ids.add(id);
			} else {
				ids.add(num(t[i]));
			}
		}
		return ids;
	}

	/** pack FILE info|image|sound|map ITEMS... appends records to FILE. */
	static void addToPack(String[] t) throws IOException {
		ByteArrayOutputStream out = packs.computeIfAbsent(t[1], k -> new ByteArrayOutputStream());
		for (int id : items(t, 3)) {
			switch (t[2]) {
			case "info": {
				// The 13 info bytes are: u16 width, u16 height, u8 ticks, u8 count, u16 speed, u8
				// mode, u8 columns, u8 zero and u16 id, little-endian. Values wider than their
				// field keep only their low bits.
				int[] v = infos.get(id);
				byte[] b = { (byte) v[0], (byte) (v[0] >> 8), (byte) v[1], (byte) (v[1] >> 8), (byte) v[2], (byte) v[3],
					(byte) v[4], (byte) (v[4] >> 8), (byte) v[5], (byte) v[6], (byte) v[7], (byte) v[8], (byte) (v[8] >> 8) };
				record(out, 3, id, b);
				break;
			}
			case "image":
				// The image takes the whole strip size from the info, so the sprite line must come
				// before this pack line.
				record(out, 0, id, png(infos.get(id)[0], infos.get(id)[1], imageColour.get(id)));
				break;
			case "sound":
				// The pitch cycles through one octave from 60, so id 14 plays note 62.
				record(out, 1, id, midi(60 + id % 12));
				break;
			case "map":
				// The map must be read before the pack line that names it, because a missing id
				// gives null here.
				record(out, 2, id, maps.get(id));
				break;
			default:
				throw new IOException("pack " + t[1] + ": unknown kind " + t[2]);
			}
		}
	}

	static void record(ByteArrayOutputStream out, int type, int id, byte[] data) {
		out.write(type);
		// Only the low 16 bits of the size and of the id are written.
		le(out, data.length, 2);
		le(out, id, 2);
		out.write(data, 0, data.length);
	}

	static void le(ByteArrayOutputStream out, int v, int bytes) {
		// ByteArrayOutputStream.write keeps the low 8 bits of each shift, so le(out, 300, 2)
		// writes 0x2C, then 0x01.
		for (int i = 0; i < bytes; i++) out.write(v >> (8 * i));
	}

	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Format 0, one track, one note of a quarter at 96 ticks per quarter. */
	static byte[] midi(int note) {
		// The MThd header has length 6, format 0, 1 track and 96 ticks per quarter. The track
		// length of 12 covers three 4-byte events: note-on at velocity 64, note-off after 96
		// ticks, and the end-of-track meta event.
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
			0, (byte) 0x90, (byte) note, 64, 96, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0 };
	}

	/**
	 * map N TWxTH, then bg CHAR ID, row CHARS, obj KIND ID COL ROW [DX [DY]] (x = COL*TW+DX, the
	 * sprite's bottom on row ROW's bottom pixel + DY), at KIND ID X Y (top-left in pixels), end.
	 */
	static int readMap(List<String> lines, int n, int id, String size) throws IOException {
		int tw = num(size.split("x")[0]), th = num(size.split("x")[1]);
		Map<Character, Integer> bg = new HashMap<>();
		List<String> rows = new ArrayList<>();
		ByteArrayOutputStream objects = new ByteArrayOutputStream();
		// Reading starts on the line after the map header. A map with no "end" runs past the last
		// line and throws.
		for (n++;; n++) {
			String[] t = lines.get(n).trim().split("\\s+");
			if (t[0].isEmpty() || t[0].startsWith("#")) continue;
			if (t[0].equals("end")) break;
			switch (t[0]) {
			case "bg":
				bg.put(t[1].charAt(0), num(t[2]));
				break;
			case "row":
				rows.add(t[1]);
				break;
			case "obj": {
				int oid = num(t[2]), h = infos.get(oid)[1];
				int x = num(t[3]) * tw + (t.length > 5 ? num(t[5]) : 0);
				// The sprite's height comes from its info. For th 16, ROW 3 and h 24, y is
				// 4*16-1-24 = 39, so y + h = 63, the last pixel of row 3.
				int y = (num(t[4]) + 1) * th - 1 - h + (t.length > 6 ? num(t[6]) : 0);
				object(objects, num(t[1]), oid, x, y);
				break;
			}
			case "at":
				object(objects, num(t[1]), num(t[2]), num(t[3]), num(t[4]));
				break;
			default:
				throw new IOException("map " + id + ", line " + (n + 1) + ": " + lines.get(n));
			}
		}
		// The first row sets the width, and every other row is checked against it below.
		int cols = rows.get(0).length(), nrows = rows.size();
		int[][] tiles = new int[nrows][cols];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The data record layout is: byte 0, u32 columns, u32 rows, u8 tile width, u8 tile height,
		// then a 5-byte record (type, u16 column, u16 row) for each non-empty tile, then byte 6,
		// then the 7-byte background and object records.
		out.write(0);
		le(out, cols, 4);
		le(out, nrows, 4);
		out.write(tw);
		out.write(th);
		for (int r = 0; r < nrows; r++) {
			if (rows.get(r).length() != cols) throw new IOException("map " + id + ": row " + r + " is not " + cols + " wide");
			for (int c = 0; c < cols; c++) {
				tiles[r][c] = TILES.indexOf(rows.get(r).charAt(c));
				if (tiles[r][c] < 0) throw new IOException("map " + id + ": tile '" + rows.get(r).charAt(c) + "'");
				// Type 0 ('.') is not written, so only solid tiles take space.
				if (tiles[r][c] != 0) {
					out.write(tiles[r][c]);
					le(out, c, 2);
					le(out, r, 2);
				}
			}
		}
		out.write(6);
		background(out, rows, tw, th, bg);
		objects.writeTo(out);
		maps.put(id, out.toByteArray());
		return n;
	}

	static void object(ByteArrayOutputStream out, int kind, int id, int x, int y) throws IOException {
		// Negative positions are rejected because they are written as unsigned 16-bit values.
		if (x < 0 || y < 0) throw new IOException("object " + id + " at " + x + "," + y);
		out.write(kind);
		le(out, id, 2);
		le(out, x, 2);
		le(out, y, 2);
	}

	/**
	 * Kind-0 records for the background cells of both versions: 64x32 cells (version 1) and 88x44
	 * cells (version 2). A record at (x, y) sets the cell holding that point in each grid, so the
	 * version-1 cells go first and each version-2 record is put where the version-1 cell wants the
	 * same image whenever there is such a point. A cell's image is the bg of the tile at its centre.
	 */
	static void background(ByteArrayOutputStream out, List<String> rows, int tw, int th, Map<Character, Integer> bg) throws IOException {
		int w = rows.get(0).length() * tw, h = rows.size() * th;
		int[][] want1 = wanted(rows, tw, th, bg, 64, 32), want2 = wanted(rows, tw, th, bg, 88, 44);
		// Points outside either grid would throw inside the map loader.
		int maxX = Math.min(w / 64 * 64, w / 88 * 88), maxY = Math.min(h / 32 * 32, h / 44 * 44);
		cells(out, want1, 64, 32, want2, 88, 44, maxX, maxY);
		cells(out, want2, 88, 44, want1, 64, 32, maxX, maxY);
	}

	static int[][] wanted(List<String> rows, int tw, int th, Map<Character, Integer> bg, int cw, int ch) {
		// Partial cells at the right and bottom edges are dropped by the integer division.
		int[][] want = new int[rows.size() * th / ch][rows.get(0).length() * tw / cw];
		for (int r = 0; r < want.length; r++)
			for (int c = 0; c < want[r].length; c++) {
				// The cell's centre picks the tile, clamped to the last row or column. With cw 64
				// and tw 16, cell column 2 samples tile column (128+32)/16 = 10.
				char tile = rows.get(Math.min((r * ch + ch / 2) / th, rows.size() - 1)).charAt(Math.min((c * cw + cw / 2) / tw, rows.get(0).length() - 1));
				// A character with no bg falls back to the '.' entry, so a map needs "bg ." unless
				// every character it uses has its own bg.
				want[r][c] = bg.getOrDefault(tile, bg.get('.'));
			}
		return want;
	}

	static void cells(ByteArrayOutputStream out, int[][] want, int cw, int ch, int[][] other, int ow, int oh, int maxX, int maxY) throws IOException {
		for (int r = 0; r < want.length; r++)
			for (int c = 0; c < want[r].length; c++) {
				int px = -1, py = -1;
				for (int y = r * ch; y < (r + 1) * ch && y < maxY; y++)
					for (int x = c * cw; x < (c + 1) * cw && x < maxX; x++)
						if (px < 0 || other[y / oh][x / ow] == want[r][c] && other[py / oh][px / ow] != want[r][c]) {
							px = x;
							py = y;
						}
				// A cell lying wholly beyond maxX or maxY has no point and gets no record.
				if (px >= 0) object(out, 0, want[r][c], px, py);
			}
	}
}

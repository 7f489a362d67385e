/*
 * Loads packed resource files from the application jar into static tables shared by every caller.
 * Image bytes are decoded into either a resident table or a pooled one, sounds become media
 * players, data blocks stay raw and info records become nine-int arrays. Each image and sound is
 * found through an info record whose slot 8 holds its key. As records are read, progress is
 * recomputed against the totalSize the caller set beforehand and reported to the listener as a
 * STATE_NONE event, and only pooled images and players are ever released.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class ResourceCache {

	public static final int TYPE_IMAGE = 0, TYPE_SOUND = 1, TYPE_DATA = 2, TYPE_INFO = 3;

	/**
	 * Static, so every ResourceCache object shares the same contents; imageBytes holds encoded
	 * images only between reading a file and decoding it.
	 */
	private static Hashtable imageBytes = new Hashtable(), soundPlayers = new Hashtable(), dataBlocks = new Hashtable(),
		infoArrays = new Hashtable(), images = new Hashtable(), pooledImages = new Hashtable();

	/**
	 * progress is a percent of totalSize; callers set totalSize before loading and reset
	 * loadedSize when a new bar should start.
	 */
	public int progress, totalSize, loadedSize;

	/** 加载图片到常驻表，完成后通知监听者 */
	public void loadImages(GameListener gl, String file) {
		// Unlike loadResources, this restarts the bar, decodes into the resident table and ends by
		// sending STATE_RESET to the listener.
		progress = loadedSize = 0;
		readResourceFile(gl, file);
		Image image;
		byte[] bytes;
		for (Enumeration e = imageBytes.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			bytes = (byte[]) imageBytes.remove(key);
			image = Image.createImage(bytes, 0, bytes.length);
			images.put(key, image);
			bytes = null;
			image = null;
		}
		clearTable(imageBytes);
		System.gc();
		gl.handleEvent(MainCanvas.STATE_RESET, this);
	}

	/** 加载游戏所需数据 */
	public void loadResources(GameListener gl, String file) {
		readResourceFile(gl, file);
		Image image;
		byte[] bytes;
		for (Enumeration e = imageBytes.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			bytes = (byte[]) imageBytes.remove(key);
			image = Image.createImage(bytes, 0, bytes.length);
			pooledImages.put(key, image);
			bytes = null;
			image = null;
		}
		clearTable(imageBytes);
		System.gc();
	}

	/** 通过资源ID清除图片 */
	public void releaseImage(int id) {
		// The info record's slot 8 names the pooled image; an id with no info record throws.
		Integer infoId = new Integer(id), cacheId = new Integer(((int[]) infoArrays.get(infoId))[8]);
		if (pooledImages.containsKey(cacheId)) {
			pooledImages.remove(cacheId);
			cacheId = null;
		}
	}

	/** 清除图片和音频 */
	public void clearAll() {
		// Resident images, data blocks and info records are kept.
		clearTable(pooledImages);
		// The players are closed first, so their audio resources go with them.
		for (Enumeration e = soundPlayers.elements(); e.hasMoreElements();) {
			((Player) e.nextElement()).close();
		}
		clearTable(soundPlayers);
	}

	/** 清空散列表 */
	public void clearTable(Hashtable table) {
		Object key;
		Object obj;
		for (Enumeration e = table.keys(); e.hasMoreElements();) {
			key = e.nextElement();
			obj = table.remove(key);
			key = null;
			obj = null;
		}
		table.clear();
	}

	/** 读取资源文件 */
	private void readResourceFile(GameListener gl, String file) {
		// Each record is a type byte, then a size and an id of two little-endian bytes each, then
		// size bytes of data. Reading stops at the first unknown type, including the -1 returned
		// at end of stream, and any error, such as a missing file, ends the read while keeping
		// what was loaded so far.
		InputStream is = null;
		int resType, resSize, resId;
		Hashtable table;
		byte[] resData;
		try {
			is = getClass().getResourceAsStream('/' + file);
			while (true) {
				resType = is.read();
				if (resType == TYPE_IMAGE) {
					table = imageBytes;
				} else if (resType == TYPE_SOUND) {
					table = soundPlayers;
				} else if (resType == TYPE_DATA) {
					table = dataBlocks;
				} else if (resType == TYPE_INFO) {
					table = infoArrays;
				} else {
					break;
				}
				resSize = readShort(is);
				resId = readShort(is);
				resData = new byte[resSize];
				// A stream may return fewer bytes than asked, so the record is read to its end.
				new DataInputStream(is).readFully(resData);
				if (resType == TYPE_INFO) {
					table.put(new Integer(resId), parseInfo(resData));
				} else if (resType == TYPE_SOUND) {
					if (!MainCanvas.soundUnavailable) {
						// Data opening with the standard MIDI header plays as MIDI and anything
						// else as AMR; a player that cannot be created is skipped.
						boolean isMidi = resData[0] == 'M' && resData[1] == 'T' && resData[2] == 'h' && resData[3] == 'd';
						try {
							table.put(new Integer(resId),
								Manager.createPlayer(new ByteArrayInputStream(resData), isMidi ? "audio/midi" : "audio/x-amr"));
						} catch (Exception ignore) {}
					}
				} else {
					table.put(new Integer(resId), resData);
				}
				resData = null;
				// The five header bytes count as well: a first 2000-byte record against totalSize
				// 41619 adds 2005, giving progress 4.
				loadedSize += resSize + 1 + 2 + 2;
				progress = (loadedSize * 100) / totalSize;
				if (gl != null) gl.handleEvent(MainCanvas.STATE_NONE, this);
			}
			is.close();
		} catch (Exception ignore) {}
		is = null;
		resData = null;
		table = null;
	}

	public static final int readInt(InputStream in) throws IOException {
		return in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
	}

	/**
	 * Two bytes, low first: 0x34 then 0x12 gives 0x1234.
	 */
	public static final int readShort(InputStream in) throws IOException {
		return in.read() | in.read() << 8;
	}

	/**
	 * Same order from an array, masked so a high byte such as 0x80 stays positive: {0x10, 0x80}
	 * gives 0x8010.
	 */
	private int readUnsignedShort(byte[] data, int index) {
		return ((int) data[index++] & 0xff) | ((int) data[index++] << 8) & 0xFF00;
	}

	/**
	 * Resident images take precedence over pooled ones with the same key; -1 or an unknown key
	 * gives null.
	 */
	public static final Image getImage(int id) {
		if (id != -1) {
			Integer key = new Integer(id);
			if (images.containsKey(key)) return (Image) images.get(key);
			if (pooledImages.containsKey(key)) return (Image) pooledImages.get(key);
		}
		return null;
	}

	/**
	 * Reads 13 bytes: two shorts, two bytes, a short, three bytes and a short. Slot 8 serves as
	 * the image or sound key, and playSound uses slot 3 as the sound priority.
	 */
	private int[] parseInfo(byte[] data) {
		int index = 0, results[] = new int[9];
		results[0] = readUnsignedShort(data, index);
		index += 2;
		results[1] = readUnsignedShort(data, index);
		index += 2;
		results[2] = data[index++] & 0xff;
		results[3] = data[index++] & 0xff;
		results[4] = readUnsignedShort(data, index);
		index += 2;
		results[5] = data[index++] & 0xff;
		results[6] = data[index++] & 0xff;
		results[7] = data[index++] & 0xff;
		results[8] = readUnsignedShort(data, index);
		return results;
	}

	public static final int[] getInfo(int id) { return (int[]) infoArrays.get(new Integer(id)); }

	public static final byte[] getData(int id) { return (byte[]) dataBlocks.get(new Integer(id)); }

	/**
	 * id is an info id whose slot 8 keys the player table; an id without info throws.
	 */
	public static final Object getSound(int id) { return soundPlayers.get(new Integer(getInfo(id)[8])); }

}

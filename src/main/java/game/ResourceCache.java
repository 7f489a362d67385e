/*
 * Loads packed resource files from the application's resources and keeps them in static tables
 * keyed by id. readResource reads typed entries, turning frame headers into int arrays and sounds
 * into media players. loadStage and loadTemp then decode the read image bytes into Images, kept
 * either until exit or until clearTemp. Each entry advances loadedSize and percent against a
 * totalSize the caller sets, and is reported to the listener. Frame info index 8 links a frame to
 * its image or sound id.
 */
package game;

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
   public static final int KIND_IMAGE = 0;
   public static final int KIND_SOUND = 1;
   public static final int KIND_DATA = 2;
   public static final int KIND_FRAMES = 3;

   /**
    * imageBytes holds raw bytes only between reading and decoding. loadStage fills images, which
    * clearTemp keeps; loadTemp fills tempImages, which clearTemp empties.
    */
   private static Hashtable imageBytes = new Hashtable();
   private static Hashtable sounds = new Hashtable();
   private static Hashtable dataBytes = new Hashtable();
   private static Hashtable frameInfo = new Hashtable();
   private static Hashtable images = new Hashtable();
   private static Hashtable tempImages = new Hashtable();
   public int percent;
   public int totalSize;
   public int loadedSize;

   public void loadStage(Canvas2 listener, String packName) {
      this.percent = 0;
      this.loadedSize = 0;
      this.readResource(listener, packName);
      // Create Image objects from byte arrays
      Enumeration e = imageBytes.keys();
      while (e.hasMoreElements()) {
         Object key = e.nextElement();
         byte[] data = (byte[]) imageBytes.get(key);
         Image image = Image.createImage(data, 0, data.length);
         images.put(key, image);
      }
      this.clearTable(imageBytes);
      // Event 5 tells the listener the stage is ready. Unlike loadTemp, loadStage reset percent
      // and loadedSize before reading.
      listener.handleEvent((short) 5, this);
   }

   public void loadTemp(Canvas2 listener, String packName) {
      this.readResource(listener, packName);
      // Create Image objects from byte arrays
      Enumeration e = imageBytes.keys();
      while (e.hasMoreElements()) {
         Object key = e.nextElement();
         byte[] data = (byte[]) imageBytes.get(key);
         Image image = Image.createImage(data, 0, data.length);
         tempImages.put(key, image);
      }
      this.clearTable(imageBytes);
   }

   public void clearTemp() {
      this.clearTable(tempImages);
      // The players are closed first, so their audio resources go with them.
      Enumeration e = sounds.elements();
      while (e.hasMoreElements()) {
         ((Player) e.nextElement()).close();
      }
      this.clearTable(sounds);
   }

   public void clearTable(Hashtable table) {
      Enumeration e = table.keys();
      while (e.hasMoreElements()) {
         table.remove(e.nextElement());
      }
      table.clear();
   }

   private void readResource(Canvas2 listener, String packName) {
      Hashtable targetTable = null;
      try {
         InputStream is = this.getClass().getResourceAsStream("/" + packName);
         // Entry layout: one kind byte, a little-endian 16-bit size, a 16-bit id, then size bytes.
         // Any other kind byte, including -1 at end of stream, closes the stream and stops.
         while (true) {
            int entryType = is.read();
            switch (entryType) {
               case KIND_IMAGE:
                  targetTable = imageBytes;
                  break;
               case KIND_SOUND:
                  targetTable = sounds;
                  break;
               case KIND_DATA:
                  targetTable = dataBytes;
                  break;
               case KIND_FRAMES:
                  targetTable = frameInfo;
                  break;
               default:
                  is.close();
                  is = null;
                  return;
            }
            int dataSize = readInt16(is);
            Integer entryId = new Integer(readInt16(is));
            byte[] buffer = new byte[dataSize];
            // A stream may return fewer bytes than asked, so the entry is read to its end.
            new DataInputStream(is).readFully(buffer);
            if (entryType == KIND_FRAMES) {
               targetTable.put(entryId, this.parseFrameHeader(buffer));
            } else if (entryType == KIND_SOUND) {
               if (!GameCanvas.soundMuted) {
                  // The first four bytes pick the player type: a match gives audio/midi, anything
                  // else audio/amr. No players are made while sound is muted.
                  boolean isMid =
                      buffer[0] == 77 && buffer[1] == 84 && buffer[2] == 104 && buffer[3] == 100;
                  try {
                     targetTable.put(
                         entryId,
                         Manager.createPlayer(new ByteArrayInputStream(buffer),
                                              isMid ? "audio/midi" : "audio/amr"));
                  } catch (Exception e) {
                  }
               }
            } else {
               targetTable.put(entryId, buffer);
            }
            buffer = null;
            // The 5 counts the kind byte and the two 16-bit fields. A 995-byte entry adds 1000,
            // and with a totalSize of 54209 the percent becomes 1000 * 100 / 54209 = 1. A
            // totalSize of 0 throws here, and the catch ends the read.
            this.loadedSize += dataSize + 1 + 2 + 2;
            this.percent = this.loadedSize * 100 / this.totalSize;
            if (listener != null) {
               listener.handleEvent((short)0, this);
               continue;
            }
         }
      } catch (Exception e) {
      }
   }

   public static final int readInt32(InputStream is) throws IOException {
      return is.read() | is.read() << 8 | is.read() << 16 | is.read() << 24;
   }

   public static final int readInt16(InputStream is) throws IOException {
      // Little-endian: bytes 0x34 then 0x12 give 0x1234.
      return is.read() | is.read() << 8;
   }

   private int readShortAt(byte[] buf, int pos) {
      // The high byte is masked to bits 8 to 15, so a negative byte does not sign-extend.
      return buf[pos++] & 255 | buf[pos++] << 8 & '\uff00';
   }

   public static final Image getImage(int frameId) {
      // An id of -1 means no image. Permanent images are checked before temporary ones.
      if (frameId != -1) {
         Integer key = new Integer(frameId);
         if (images.containsKey(key)) {
            return (Image) images.get(key);
         }

         if (tempImages.containsKey(key)) {
            return (Image) tempImages.get(key);
         }
      }

      return null;
   }

   private int[] parseFrameHeader(byte[] buf) {
      // Turns 13 bytes into 9 values: 16-bit fields at offsets 0, 2, 6 and 11, and single bytes at
      // 4, 5, 8, 9 and 10. Index 8 is the image or sound id, and GameCanvas reads index 3 as a
      // sound priority.
      int[] frame = new int[9];
      int pos = 0;
      frame[0] = this.readShortAt(buf, pos);
      pos += 2;
      frame[1] = this.readShortAt(buf, pos);
      pos += 2;
      frame[2] = buf[pos++] & 255;
      frame[3] = buf[pos++] & 255;
      frame[4] = this.readShortAt(buf, pos);
      pos += 2;
      frame[5] = buf[pos++] & 255;
      frame[6] = buf[pos++] & 255;
      frame[7] = buf[pos++] & 255;
      frame[8] = this.readShortAt(buf, pos);
      return frame;
   }

   public static final int[] getFrameInfo(int frameId) {
      return (int[]) frameInfo.get(new Integer(frameId));
   }

   public static final byte[] getData(int resourceId) {
      return (byte[]) dataBytes.get(new Integer(resourceId));
   }

   public static final Object getSound(int frameId) {
      // Takes a frame id, not a sound id. A frame id with no frame info throws
      // NullPointerException.
      return sounds.get(new Integer(getFrameInfo(frameId)[8]));
   }
}

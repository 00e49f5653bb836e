/*
 * Loads images and raw entries from one packed resource file. Its header holds an entry count,
 * that many int offsets and one fewer UTF names, and entry i spans the bytes from offsets[i] to
 * offsets[i+1]. loadImage finds an entry by name, then either rereads the file up to that entry or
 * slices the bytes from the archive array when one is held. Any failure yields a 20 by 1
 * placeholder image.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class ResourceArchive {
   public static final String[] imagePaths = new String[]{"/bonus_star.png", "/cross.png", "/emi-splash.png", "/getmore-splash.png", "/heart.png", "/hg-splash.png", "/icon.png", "/lyric-splash.png", "/playerX-splash.png", "/score_marker.png", "/score_marker2.png", "/tick.png"};
   public static Image[] images = new Image[imagePaths.length];
   public static int loadCount = 0;
   private static byte[] archive = null;
   public static int[] offsets;
   public static String[] entryNames;
   private static String archivePath = "/data.sfs";

   // Reads the archive header: entry count, entry offsets, then entry names
   private static void loadIndex() {
      // The index is read once; after that the offsets and names are reused by every lookup.
      if (offsets == null) {
         try {
            DataInputStream stream = new DataInputStream(ResourceArchive.class.getResourceAsStream(archivePath));
            short count = stream.readShort();
            offsets = new int[count];

            for(int i = 0; i < count; ++i) {
               offsets[i] = stream.readInt();
            }

            // There is one name fewer than offsets because the last offset only marks where the
            // final entry ends.
            entryNames = new String[count - 1];

            for(int j = 0; j < entryNames.length; ++j) {
               entryNames[j] = stream.readUTF();
            }

            stream.close();
         } catch (Exception e) {
         }

      }
   }

   public static byte[] readEntry(int index) {
      loadIndex();
      byte[] data = new byte[1];

      try {
         // An index of -1 from a failed lookup throws here and is swallowed, so the caller gets
         // the one-byte array, which then fails to decode in loadImage.
         int length = offsets[index + 1] - offsets[index];
         int offset = offsets[index];
         data = new byte[length];
         DataInputStream stream = new DataInputStream(ResourceArchive.class.getResourceAsStream(archivePath));
         stream.skipBytes(offset);
         stream.readFully(data);
         stream.close();
      } catch (Exception e) {
      }

      return data;
   }

   public static int indexOf(String name) {
      // A leading slash is dropped, so "/tick.png" matches the stored name "tick.png".
      if (name.charAt(0) == '/') {
         name = name.substring(1);
      }

      if (entryNames == null) {
         return -1;
      } else {
         for(int i = 0; i < entryNames.length; ++i) {
            if (entryNames[i].compareTo(name) == 0) {
               return i;
            }
         }

         return -1;
      }
   }

   public static Image loadImage(String path) {
      loadIndex();
      Image image = null;

      try {
         int index = indexOf(path);
         if (archive == null) {
            byte[] data = readEntry(index);
            image = Image.createImage(data, 0, data.length);
         } else {
            int length = offsets[index + 1] - offsets[index];
            int offset = offsets[index];
            image = Image.createImage(archive, offset, length);
         }
      } catch (Exception e) {
         // The placeholder is one pixel high, which TextBubble.setAvatar and
         // GameStateManager.renderPaused treat as no image.
         image = Image.createImage(20, 1);
      }

      return image;
   }
}

/*
 * Buffers pointer events in a fixed ring of 20 reusable Header records and hands them out one at a
 * time. add shifts a raw event by the screen offset, filters it against the clip rectangle and
 * normalizes it against per-pointer held state. It then passes the event to push, which writes the
 * next record. poll copies the oldest record into the last* fields that the getters read.
 * setEnabled(true) must allocate the ring and initBuffers must run before add, since add and push
 * index the held arrays; lock guards the ring and clipLock the clip rectangle.
 */
package unnamed;

public final class InputEventQueue {
   private static final Object lock = new Object();
   private static final Object clipLock = new Object();
   private static boolean enabled;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   /**
    * Negative requested sizes mean the clip follows the screen size; refreshClip re-resolves them.
    */
   private static int requestedWidth;
   private static int requestedHeight;
   private static final long startTime;
   /**
    * head is the oldest queued record and tail the most recently written one, so an empty queue
    * has tail one slot before head.
    */
   private static int head;
   private static int tail;
   private static Header[] records;
   private static boolean[] held;
   private static long[] heldSeen;
   private static int[] heldX;
   private static int[] heldY;
   private static long[] heldTimes;
   private static boolean[] pendingFlags;
   private static boolean multiTouch;
   private static boolean suspended;
   private static boolean locked;
   private static int offsetX;
   private static int offsetY;
   private static int count;
   private static int lastX;
   private static int lastY;
   private static byte lastType;
   private static long lastTime;
   private static byte lastPointer;

   private InputEventQueue() {
   }

   public static boolean setEnabled(boolean enabledState) {
      synchronized(lock) {
         if (enabled != enabledState) {
            enabled = enabledState;
            if (enabledState) {
               records = new Header[20];

               for(int i = records.length - 1; i >= 0; --i) {
                  records[i] = new Header();
               }

               resetQueue();
            } else {
               // With no records, push writes nothing and poll returns false until re-enabled; the
               // method returns true either way.
               records = null;
               count = 0;
            }
         }

         return true;
      }
   }

   public static boolean isEnabled() {
      return enabled;
   }

   public static void refreshClip() {
      // A negative requested size was replaced by the screen size when setClip ran, so it is
      // re-applied to pick up the current screen size.
      if (requestedWidth < 0 || requestedHeight < 0) {
         setClip(clipX, clipY, requestedWidth, requestedHeight);
      }

      setOffset(DeviceBridge.display.getScreenOffsetX(), DeviceBridge.display.getScreenOffsetY());
   }

   public static void setOffset(int x, int y) {
      offsetX = x;
      offsetY = y;
   }

   public static boolean setClip(int clipXValue, int clipYValue, int clipWidthValue, int clipHeightValue) {
      synchronized(clipLock) {
         requestedWidth = clipWidthValue;
         requestedHeight = clipHeightValue;
         clipX = clipXValue;
         clipY = clipYValue;
         if (clipWidthValue < 0) {
            clipWidth = DeviceBridge.display.getScreenWidth();
         } else {
            clipWidth = clipWidthValue;
         }

         if (clipHeightValue < 0) {
            clipHeight = DeviceBridge.display.getScreenHeight();
         } else {
            clipHeight = clipHeightValue;
         }

         return true;
      }
   }

   public static boolean poll() {
      // count is read without the lock as a quick check and enabled is re-checked under it; while
      // suspended, events stay queued.
      if (count > 0 && !suspended) {
         boolean ret = false;
         synchronized(lock) {
            if (enabled) {
               Header h = records[head];
               lastX = h.x;
               lastY = h.y;
               lastType = h.type;
               // Stored times are offsets from startTime, so adding it back restores the absolute
               // time.
               lastTime = h.time + startTime;
               lastPointer = h.pointer;
               --count;
               head = (head + 1) % 20;
               ret = true;
            }

            return ret;
         }
      } else {
         return false;
      }
   }

   public static void resetQueue() {
      synchronized(lock) {
         count = 0;
         // tail sits at 19 so the first push advances it to 0, the same slot as head.
         tail = 19;
         head = 0;
         lastX = 0;
         lastY = 0;
         lastType = 0;
         // -1 marks that no event has been read since the reset.
         lastTime = -1L;
      }
   }

   public static int getLastX() {
      return lastX;
   }

   public static int getLastY() {
      return lastY;
   }

   public static byte getLastType() {
      return lastType;
   }

   public static byte getLastPointer() {
      return lastPointer;
   }

   public static boolean negate(boolean boolValue) {
      return !boolValue;
   }

   public static void initBuffers() {
      requestedWidth = -1;
      requestedHeight = -1;
      clipWidth = DeviceBridge.display.getScreenWidth();
      clipHeight = DeviceBridge.display.getScreenHeight();
      // Each per-pointer array holds one entry, so only pointer index 0 fits; add lets another
      // index through only when multiTouch is set.
      heldSeen = new long[1];
      heldX = new int[1];
      heldY = new int[1];
      heldTimes = new long[1];
      pendingFlags = new boolean[1];
      held = new boolean[1];
   }

   public static void add(byte index, int x, int y, byte type, long timestamp) {
      if (!locked && (multiTouch || index == 0)) {
         // Events are made relative to the screen offset before the clip test, which is half-open:
         // x equal to clipX + clipWidth is outside.
         x -= offsetX;
         y -= offsetY;
         boolean accept = false;
         synchronized(clipLock) {
            if (x >= clipX && y >= clipY && x < clipX + clipWidth && y < clipY + clipHeight) {
               accept = true;
            } else if (held[index]) {
               // A held pointer leaving the clip area is released at the clamped edge.
               type = 3;
               accept = true;
               if (x < clipX) {
                  x = clipX;
               } else if (x >= clipX + clipWidth) {
                  x = clipX + clipWidth - 1;
               }

               if (y < clipY) {
                  y = clipY;
               } else if (y >= clipY + clipHeight) {
                  y = clipY + clipHeight - 1;
               }
            }
         }

         if (!accept) {
            return;
         }

         // A pointer that is not held cannot end a hold, so a type 3 is dropped and a type 2
         // starts one as type 1.
         if (!held[index]) {
            if (type == 3) {
               return;
            }

            if (type == 2) {
               type = 1;
            }
         }

         // A new type 1 while still held first closes the old hold with a type 3 at its last
         // recorded position and time.
         if (type == 1 && held[index]) {
            push(index, heldX[index], heldY[index], (byte)3, heldTimes[index]);
         }

         push(index, x, y, type, timestamp);
      }

   }

   public static void setSuspended(boolean suspendedValue) {
      suspended = suspendedValue;
   }

   public static void flushHeld() {
      // Each held pointer gets a type 3 at its last position, stamped now; push then clears its
      // held flag.
      long timestamp = System.currentTimeMillis();

      for(int i = 0; i < held.length; ++i) {
         if (held[i]) {
            push((byte)i, heldX[i], heldY[i], (byte)3, timestamp);
         }
      }

   }

   public static void setLocked(boolean lockState) {
      locked = lockState;
   }

   private static void push(byte index, int x, int y, byte type, long timestamp) {
      synchronized(lock) {
         if (enabled) {
            evictOldest();
            ++count;
            Header h = records[tail];
            // Coordinates are cut to short and time to an int offset from startTime; an offset
            // above Integer.MAX_VALUE milliseconds, about 24.8 days, wraps.
            h.x = (short)x;
            h.y = (short)y;
            h.type = type;
            h.pointer = index;
            h.time = (int)(timestamp - startTime);
         }
      }

      // Held state follows every event even when the queue is disabled, since this runs outside
      // the enabled check; only types 1 and 2 keep a pointer held.
      held[index] = type == 1 || type == 2;
      heldX[index] = x;
      heldY[index] = y;
      heldTimes[index] = timestamp;
   }

   // Advances the tail; when the ring buffer is full, drops the oldest event(s).
   private static void evictOldest() {
      tail = (tail + 1) % 20;
      // After the increment, tail equals head only when all 20 records are in use, so the slot
      // about to be written is the oldest one.
      if (count > 0 && tail == head) {
         int step = 1;
         int idx = head;
         byte type = records[idx].type;
         boolean needFrame = false;
         // A head 3 is carried forward to the new head, and what is dropped is chosen from the
         // records after it: a 1 followed by 3 goes as a pair, a 1 followed by anything else is
         // swapped back so its follower is dropped instead, and any other record is dropped
         // itself. Example: 3,1,2 becomes 3,1.
         if (type == 3) {
            idx = (idx + 1) % 20;
            type = records[idx].type;
            needFrame = true;
         }

         if (type == 1) {
            int nextIdx = (idx + 1) % 20;
            if (records[nextIdx].type == 3) {
               step = 2;
            } else {
               swap(idx, nextIdx);
            }
         }

         if (needFrame) {
            if (step == 2) {
               idx = (idx + 1) % 20;
            }

            swap(head, idx);
         }

         // head moves past the dropped records and count falls by one or two; push then counts the
         // new record.
         head = (head + step) % 20;
         count -= step;
      }

   }

   private static void swap(int firstIndex, int secondIndex) {
      // Exchanges Header references, so records keep their contents and only change positions in
      // the ring.
      Header temp = records[firstIndex];
      records[firstIndex] = records[secondIndex];
      records[secondIndex] = temp;
   }

   static {
      // Captured once at class load; every stored event time is relative to it.
      startTime = System.currentTimeMillis();
   }
}

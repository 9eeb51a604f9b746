/*
 * Routes pointer events to registered ClickableArea items and turns their hits into key presses
 * and releases on the display. dispatch clears each active slot's per-event flags and runs
 * processItem over the shared items list and any extra array. It then reconciles every slot's
 * down, fired and cancel flags. Finally it presses the key of each slot that fired and releases
 * and removes each slot that cancelled. Slots come from a 128-entry table keyed by group id,
 * except group 127, whose items each own one SlotState; initSlots must run before a table slot can
 * be created, and lock guards the items list and slot creation.
 */
package unnamed;

import java.util.Vector;

public class TouchDispatcher {
   /**
    * Number of pointer entries in every keyStates, prevKeyStates and slotDown array; loops over
    * pointers run to this bound.
    */
   private static int slotCount = 1;
   static int offsetX;
   static int offsetY;
   private static boolean multiTouch;
   private static Vector items;
   private static final Object lock = new Object();
   /**
    * Entries 0 to activeSlots-1 are the live slots; objects past that are kept for reuse.
    */
   private static SlotState[] slots;
   private static int activeSlots;
   /**
    * Indexed by slotIndexOf(group); holds the slot's position in slots, or -1 when the group has
    * none.
    */
   private static int[] slotIndex;

   private TouchDispatcher() {
   }

   public static void updateOffset() {
      setOffset(DeviceBridge.display.getScreenOffsetX(), DeviceBridge.display.getScreenOffsetY());
   }

   public static void setOffset(int offsetX, int offsetY) {
      TouchDispatcher.offsetX = offsetX;
      TouchDispatcher.offsetY = offsetY;
   }

   public static int countByType(byte type) {
      int count = 0;
      if (items != null) {
         // Type 0 matches every item.
         if (type != 0) {
            int size = items.size();

            for(int i = 0; i < size; ++i) {
               if (((ClickableArea)items.elementAt(i)).group == type) {
                  ++count;
               }
            }
         } else {
            count = items.size();
         }
      }

      return count;
   }

   public static int collectByType(ClickableArea[] out, byte type) {
      int count = 0;
      if (out != null && items != null) {
         int size = items.size();

         // Fills at most out.length entries in list order and returns how many were written.
         for(int i = 0; i < size && count < out.length; ++i) {
            ClickableArea item = (ClickableArea)items.elementAt(i);
            if (type == 0 || item.group == type) {
               out[count] = item;
               ++count;
            }
         }
      }

      return count;
   }

   public static boolean removeItem(ClickableArea area) {
      boolean removed = false;
      synchronized(lock) {
         if (items != null) {
            removed = items.removeElement(area);
            if (removed) {
               // The removed area's key-state arrays are dropped along with it.
               area.keyStates = null;
               area.prevKeyStates = null;
            }
         }
      }

      return removed;
   }

   public static int removeByType(byte type) {
      int count = 0;
      // Returns 0 at once unless type is 0, 127 or in -64..63.
      if ((type == 0 || type >= 64 || type < -64) && type != 0 && type != 127) {
         return count;
      } else {
         synchronized(lock) {
            if (items != null) {
               if (type != 0) {
                  int size = items.size();

                  for(int i = 0; i < size; ++i) {
                     ClickableArea item = (ClickableArea)items.elementAt(i);
                     if (item.group == type) {
                        items.removeElementAt(i);
                        item.keyStates = null;
                        item.prevKeyStates = null;
                        ++count;
                        // Stepping i and size back re-checks the element that shifted into this
                        // index.
                        --i;
                        --size;
                     }
                  }
               } else {
                  // Type 0 discards the whole list and still returns 0.
                  items = null;
               }
            }
         }

         return count;
      }
   }

   public static void initSlots() {
      if (slots == null) {
         // 128 entries cover every index slotIndexOf can return, 0 to 127.
         slots = new SlotState[128];
         slotIndex = new int[128];

         for(int i = 0; i < 128; ++i) {
            slotIndex[i] = -1;
         }
      }

      // The offset is refreshed on every call, even when the tables already exist.
      updateOffset();
   }

   public static void dispatch(int key, int x, int y, boolean down, boolean move, ClickableArea[] singles) {
      if (items != null || singles != null) {
         // Coordinates are shifted into item space; the singles below get the unshifted values
         // back.
         x -= offsetX;
         y -= offsetY;

         // Clearing the per-event flags first makes fired and cancel reflect only this event.
         for(int i = 0; i < activeSlots; ++i) {
            SlotState slot = slots[i];
            slot.fired = false;
            slot.cancel = false;
         }

         boolean any = false;
         synchronized(lock) {
            if (items != null) {
               any = true;
               int size = items.size();

               for(int i = 0; i < size; ++i) {
                  ClickableArea item = (ClickableArea)items.elementAt(i);
                  // Each item's flag for this pointer is recomputed from scratch; on release, kind
                  // 1 items also lose their armed flag before processing.
                  item.keyStates[key] = false;
                  if (!down && item.kind == 1) {
                     item.prevKeyStates[key] = false;
                  }

                  processItem(key, x, y, down, move, item, true);
                  // A group 127 item that owns a live slot is reconciled right away, since its
                  // slot is not in the table the later passes walk.
                  if (item.group == 127 && item.dirty) {
                     if (down) {
                        updateSlot(key, item.owner);
                     } else {
                        clearSlot(key, item.owner);
                     }

                     updateItemState(item);
                  }
               }
            }

            if (singles != null) {
               any = true;
               int n = singles.length;
               int px = x + offsetX;
               int py = y + offsetY;

               for(int i = 0; i < n; ++i) {
                  // Extra areas pass fireEvent false, so they act only on down events and never
                  // set keyStates.
                  processItem(key, px, py, down, move, singles[i], false);
               }
            }
         }

         if (down) {
            if (any) {
               // On down, slots are reconciled only when some list was processed; on release,
               // every slot is cleared.
               releaseSlots(key);
            }
         } else {
            clearSlots(key);
         }

         // A fired slot presses its key; a cancelled one releases it and is removed, and because
         // removeSlot moves the last slot into this index, i is stepped back to visit it.
         for(int i = 0; i < activeSlots; ++i) {
            SlotState slot = slots[i];
            if (slot.fired) {
               DeviceBridge.display.pressKey(slot.type);
            } else if (slot.cancel) {
               DeviceBridge.display.releaseKey(slot.type);
               removeSlot(slot.type);
               --i;
            }
         }

      }
   }

   private static void updateItemState(ClickableArea item) {
      if (item.owner.fired) {
         // pendingKeys is capped at 127.
         if (item.pendingKeys < 127) {
            ++item.pendingKeys;
         }

         item.pendingFire = true;
         item.pendingCancel = false;
      } else if (item.owner.cancel) {
         // Clearing dirty makes the next findSlot with create reinitialize the owner slot; a
         // pending fire becomes a pending cancel.
         item.dirty = false;
         if (item.pendingFire) {
            item.pendingCancel = true;
            item.pendingFire = false;
         }
      }

   }

   private static void releaseSlots(int key) {
      for(int i = 0; i < activeSlots; ++i) {
         updateSlot(key, slots[i]);
      }

   }

   /**
    * Single-touch example: a first hit has fired true and down false, so the key is pressed and
    * down is set. A later hit with down true clears fired, so it is not pressed again. A down
    * event that misses sets cancel, which releases the key. With multiTouch, slotDown records
    * which pointers hold the slot, and a miss cancels only if no other pointer still holds it.
    */
   private static void updateSlot(int key, SlotState slot) {
      if (multiTouch) {
         if (!slot.fired) {
            slot.slotDown[key] = false;
            if (slot.down) {
               slot.cancel = true;

               for(int j = 0; j < slotCount; ++j) {
                  if (j != key && slot.slotDown[j]) {
                     slot.cancel = false;
                     break;
                  }
               }
            }
         } else {
            slot.slotDown[key] = true;
            // fired survives only on the first hit, when the slot was not yet down.
            slot.fired = !slot.down;
         }
      } else {
         slot.cancel = slot.down && !slot.fired;
         slot.fired &= !slot.down;
      }

      slot.down |= slot.fired;
   }

   private static void clearSlots(int key) {
      for(int i = 0; i < activeSlots; ++i) {
         clearSlot(key, slots[i]);
      }

   }

   private static void clearSlot(int key, SlotState slot) {
      // On release a held slot cancels, unless another pointer still holds it under multiTouch;
      // cancelling clears fired and down.
      if (slot.down) {
         slot.cancel = true;
         if (multiTouch) {
            slot.slotDown[key] = false;

            for(int i = 0; i < slotCount; ++i) {
               if (i != key && slot.slotDown[i]) {
                  slot.cancel = false;
                  break;
               }
            }
         }

         if (slot.cancel) {
            slot.fired = false;
            slot.down = false;
         }
      } else {
         slot.cancel = false;
      }

   }

   public static void refreshStates() {
      synchronized(lock) {
         if (items != null) {
            int size = items.size();

            for(int i = 0; i < size; ++i) {
               ClickableArea item = (ClickableArea)items.elementAt(i);
               if (multiTouch) {
                  // enabled is true if a release latched the item since the last refresh or any
                  // pointer is still on it; wasDown is then cleared so the latch lasts one
                  // refresh.
                  item.enabled = item.wasDown || hasOtherPressed(item.keyStates, null, -1);
               } else {
                  item.enabled = item.wasDown || item.keyStates[0];
               }

               item.wasDown = false;
               if (item.group == 127) {
                  item.latchInput();
               }
            }

         }
      }
   }

   public static void reset() {
      synchronized(lock) {
         int i;
         if (activeSlots > 0) {
            i = slotIndex.length;

            while(i-- > 0) {
               if (slotIndex[i] >= 0) {
                  slotIndex[i] = -1;
               }
            }

            for(i = 0; i < activeSlots; ++i) {
               SlotState slot = slots[i];
               if (slot.down) {
                  // Only slots still down get a release; the SlotState objects stay in slots for
                  // reuse.
                  DeviceBridge.display.releaseKey(slot.type);
               }
            }

            activeSlots = 0;
         }

         if (items != null) {
            i = items.size();

            for(int j = 0; j < i; ++j) {
               ClickableArea item = (ClickableArea)items.elementAt(j);
               item.enabled = false;
               item.wasDown = false;

               for(int k = 0; k < slotCount; ++k) {
                  item.keyStates[k] = false;
                  if (item.kind == 1) {
                     item.prevKeyStates[k] = false;
                  }
               }

               if (item.group == 127) {
                  // A pending fire turns into a pending cancel, and all counters and flags are
                  // cleared.
                  item.pendingCancel = item.pendingFire;
                  item.pendingFire = false;
                  item.pendingKeys = 0;
                  item.lastKeys = 0;
                  item.firedFlag = false;
                  item.cancelFlag = false;
               }
            }
         }

      }
   }

   private static SlotState findSlot(ClickableArea item, boolean create) {
      SlotState slot = null;
      if (item == null) {
         return null;
      } else {
         byte type = item.group;
         int i = slotIndexOf(type);
         if (i >= 0 && i < slotIndex.length) {
            int index = slotIndex[i];
            if (index >= 0) {
               slot = slots[index];
            } else if (create) {
               slot = slots[activeSlots];
               if (slot == null) {
                  slot = new SlotState();
                  slots[activeSlots] = slot;
               } else {
                  slot.cancel = false;
                  slot.down = false;
               }

               if (multiTouch) {
                  resetSlotGroup(slot);
               }

               slot.type = type;
               slotIndex[i] = activeSlots++;
            }
         } else if (type == 127) {
            if (item.dirty) {
               slot = item.owner;
            } else if (create) {
               slot = item.owner;
               if (slot == null) {
                  slot = new SlotState();
                  item.owner = slot;
               } else {
                  slot.cancel = false;
                  slot.down = false;
               }

               if (multiTouch) {
                  resetSlotGroup(slot);
               }

               slot.type = type;
               item.dirty = true;
            }
         }

         // Returns null for groups outside the table other than 127, and when the slot does not
         // exist and create is false.
         return slot;
      }
   }

   private static void resetSlotGroup(SlotState slot) {
      // slotDown has one entry per pointer; entry 0 takes the slot's down flag and the rest are
      // cleared.
      if (slot.slotDown != null) {
         for(int i = 1; i < slotCount; ++i) {
            slot.slotDown[i] = false;
         }
      } else {
         slot.slotDown = new boolean[slotCount];
      }

      slot.slotDown[0] = slot.down;
   }

   private static void removeSlot(byte type) {
      int i = slotIndexOf(type);
      if (i >= 0 && i < slotIndex.length) {
         int index = slotIndex[i];
         if (index >= 0) {
            // Removal moves the last live slot into the freed position and updates its index
            // entry, keeping slots dense. The removed object is parked just past the end for
            // reuse: removing position 1 of 3 moves position 2 to 1.
            --activeSlots;
            if (index < activeSlots) {
               SlotState removed = slots[index];
               SlotState last = slots[activeSlots];
               slots[index] = last;
               slotIndex[slotIndexOf(last.type)] = index;
               slots[activeSlots] = removed;
            }

            slotIndex[i] = -1;
         }
      }

   }

   // Maps a group id in -64..63 (except 0) to a table index; negative ids use 64..127.
   private static int slotIndexOf(byte type) {
      int index = type;
      if (type == 0 || type >= 64 || type < -64) {
         index = -1;
      } else if (type < 0) {
         // -1 maps to 64 and -64 to 127.
         index = 63 - type;
      }

      return index;
   }

   private static void processItem(int key, int x, int y, boolean down, boolean move, ClickableArea item, boolean fireEvent) {
      // Areas must be selected; without fireEvent only down events are handled.
      if ((down || fireEvent) && item.selected) {
         SlotState slot = null;
         if (item.containsPoint(x, y)) {
            if (fireEvent) {
               // Kind 1 items mark the pointer only while armed or on a down move.
               if (item.kind != 1 || item.prevKeyStates[key] || down && move) {
                  item.keyStates[key] = true;
               }

               if (!down) {
                  if (slot == null) {
                     slot = findSlot(item, false);
                  }

                  // On release over an area whose slot is still down, the hit is latched in
                  // wasDown instead of keyStates.
                  if (slot != null && slot.down) {
                     item.wasDown = true;
                     item.keyStates[key] = false;
                  }
               }
            }

            // Kind 1 arms on a down move inside the area, kind 0 fires its slot on a down hit, and
            // other kinds turn the movement into repeated key taps.
            if (item.kind == 1) {
               if (down && move) {
                  item.prevKeyStates[key] = true;
               }
            } else if (down) {
               if (item.kind == 0) {
                  if (slot == null) {
                     slot = findSlot(item, true);
                  }

                  if (slot != null) {
                     slot.fired = true;
                  }
               } else {
                  repeatTouch(key, x, y, item, item.group);
               }
            }
         }

         // An armed kind 1 item keeps firing its slot on down events even when the pointer is
         // outside the area.
         if (item.kind == 1) {
            if (down) {
               if (item.prevKeyStates[key]) {
                  if (slot == null) {
                     slot = findSlot(item, true);
                  }

                  if (slot != null) {
                     slot.fired = true;
                  }
               }
            } else {
               // On release with multiTouch, an armed item whose pointer is on it or latched, with
               // no other armed pointer on it, clears the other pointers from its slot and latches
               // wasDown; the arm is then cleared in every case.
               if (multiTouch && item.prevKeyStates[key] && (item.keyStates[key] || item.wasDown) && !hasOtherPressed(item.keyStates, item.prevKeyStates, key)) {
                  if (slot == null) {
                     slot = findSlot(item, true);
                  }

                  if (slot != null) {
                     for(int i = 0; i < slotCount; ++i) {
                        if (i != key) {
                           slot.slotDown[i] = false;
                        }
                     }
                  }

                  item.wasDown = true;
                  item.keyStates[key] = false;
               }

               item.prevKeyStates[key] = false;
            }
         } else if (item.kind == 2 && move && !down) {
            // -1 drops the stored drag origin, so the next computeRepeat has no earlier position
            // and gives no steps.
            item.pressCount = -1;
         }
      }

   }

   /**
    * A null prevStates checks keyStates alone; current -1 excludes no pointer.
    */
   private static boolean hasOtherPressed(boolean[] keyStates, boolean[] prevStates, int current) {
      boolean found = false;

      for(int i = 0; i < slotCount; ++i) {
         if (i != current && keyStates[i] && (prevStates == null || prevStates[i])) {
            found = true;
            break;
         }
      }

      return found;
   }

   private static void repeatTouch(int key, int x, int y, ClickableArea item, byte type) {
      int steps;
      // Layers 0 and 1 repeat on vertical movement measured against height, others on horizontal
      // movement against width, each with its own axis value.
      if (item.layer != 0 && item.layer != 1) {
         steps = computeRepeat(x, item.width, item, (byte)2);
      } else {
         steps = computeRepeat(y, item.height, item, (byte)0);
      }

      for(int i = 0; i < steps; ++i) {
         // Each step is a press followed at once by a release of the group's key.
         DeviceBridge.display.pressKey(type);
         DeviceBridge.display.releaseKey(type);
      }

   }

   // Turns the drag distance since the last event into a number of key repeats,
   // carrying the remainder in 1/1024 units.
   private static int computeRepeat(int current, int span, ClickableArea item, byte axis) {
      int steps = 0;
      long now = DeviceBridge.currentTimeMillis();
      // Steps are counted only when priority is positive, an earlier position exists and the last
      // event was within 50 ms; otherwise the remainder is reset.
      if (item.priority > 0 && item.pressCount >= 0 && now - item.lastEventTime <= 50L) {
         int delta;
         // The movement's sign flips when layer equals the axis value.
         if (item.layer == axis) {
            delta = item.pressCount - current;
         } else {
            delta = current - item.pressCount;
         }

         if (delta > 0) {
            // Example: span 100, priority 10, delta 25 and remainder 0 give units 250, 2 steps and
            // remainder 50*1024/100 = 512. A later delta of 2 adds extra 512*100/10 = 5120, which
            // is 5 pixels, so units are 70, giving 0 steps and remainder 716.
            int extra = Math.abs(item.bindingId) * span / item.priority;
            int units = (delta + (extra / 1024 + (extra % 1024 >= 512 ? 1 : 0))) * item.priority;
            steps = units / span;
            int accum = units % span * 1024 / span;
            if (item.layer == axis) {
               // The remainder's sign follows direction, but only its magnitude is read back.
               item.bindingId = (short)(-accum);
            } else {
               item.bindingId = (short)accum;
            }
         } else if (delta < 0) {
            item.bindingId = 0;
         }
      } else {
         item.bindingId = 0;
      }

      // Position and time are stored on every call so the next delta is measured from here.
      item.lastEventTime = now;
      item.pressCount = current;
      return steps;
   }
}

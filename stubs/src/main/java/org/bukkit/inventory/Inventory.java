// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.inventory;

import java.util.HashMap;

/** Slots that hold a stack or nothing; a stack of amount 0 or of air empties its slot. */
public class Inventory {
    protected final ItemStack[] slots;
    private final int storageSize;

    public Inventory(int size, int storageSize) {
        this.slots = new ItemStack[size];
        this.storageSize = storageSize;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int index) {
        return slots[index];
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    /** Fills similar stacks up to the stack size, then empty storage slots; returns what did not fit, by argument. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int remaining = item.getAmount();
            for (int slot = 0; slot < storageSize && remaining > 0; slot++) {
                ItemStack stack = slots[slot];
                if (stack != null && stack.isSimilar(item)) {
                    int moved = Math.min(remaining, item.getMaxStackSize() - stack.getAmount());
                    if (moved > 0) {
                        stack.setAmount(stack.getAmount() + moved);
                        remaining -= moved;
                    }
                }
            }
            for (int slot = 0; slot < storageSize && remaining > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack stack = item.clone();
                    stack.setAmount(Math.min(remaining, item.getMaxStackSize()));
                    slots[slot] = stack;
                    remaining -= stack.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(remaining);
                leftovers.put(i, leftover);
            }
        }
        return leftovers;
    }
}

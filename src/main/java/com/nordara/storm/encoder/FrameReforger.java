/*
 * Interleaves the items of one string list evenly among the elements of another, building the
 * merged sequence in a local list.
 */
package com.nordara.storm.encoder;

import java.util.LinkedList;

public class FrameReforger {

    /**
     * When the original list is longer, newItems must not be empty. Otherwise the original list
     * must not hold exactly one element, or the integer division by zero throws
     * ArithmeticException.
     */
    private static void distributeElements(LinkedList<String> originalList, LinkedList<String> newItems) {
        LinkedList<String> newList = new LinkedList<String>();

        int remainingNewItems = newItems.size();
        int newItemListPointer = 0;

        int currentJump = 0;

        int k = 0;

        if (originalList.size() > newItems.size()) {
            // If the newItems list is smaller, add it when the original one shows up
            int itemJump = (int) Math.floor(originalList.size() / newItems.size());
            int i;

            // With 6 original and 2 new items, itemJump is 3 and currentJump cycles 0 to 3, giving
            // o0 o1 o2 o3 n0 o4 o5, then n1 appended as leftover.
            for (i = 0; i < originalList.size(); i++) {
                newList.add(originalList.get(i));

                if (newItemListPointer < newItems.size() && currentJump == itemJump) {
                    newList.add(newItems.get(newItemListPointer));

                    newItemListPointer++;
                    remainingNewItems--;
                }

                currentJump++;

                if (currentJump > itemJump) {
                    currentJump = 0;
                }
            }

            for (k = 0; k < remainingNewItems; k++) {
                newList.add(newItems.get(newItems.size() - remainingNewItems + k));
            }
        } else {
            int i, spacesBetween = originalList.size() - 1;
            int k2;

            int elementsPerSpace = (int) Math.floor(newItems.size() / spacesBetween);

            // With 3 original and 5 new items, two go after each original: o0 n0 n1 o1 n2 n3 o2
            // n4.
            for (i = 0; i < originalList.size(); i++) {
                newList.add(originalList.get(i));

                // We take X elements from the new list, and place them after the actual original element.
                for (k = 0; k < elementsPerSpace; k++) {
                    if (newItemListPointer < newItems.size()) {
                        newList.add(newItems.get(newItemListPointer));

                        newItemListPointer++;
                        remainingNewItems--;
                    }
                }
            }

            // Add the remaining elements
            for (k2 = 0; k2 < remainingNewItems; k2++) {
                newList.add(newItems.get(newItems.size() - remainingNewItems + k2));
            }
        }
    }
}

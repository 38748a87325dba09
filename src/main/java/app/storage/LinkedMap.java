/*
 * Keeps items in a doubly linked list, ordered from head to tail, while a HashMap indexes them by
 * the key each node reports, so lookups by key and reordering both avoid walking the list. Items
 * carry their own prev and next links by extending Node, and the list only rewires those links.
 * addFirst, moveNode and removeHead maintain the order, and remove and removeIf drop entries from
 * both the list and the index.
 */
package app.storage;

import java.util.HashMap;

public class LinkedMap<T, V extends LinkedMap.Node<T>>  {
    private final HashMap<T, V> index = new HashMap<T, V>();
    private V head;
    private V tail;

    public void addFirst(V item) {
        index.put(item.key(), item);

        if (head != null) {
            head.prev = item;
            item.next = head;
        }

        if (tail == null) tail = item;
        head = item;
    }

    private void unlink(V node, boolean remove) {
        // Head and tail are updated before the neighbours are rewired, because both steps read
        // node.prev and node.next, which are cleared afterwards.
        if (head == node) head = (V) node.next;
        if (tail == node) tail = (V) node.prev;

        if (node.prev != null) node.prev.next = node.next;
        if (node.next != null) node.next.prev = node.prev;

        node.prev = null;
        node.next = null;

        // removeHead passes false, so the detached node stays in the index and contains still
        // reports its key.
        if (remove) index.remove(node.key());
    }

    public V removeHead() {
        if (head != null) {
            V oldHead = head;
            unlink(head, false);
            return oldHead;
        } else {
            return null;
        }
    }

    public interface Filter<T, V extends Node<T>> {
        boolean accept(V item);
    }

    public void remove(T key) {
        V n = index.get(key);
        if (n != null) unlink(n, true);
    }

    public void removeIf(Filter<T, V> filter) {
        Node<T> h = head;
        Node<T> n;
        while (h != null) {
            // The next link is saved first because unlink clears h.next.
            n = h.next;
            if (filter.accept((V) h)) unlink((V) h, true);
            h = n;
        }
    }

    public boolean isEmpty() {
        return tail == null;
    }

    public boolean contains(T key) {
        return index.containsKey(key);
    }

    // Moves a linked node to the head (true) or to the tail (false) of the list
    public boolean moveNode(T key, boolean moveToHead) {
        V node = index.get(key);;
        if (node == null) return false;
        if (moveToHead) {
            // A node with no neighbours is not relinked; a node that removeHead detached but kept
            // in the index has none.
            if (node != head && (node.next != null || node.prev != null)) {
                if (node.prev != null) node.prev.next = node.next;
                if (node.next != null) node.next.prev = node.prev;
                if (tail == node) tail = (V) node.prev;

                head.prev = node;
                node.next = head;
                node.prev = null;
                head = node;
            }
        } else {
            if (node != tail && (node.next != null || node.prev != null)) {
                if (node.prev != null) node.prev.next = node.next;
                if (node.next != null) node.next.prev = node.prev;
                if (head == node) head = (V) node.next;

                tail.next = node;
                node.prev = tail;
                node.next = null;
                tail = node;
            }
        }
        return true;
    }

    public static abstract class Node<T> {
        protected Node<T> prev;
        protected Node<T> next;
        protected abstract T key();
    }
}

package com.alvedex.light.Models;

import android.util.Pair;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Prefix tree where each node stores a weight for its character, and a word end is marked by a '$'
 * child pointing at one shared END_NODE. A '$' inside an item is read as a word end.
 */
class Trie {
    private final char DELIMITER = '$';

    private TrieNode root;

    private final TrieNode END_NODE;

    Trie() {
        root = new TrieNode();
        END_NODE = new TrieNode();
    }

    synchronized void addItem(String item, int[] weight) {
        if (item == null || item.length() == 0) {
            return;
        }
        // Weights are per character: weight[i] belongs to the node for item.charAt(i).
        if (item.length() != weight.length) {
            throw new RuntimeException("size of item and weight must be same");
        }
        TrieNode current = root;
        for (int i = 0, len = item.length(); i < len; i++) {
            char c = item.charAt(i);
            if (current.getChild(c) == null) {
                current.setChild(c, new TrieNode(weight[i]));
            } else {
                // update the node with the weight
                current.getChild(c).weight = Math.max(weight[i], current.getChild(c).weight);
            }
            current = current.getChild(c);
        }
        // Every word end points at the same END_NODE, which has no children.
        current.setChild(DELIMITER, END_NODE);
    }

    void removeItem(String item) {
        removeItem(root, item, 0);
    }

    /**
     * Returns null when the node is left without children so the parent drops that branch; a
     * missing path leaves the trie unchanged.
     */
    private TrieNode removeItem(TrieNode node, String item, int depth) {
        // returns null if the node has no children left,
        // which implies that the removed item is not a prefix of some other element
        if (node == null) {
            return null;
        }
        // reached end of the word
        if (depth == item.length()) {
            // its possible that some other word may have the prefix so remove only the item end marker
            node.childrenMap.remove(DELIMITER);
            if (node.childrenMap.size() == 0) {
                return null;
            } else {
                return node;
            }
        }
        if (node.childrenMap.get(item.charAt(depth)) == null) {
            return node;
        }
        // call removeItem on the next node corresponding to next character of the item
        if (removeItem(node.getChild(item.charAt(depth)), item, depth + 1) == null) {
            node.childrenMap.remove(item.charAt(depth));
        }
        if (node.childrenMap.size() == 0) {
            return null;
        } else {
            return node;
        }
    }

    List<String> getSuggestions(String prefix, int maxReturnCount) {
        // search until prefix is reached
        TrieNode dest = root;
        for (int i = 0; i < prefix.length(); i++) {
            // a TrieNode has either DELIMITER( used as end reached to check end of item)
            // or item character children
            char c = prefix.charAt(i);
            // SparseArray keys are ints; the char is looked up by its code.
            dest = dest.childrenMap.get(c);
            if (dest == null) {
                return new ArrayList<>();
            }
        }
        return getSuggestions(dest, new StringBuilder(prefix), maxReturnCount);
    }

    /**
     * Best-first walk: nodes are expanded in descending weight, and a word is emitted when the
     * node holding its '$' child is expanded. The order therefore follows the weight of each
     * word's last node, but only once its ancestors have been expanded.
     */
    private List<String> getSuggestions(TrieNode sub, StringBuilder prefix, int maxReturnCount) {
        // check if sub is null
        if (sub == null || sub.childrenMap.size() == 0) {
            return new ArrayList<String>();
        }

        List<String> suggestions = new ArrayList<>();

        HashMap<TrieNode, StringBuilder> trieNodeStringBuilderHashMap = new HashMap<>();
        //put the root of subtree in the pair with the top most string builder
        trieNodeStringBuilderHashMap.put(sub, prefix);

        // Hold the children of the trie in the sorted format based on their weight
        final PriorityQueue<SortablePair<TrieNode>> pq = new PriorityQueue<>();
        // The subtree root's own weight does not matter; it is the only entry and is expanded
        // first.
        pq.add(new SortablePair<>(sub, 0));

        while (suggestions.size() < maxReturnCount && !pq.isEmpty()) {
            SortablePair<TrieNode> node = pq.remove();

            // The shared END_NODE may be queued many times; once its entry has been removed, later
            // pops find null and are skipped.
            StringBuilder stringBuilder = trieNodeStringBuilderHashMap.get(node.first);
            if (stringBuilder == null) {
                // node was already processed (e.g. the shared end node), so continue checking for other items
                continue;
            }
            // If this node is a terminal node, get current string
            // Hence push current string to list of suggestions String
            if (node.first.childrenMap.size() > 0) {
                // curr.children is always non-null
                SparseArray<TrieNode> childrenMap = node.first.childrenMap;
                for (int i = 0; i < childrenMap.size(); i++) {
                    int key = childrenMap.keyAt(i);
                    // The int key is compared with the char delimiter by its code.
                    if (key == DELIMITER) {
                        suggestions.add(stringBuilder.toString());
                        if (suggestions.size() == maxReturnCount) {
                            // found the all the suggestions required break from search
                            return suggestions;
                        }
                    }
                    if (childrenMap.valueAt(i) != null) {
                        // check if the children are not null then add
                        TrieNode child = childrenMap.valueAt(i);
                        // Each child gets its own copy so sibling paths do not share a builder.
                        trieNodeStringBuilderHashMap.put(child, new StringBuilder(stringBuilder).append((char) key));
                        pq.add(new SortablePair<>(child, child.weight));
                    }
                }
            }
            // remove it from the current hash map
            trieNodeStringBuilderHashMap.remove(node.first);
        }
        return suggestions;
    }

    /**
     * Adds to every node along the item's path, which also raises other words sharing that prefix.
     * Stops at the first missing character but keeps the increments already made.
     */
    void addWeight(String item, int weightToAdd) {
        // traverse through trie and update the weight field of each node
        TrieNode curr = root;
        for (int i = 0, len = item.length(); i < len; i++) {
            curr = curr.childrenMap.get(item.charAt(i));
            if (curr == null) {
                return;
            }
            curr.weight = curr.weight + weightToAdd;
        }
    }

    /**
     * Depth-first collection of every stored word as parallel character and weight lists. arr and
     * weightArray are shared and backtracked, so each result takes a copy.
     */
    private ArrayList<Pair<ArrayList<Character>, ArrayList<Integer>>> flat(TrieNode root, ArrayList<Character> arr, final ArrayList<Integer> weightArray) {
        // root equal to null can be simply the stoping condition
        if (root == null) {
            return null;
        } else if (root == END_NODE) {
            final Pair<ArrayList<Character>, ArrayList<Integer>> data = new Pair<>(new ArrayList<>(arr), new ArrayList<>(weightArray));
            return new ArrayList<>(Collections.singleton(data));
        } else {
            ArrayList<Pair<ArrayList<Character>, ArrayList<Integer>>> res = new ArrayList<>();
            for (int i = 0, len = root.childrenMap.size(); i < len; i++) {
                char key = (char) root.childrenMap.keyAt(i);
                if (key != DELIMITER) {
                    // add the node character and child array and traverse
                    arr.add(key);

                    // add the weight
                    weightArray.add(root.getChild(key).weight);

                    ArrayList<Pair<ArrayList<Character>, ArrayList<Integer>>> ret = flat(root.getChild(key), arr, weightArray);
                    if (ret != null && ret.size() > 0) {
                        res.addAll(ret);
                    }
                } else {
                    if (arr.size() > 0) {
                        final Pair<ArrayList<Character>, ArrayList<Integer>> data = new Pair<>(new ArrayList<>(arr), new ArrayList<>(weightArray));
                        res.add(data);
                    }
                }
            }
            // Pops the entry this node's parent pushed; at the root both lists are empty and
            // nothing is popped.
            if (arr.size() > 0) {
                arr.remove(arr.size() - 1);
                weightArray.remove(weightArray.size() - 1);
            }

            return res;
        }
    }

    /**
     * Two lines per word: the lower-cased word, then its weights comma separated, e.g. "Ab" with
     * [3,1] gives "ab\n3,1\n". Words come out in reverse of collection order.
     */
    String getStringRepresentation() {
        ArrayList<Pair<ArrayList<Character>, ArrayList<Integer>>> trieRepresentation = flat(root, new ArrayList<>(), new ArrayList<>());
        // now use string builder to get the string value and append to it
        StringBuilder s = new StringBuilder();
        while (!trieRepresentation.isEmpty()) {
            Pair<ArrayList<Character>, ArrayList<Integer>> item = trieRepresentation.remove(trieRepresentation.size() - 1);

            if (item.first == null || item.first.size() == 0) {
                continue;
            }
            StringBuilder itemStr = new StringBuilder();
            StringBuilder weightStr = new StringBuilder();
            for (char c : item.first) {
                itemStr.append(Character.toLowerCase(c));
            }
            for (int w : item.second) {
                weightStr.append(w);
                weightStr.append(",");
            }
            // Drops the trailing comma; the weight list is not empty here because it holds one
            // entry per character.
            weightStr.deleteCharAt(weightStr.length() - 1);
            itemStr.append('\n');
            weightStr.append('\n');
            s.append(itemStr);
            s.append(weightStr);
        }
        return s.toString();
    }

    void destroy() {
        root = null;
    }

    // second type has to be integer; pairs with higher second value come first
    private static class SortablePair<T> extends Pair<T, Integer> implements Comparable<SortablePair> {

        SortablePair(T first, Integer second) {
            super(first, second);
        }


        @Override
        public int compareTo(SortablePair o) {

            if (o.second instanceof Integer) {
                // The reversed subtraction makes PriorityQueue, a min-heap, return the highest
                // second value first.
                return (int) o.second - this.second;
            } else {
                throw new RuntimeException("second type must be integer");
            }
        }
    }

    private static class TrieNode {
        private int weight;
        SparseArray<TrieNode> childrenMap;

        private TrieNode() {
            this.childrenMap = new SparseArray<>();
        }

        TrieNode(int weight) {
            this.weight = weight;
            this.childrenMap = new SparseArray<>();
        }

        TrieNode getChild(char c) {
            return childrenMap.get(c);
        }

        void setChild(char c, TrieNode child) {
            childrenMap.put(c, child);
        }
    }

}

package com.alvedex.light.Models;

import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Indexes items by name in the trie and keeps, per name, every (resource, type) pair sharing that
 * name.
 */
public class TrieManager {
    public static final int SHARE_WEIGHT = 1;
    public static final int CLICKED_WEIGHT = 1;

    private Trie trie;
    private HashMap<String, ArrayList<Pair<String, Byte>>> nameMap;
    private HashMap<String, String> contactThumbnailUri;

    TrieManager() {
        nameMap = new HashMap<>();
        contactThumbnailUri = new HashMap<>();
        trie = new Trie();
    }

    void addFileDefaultWeights(Uri path, String name, byte type) {
        if (path == null || type == SearchItem.INVALID) {
            return;
        }
        // Default weights come from the type and the name length, one per character.
        addFile(path, name, type, SearchItem.getDefaultWeightArray(type, name.length()));
    }

    void addFile(Uri path, String name, byte type, int[] weightArr) {
        if (path == null || type == SearchItem.INVALID) {
            return;
        }
        addUtil(type, name, path.toString(), weightArr);
    }

    void addAppDefaultWeights(String name, String packageName) {
        addApp(name, packageName, SearchItem.getDefaultWeightArray(SearchItem.APP, name.length()));
    }

    void addApp(String name, String packageName, int[] weightArr) {
        addUtil(SearchItem.APP, name, packageName, weightArr);
    }

    void addContactWithDefaultWeight(String name, String number, String imageSrc) {
        addContact(name, number, imageSrc, SearchItem.getDefaultWeightArray(SearchItem.CONTACT, name.length()));
    }

    void addContact(String name, String number, String imageSrc, int[] weightArr) {
        if (number == null || number.length() <= 0) {
            return;
        }
        // For contacts the name is the trie key and the number is the resource, which also keys
        // the thumbnail map.
        addUtil(SearchItem.CONTACT, name, number, weightArr);
        contactThumbnailUri.put(number, imageSrc);
    }

    private synchronized boolean addUtil(byte type, String name, String resource, int[] weightArr) {
        // add the name and extra string to the trie
        if (name.length() <= 0) {
            return false;
        }
        // add item to the hashmap based on name
        if (nameMap.get(name) == null) {
            // The trie holds each name once. weightArr only counts for the first item with that
            // name; later ones only append to the list.
            nameMap.put(name, new ArrayList<>());
            // name map is empty. so add it to trie too
            trie.addItem(name, weightArr);
        }

        nameMap.get(name).add(new Pair<>(resource, type));
        return true;
    }

    void removeItem(SearchItem item) {
        if (item == null || item.getName() == null || item.getName().length() == 0) {
            return;
        }
        String name = item.getName();
        if (!nameMap.containsKey(name)) {
            return;
        }
        List<Pair<String, Byte>> list = nameMap.get(name);
        if (list == null || list.size() <= 0) {
            return;
        }
        // Only the first pair with a matching resource is removed, along with its thumbnail for
        // contacts.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).first.equals(item.getResource())) {
                if (item.getType() == SearchItem.CONTACT) {
                    contactThumbnailUri.remove(item.getResource());
                }
                // found the exact item remove it
                list.remove(i);
                break;
            }
        }
        // The trie entry goes only when no item with this name is left.
        if (list.size() == 0) {
            // no item with this name is left, so remove it from hashmap as well as from the Trie.
            nameMap.remove(name);
            trie.removeItem(name);
        }

    }

    private ArrayList<SearchItem> getItems(String name) {
        if (!nameMap.containsKey(name)) {
            return null;
        }
        ArrayList<Pair<String, Byte>> resArray = nameMap.get(name);
        if (resArray == null || resArray.size() == 0) {
            return null;
        }
        ArrayList<SearchItem> result = new ArrayList<>();
        for (Pair<String, Byte> item : resArray) {
            // Pairs of type INVALID produce no SearchItem.
            if (item.second != SearchItem.INVALID) {
                if (item.second == SearchItem.CONTACT) {
                    result.add(new SearchItem(item.second, item.first, name, contactThumbnailUri.get(item.first)));
                } else {
                    result.add(new SearchItem(item.second, item.first, name));
                }
            }
        }
        return result;
    }

    List<SearchItem> getTrieSuggestions(String prefix, int count) {
        if (prefix == null || prefix.length() == 0) {
            return new ArrayList<>();
        }
        // count limits names, not items, since each name can map to several items.
        List<String> suggestions = trie.getSuggestions(prefix, count);
        List<SearchItem> items = new ArrayList<>();
        if (suggestions == null || suggestions.size() <= 0) {
            // return an empty array list cause there are no suggestions
            return items;
        }
        for (String sugg : suggestions) {
            ArrayList<SearchItem> list = getItems(sugg);
            if (list != null && list.size() > 0) {
                items.addAll(list);
            }
        }
        return items;
    }

    void incrementWeight(String itemName, int weightToIncrement) {
        // Unknown names are ignored, so the prefix nodes of an unindexed name are not raised.
        if (!nameMap.containsKey(itemName)) {
            return;
        }
        trie.addWeight(itemName, weightToIncrement);
    }

    String getTrie() {
        return trie.getStringRepresentation();
    }

    /**
     * Only the trie is released; the name and thumbnail maps stay filled.
     */
    void destroy() {
        if (trie != null) {
            trie.destroy();
        }
        trie = null;
    }
}

package com.alvedex.light.Models;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines weighted trie matches with cached items, moving the cached item whose name best matches
 * the query to the front.
 */
public class SuggestionManager {
    private final static int MINIMUM_PREFIX_THRESHOLD = 1;
    private TrieManager trieManager;
    private CacheManager cacheManager;

    SuggestionManager(TrieManager trieManager) {
        this.cacheManager = new CacheManager();
        this.trieManager = trieManager;
    }

    public List<SearchItem> getSuggestions(String query) {
        // At most 16 trie names are requested, but each name can expand to several items, so the
        // list may be longer.
        List<SearchItem> suggestionList = trieManager.getTrieSuggestions(query, 16);
        List<SearchItem> cacheSuggestions = cacheManager.getRecentlyAccessed();
        // check if any of cache suggestions has prefix length > MINIMUM_PREFIX_THRESHOLD
        // take the one which contains the best prefix and put it at the front of the suggestion list
        // if query length < 3 then treat it differently

        // This list holds the element from cache which has match with query.
        ArrayList<Pair<SearchItem, Integer>> prefixMatched = new ArrayList<>();
        for (SearchItem item : cacheSuggestions) {
            int len = commonPrefixLength(query, item.getName());
            // With a threshold of 1, a cached name must share at least its first two characters
            // with the query. A null query matches nothing.
            if (len > MINIMUM_PREFIX_THRESHOLD) {
                prefixMatched.add(new Pair<>(item, len));
            }
        }
        if (prefixMatched.size() == 0) {
            return suggestionList;
        }

        SearchItem searchItemToBeInSuggestion = null;
        // if length is < 3 then take the first element.
        if (query.length() < 3) {
            searchItemToBeInSuggestion = prefixMatched.get(0).first;
        } else {
            // length is >= 3 so take the one with the longest matched prefix
            int maxLen = 0;
            // Strict greater-than keeps the earliest item among equal prefix lengths.
            for (int i = 0; i < prefixMatched.size(); i++) {
                if (prefixMatched.get(i).second > maxLen) {
                    maxLen = prefixMatched.get(i).second;
                    searchItemToBeInSuggestion = prefixMatched.get(i).first;
                }
            }
        }

        // remove the chosen item from the list cause it has to be put at front.
        suggestionList.remove(searchItemToBeInSuggestion);
        // Removing first avoids a duplicate; if no element equals it, the list simply grows by
        // one.
        suggestionList.add(0, searchItemToBeInSuggestion);

        return suggestionList;
    }

    private int commonPrefixLength(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return 0;
        }
        int shortSize = Math.min(s1.length(), s2.length());
        int len = 0;
        for (int i = 0; i < shortSize; i++) {
            if (s1.charAt(i) != s2.charAt(i)) {
                return len;
            }
            len++;
        }
        return len;
    }

    void initCache(ArrayList<SearchItem> items) {

        // Drains the passed list from its last element, so it is empty afterwards and the cache
        // receives items in reverse order.
        for (int i = items.size() - 1; items.size() > 0; i--) {
            SearchItem item = items.remove(i);
            cacheManager.add(item.getName(), item);
        }
    }

    public void incrementWeight(String item, int weightToIncrement) {
        trieManager.incrementWeight(item, weightToIncrement);

    }

    public void deleteSuggestion(SearchItem item) {
        cacheManager.remove(item.getName());
        trieManager.removeItem(item);
    }

    void destroy() {
        // remember to also delete trie and cache
        cacheManager.destroy();
        trieManager.destroy();
        // Any call after destroy fails on the nulled managers.
        cacheManager = null;
        trieManager = null;
    }
}

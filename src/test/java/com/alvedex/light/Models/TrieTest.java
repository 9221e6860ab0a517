/*
 * Checks the word index at three levels. Trie holds words with one weight per character and
 * answers prefixes heaviest first. TrieManager maps search items onto those words, so items can
 * share a name. SuggestionManager joins the trie's matches with a cache of recent files.
 */
package com.alvedex.light.Models;

import static org.junit.Assert.*;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrieTest {

    @Test
    public void suggestionsComeHeaviestFirstUpToTheCount() {
        Trie trie = new Trie();
        // Each array gives one weight per character, and the words differ only in the last one: 1,
        // 5 and 3. With a count of 2 the result is car, then cab, and cat is cut off.
        trie.addItem("cat", new int[]{1, 1, 1});
        trie.addItem("car", new int[]{1, 1, 5});
        trie.addItem("cab", new int[]{1, 1, 3});
        assertEquals(Arrays.asList("car", "cab"), trie.getSuggestions("ca", 2));
        assertTrue(trie.getSuggestions("x", 2).isEmpty());
    }

    @Test
    public void removingAWordKeepsTheWordsThatShareItsPrefix() {
        Trie trie = new Trie();
        trie.addItem("an", new int[]{1, 1});
        trie.addItem("anna", new int[]{1, 1, 1, 1});
        // Removing a word that was never added must change nothing.
        trie.removeItem("ant");
        trie.removeItem("an");
        assertEquals(Arrays.asList("anna"), trie.getSuggestions("a", 5));
        trie.removeItem("anna");
        assertTrue(trie.getSuggestions("a", 5).isEmpty());
    }

    @Test
    public void weightsAreRaisedAlongThePathAndWrittenPerCharacter() {
        Trie trie = new Trie();
        trie.addItem("ab", new int[]{3, 1});
        // addWeight raises each node along the path, even for an absent word: "ax" still adds 1 to
        // 'a'. So 'a' is 3 + 2 + 1 = 6 and 'b' is 1 + 2 = 3, written as the word, a newline, then
        // the weights joined by commas.
        trie.addWeight("ab", 2);
        trie.addWeight("ax", 1);
        assertEquals("ab\n6,3\n", trie.getStringRepresentation());
    }

    @Test
    public void itemsSharingANameComeAndGoOneByOne() {
        TrieManager manager = new TrieManager();
        manager.addFileDefaultWeights(Uri.parse("content://media/1"), "song", SearchItem.AUDIO);
        manager.addFileDefaultWeights(Uri.parse("content://media/2"), "song", SearchItem.VIDEO);
        manager.incrementWeight("sox", 5);
        assertEquals("song\n7,7,7,7\n", manager.getTrie());
        List<SearchItem> items = manager.getTrieSuggestions("so", 16);
        assertEquals(2, items.size());

        // Removing one item keeps the shared name for the other; removing the last one empties the
        // trie.
        manager.removeItem(items.get(0));
        assertEquals(Arrays.asList(items.get(1)), manager.getTrieSuggestions("so", 16));
        manager.removeItem(items.get(1));
        assertEquals("", manager.getTrie());
    }

    @Test
    public void theBestMatchingRecentFileGoesInFront() {
        TrieManager manager = new TrieManager();
        manager.addAppDefaultWeights("alpha", "org.example.alpha");
        SuggestionManager suggestions = new SuggestionManager(manager);
        SearchItem alps = new SearchItem(SearchItem.IMAGE, "content://media/1", "alps.jpg");
        SearchItem alpine = new SearchItem(SearchItem.AUDIO, "content://media/2", "alpine.mp3");
        manager.addFileDefaultWeights(Uri.parse(alps.getResource()), alps.getName(), alps.getType());
        // Oldest first, as indexing hands them over.
        suggestions.initCache(new ArrayList<>(Arrays.asList(alps, alpine)));

        // alps.jpg is both in the trie and in the cache, yet it comes back once.
        List<SearchItem> longest = suggestions.getSuggestions("alps");
        assertEquals(Arrays.asList(alps), longest);
        // Both cached files match "al"; the newer one goes in front even though it is not in the
        // trie.
        assertEquals(alpine, suggestions.getSuggestions("al").get(0));
        assertEquals("[alpha, alps.jpg]", names(suggestions.getSuggestions("a")));
    }

    private static String names(List<SearchItem> items) {
        List<String> names = new ArrayList<>();
        for (SearchItem item : items) names.add(item.getName());
        return names.toString();
    }
}

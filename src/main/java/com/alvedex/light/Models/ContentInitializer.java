/*
 * Builds the search index at startup. It loads saved per-name weights from a private file, then
 * starts seven background threads that feed apps, contacts, audio, video, images, PDFs and
 * documents into a shared TrieManager. Each item uses its saved weights when its lowercased name
 * has them, and default weights otherwise. Media and document files also pass through a bounded
 * heap that keeps the most recently changed ones. Each thread reports to onThreadEnd, and the last
 * one hands those newest files to the SuggestionManager as its first cache, while saveTrie writes
 * the trie back once all threads are done and can cut loading short through isValid.
 */
package com.alvedex.light.Models;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.alvedex.light.Utils.ContactUtils;
import com.alvedex.light.Utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

public class ContentInitializer {
    private final String TRIE_STORAGE = "trie.txt";
    /**
     * Must equal the number of loader threads started in addContentToItemManager, seven, because
     * onThreadEnd treats reaching this count as the end of loading.
     */
    private final int THREAD_COUNT = 7;
    private Context context;
    private TrieManager trieManager;
    /**
     * Changed only inside the synchronized onThreadEnd; saveTrie compares it with THREAD_COUNT to
     * decide whether the trie is complete enough to write.
     */
    private int threadCompleted;
    private SuggestionManager suggestionManager;
    /**
     * True while loading may go on. Loaders check it before and during their work and stop early
     * once it is false; it turns false when the last loader finishes or when saveTrie is called.
     */
    private boolean isValid;
    /**
     * Maps a lowercased item name to the weights read from the trie file; set to null once loading
     * ends, so only the loaders read it.
     */
    private HashMap<String, int[]> weightMap;
    /**
     * Min-heap under FileItem ordering that addFile caps at CacheManager.CACHE_SIZE, so its head
     * is the entry to evict when a newer file arrives.
     */
    private PriorityQueue<FileItem> newestFiles = new PriorityQueue<>();

    public ContentInitializer(Context context) {
        threadCompleted = 0;
        isValid = false;
        trieManager = new TrieManager();
        suggestionManager = new SuggestionManager(trieManager);
        this.context = context;
        // Loading starts in the constructor, so background threads are already adding to
        // trieManager when the constructor returns and the index fills in asynchronously.
        addContentToItemManager(context);
    }

    private void log(String txt) {
        Log.e("trie", txt);
    }


    private void addContentToItemManager(Context context) {
        // The weights must be loaded and isValid set before any thread starts, because each loader
        // reads both as soon as it runs.
        weightMap = getWeightsMap(context);
        isValid = true;
        addApps();
        addContacts();
        addAudioToItemManager();
        addVideoToItemManager();
        addImageToItemManager();
        addPDFsToItemManager();
        addDocsToItemManager();
    }

    //Reads the file and stores the data to weightMap
    private HashMap<String, int[]> getWeightsMap(Context context) {
        HashMap<String, int[]> weightMap = new HashMap<>();
        try {
            // A missing file makes openFileInput throw, which the catch turns into an empty map,
            // so every item then gets default weights.
            InputStream inputStream = context.openFileInput(TRIE_STORAGE);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line, searchItem = null;
                int counter = 0;
                while ((line = bufferedReader.readLine()) != null) {
                    // Even-numbered lines are names and odd ones their weights, e.g. the lines
                    // "camera" then "2,3" give camera -> [2, 3]; a trailing name with no weights
                    // line is never stored.
                    if (counter % 2 == 0) {
                        searchItem = line;
                    } else {
                        weightMap.put(searchItem, getWeightsArray(line));
                    }
                    counter++;
                }
                bufferedReader.close();
                inputStream.close();
            }
        } catch (Exception e) {
        }
        // A read or parse failure stops reading but keeps the pairs already stored, so a partly
        // malformed file still yields a partial map.
        return weightMap;
    }

    private int[] getWeightsArray(String weights) {
        // Splits on commas and parses each part, e.g. "3,10,4" becomes [3, 10, 4]; a non-numeric
        // part throws NumberFormatException, which getWeightsMap catches.
        String[] arr = weights.split(",");
        int len = arr.length;
        int[] result = new int[len];
        for (int i = 0; i < len; i++) {
            result[i] = Integer.parseInt(arr[i]);
        }
        return result;
    }


    private void addContacts() {

        Runnable contactLoader = new Runnable() {
            @Override
            public void run() {
                // A loader that skips its work still calls onThreadEnd, so it is counted toward
                // THREAD_COUNT like one that ran.
                if (!isValid) {
                    onThreadEnd();
                    return;
                }
                // The contact thread counts as finished only when the listener's onComplete runs,
                // not when this run method returns.
                ContactUtils.fetchContacts(new ContactUtils.ContactResultListener() {
                    @Override
                    public boolean addContact(String name, String number, String thumbnail) {
                        if (isValid) {
                            name = name.toLowerCase();
                            if (weightMap.containsKey(name))
                                trieManager.addContact(name, number, thumbnail,
                                        weightMap.get(name));
                            else
                                trieManager.addContactWithDefaultWeight(name, number,
                                        thumbnail);
                        }
                        // The return value reports whether loading is still valid; once it is
                        // false, later contacts are no longer added here.
                        return isValid;
                    }

                    @Override
                    public void onComplete() {
                        onThreadEnd();
                    }
                }, context);
            }
        };

        Thread thread = new Thread(contactLoader);
        thread.start();
    }

    private void addApps() {

        Runnable appLoader = new Runnable() {
            @Override
            public void run() {
                if (!isValid) {
                    onThreadEnd();
                    return;
                }
                final PackageManager pm = context.getPackageManager();
                List<ApplicationInfo> packages =
                        pm.getInstalledApplications(PackageManager.GET_META_DATA);
                String pckName, name;
                // isValid is rechecked for each package, so loading stops soon after saveTrie is
                // called.
                for (int i = 0; isValid && i < packages.size(); i++) {
                    ApplicationInfo appInfo = packages.get(i);
                    name = (String) pm.getApplicationLabel(appInfo);
                    pckName = appInfo.packageName;
                    // Only packages with a launch intent and a non-empty label are indexed.
                    if (pm.getLaunchIntentForPackage(pckName) != null && name.length() > 0) {
                        name = name.toLowerCase();
                        if (weightMap.containsKey(name))
                            trieManager.addApp(name, pckName, weightMap.get(name));
                        else
                            trieManager.addAppDefaultWeights(name, pckName);
                    }
                }
                onThreadEnd();
            }
        };

        Thread thread = new Thread(appLoader);
        thread.start();

    }

    private void addVideoToItemManager() {
        String[] PROJECTION = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.DISPLAY_NAME
        };
        Uri EXTERNAL_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        addMediaFilesUtil(EXTERNAL_CONTENT_URI, PROJECTION, SearchItem.VIDEO, null);
    }

    private void addAudioToItemManager() {
        String[] PROJECTION = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.DISPLAY_NAME
        };
        Uri EXTERNAL_CONTENT_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        addMediaFilesUtil(EXTERNAL_CONTENT_URI, PROJECTION, SearchItem.AUDIO, null);
    }

    private void addImageToItemManager() {
        String[] PROJECTION = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DISPLAY_NAME
        };
        Uri EXTERNAL_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String where;
        where = MediaStore.Images.Media.DATE_ADDED + " DESC LIMIT " + 50;
        // The sort-order argument carries a limit clause, so the image query asks for only the 50
        // most recently added images rather than the whole collection.
        addMediaFilesUtil(EXTERNAL_CONTENT_URI, PROJECTION, SearchItem.IMAGE, where);
    }

    /**
     * Queries one media collection on a new thread and passes each row to addFile. The projection
     * must list id, date added, date modified and display name in that order, since the loop reads
     * columns by those positions.
     */
    private void addMediaFilesUtil(final Uri externalContentUri, final String[] projection, final byte itemType,
                                   final String where) {

        Runnable mediaLoader = new Runnable() {
            @Override
            public void run() {
                if (!isValid) {
                    onThreadEnd();
                    return;
                }
                final Cursor cursor = context.getContentResolver()
                        .query(externalContentUri, projection, null, null, where);
                Uri uri;
                String name;
                int fileID;
                long created, modified;
                if (isValid && cursor != null && cursor.moveToFirst()) {
                    while (isValid && !cursor.isAfterLast()) {
                        fileID = cursor.getInt(cursor.getColumnIndex(projection[0]));
                        created = cursor.getLong(cursor.getColumnIndex(projection[1]));
                        modified = cursor.getLong(cursor.getColumnIndex(projection[2]));
                        name = cursor.getString(cursor.getColumnIndex(projection[3]));
                        // The item URI is the collection URI with the row id appended, e.g. id 42
                        // gives the collection path followed by "/42".
                        uri = Uri.withAppendedPath(externalContentUri, fileID + "");
                        addFile(uri, name, created, modified, itemType);
                        cursor.moveToNext();
                    }
                }
                // The cursor is closed and onThreadEnd called even when the query returned nothing
                // or loading was cut short.
                if (cursor != null)
                    cursor.close();
                onThreadEnd();
            }
        };

        Thread thread = new Thread(mediaLoader);
        thread.start();

    }

    private void addPDFsToItemManager() {
        String[] PROJECTION = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.DATA
        };
        Uri EXTERNAL_CONTENT_URI = MediaStore.Files.getContentUri("external");
        String searchFileWith = "mime_type=?";
        // Selects files by MIME type, looked up from the "pdf" extension and bound to the single
        // placeholder.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
        String[] searchReplacer = new String[]{type};
        addDocUtil(EXTERNAL_CONTENT_URI, PROJECTION, searchFileWith,
                searchReplacer, SearchItem.PDF);
    }

    private void addDocsToItemManager() {
        String[] PROJECTION = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.DATA
        };
        Uri EXTERNAL_CONTENT_URI = MediaStore.Files.getContentUri("external");
        String[] searchReplacer = Utils.getDocMimeTypes();
        // Builds one placeholder per document MIME type, e.g. three types give "mime_type in
        // (?,?,?)", so the types in searchReplacer bind by position.
        String whereVal = "?";
        List<String> list = new ArrayList<>();
        for (int i = 0; i < searchReplacer.length; i++) {
            list.add(whereVal);
        }
        whereVal = "mime_type in (" + TextUtils.join(",", list) + ")";
        addDocUtil(EXTERNAL_CONTENT_URI, PROJECTION, whereVal,
                searchReplacer, SearchItem.DOC);
    }

    /**
     * Works like addMediaFilesUtil, except that rows are filtered by a MIME-type selection and the
     * fourth column holds the file path.
     */
    private void addDocUtil(final Uri externalContentUri, final String[] projection,
                            final String selectionMimeType,
                            final String[] searchReplacer, final byte docType) {

        Runnable mediaLoader = new Runnable() {
            @Override
            public void run() {
                if (!isValid) {
                    onThreadEnd();
                    return;
                }
                Cursor cursor = context.getContentResolver()
                        .query(externalContentUri, projection, selectionMimeType, searchReplacer
                                , null);
                Uri uri;
                String name;
                int fileID;
                long created, modified;
                if (isValid && cursor != null && cursor.moveToFirst()) {
                    while (isValid && !cursor.isAfterLast()) {
                        fileID = cursor.getInt(cursor.getColumnIndex(projection[0]));
                        created = cursor.getLong(cursor.getColumnIndex(projection[1]));
                        modified = cursor.getLong(cursor.getColumnIndex(projection[2]));
                        name = cursor.getString(cursor.getColumnIndex(projection[3]));
                        // The path is cut to its last segment, e.g. "/storage/docs/report.pdf"
                        // becomes "report.pdf", so only the file name is indexed and weighted.
                        name = new File(name).getName();
                        uri = Uri.withAppendedPath(externalContentUri, fileID + "");
                        addFile(uri, name, created, modified, docType);
                        cursor.moveToNext();
                    }
                }
                if (cursor != null)
                    cursor.close();
                onThreadEnd();
            }
        };

        Thread thread = new Thread(mediaLoader);
        thread.start();
    }

    /**
     * Synchronized because the five file loader threads call it concurrently and share
     * newestFiles.
     */
    private synchronized void addFile(Uri uri, String name, long created,
                                      long modified, byte type) {
        // Rows without a name are dropped before they reach the trie or the heap.
        if (name == null || name.length() == 0) return;
        name = name.toLowerCase();
        if (weightMap.containsKey(name))
            trieManager.addFile(uri, name, type, weightMap.get(name));
        else
            trieManager.addFileDefaultWeights(uri, name, type);

        final FileItem item = new FileItem(uri, name, created, modified, type);
        // Until the heap holds CACHE_SIZE (64) files, every file is kept; after that a file
        // replaces the head only if it was modified or added later. For example, a head with
        // modified 100 and added 90 is replaced by a file with modified 80 and added 95.
        if (newestFiles.size() < CacheManager.CACHE_SIZE)
            newestFiles.add(item);
        else {
            FileItem t = newestFiles.peek();
            if (t.modified < item.modified || t.dateAdded < item.dateAdded) {
                newestFiles.remove();
                newestFiles.add(item);
            }
        }
    }


    /**
     * Synchronized so concurrent loaders count correctly; only the call that brings the count to
     * THREAD_COUNT acts.
     */
    private synchronized void onThreadEnd() {
        if (++threadCompleted >= THREAD_COUNT) {
            if (isValid) {
                // Draining the heap yields files in ascending order, so the list runs from the
                // oldest kept file to the newest.
                ArrayList<SearchItem> list = new ArrayList<>();
                while (!newestFiles.isEmpty()) {
                    FileItem item = newestFiles.remove();
                    list.add(new SearchItem(item.type, item.uri.toString(), item.name));
                }
                suggestionManager.initCache(list);
                // Loading is over, so isValid becomes false and the weights and heap are released;
                // the trie and suggestion manager stay alive for searching.
                isValid = false;
                newestFiles = null;
                weightMap = null;
            } else {
                // This branch means saveTrie ran before all loaders finished, so the trie is
                // discarded without being written.
                releaseResources();
            }
        }
    }

    /**
     * Stops any running loaders, then writes the trie only if all seven have finished; called
     * earlier, it writes nothing and the last onThreadEnd releases resources instead. The write
     * replaces the file getWeightsMap reads, and resources are released afterwards even if writing
     * fails.
     */
    public void saveTrie() {
        isValid = false;
        if (threadCompleted >= THREAD_COUNT) {
            final String data = trieManager.getTrie();
            try {
                OutputStreamWriter outputStreamWriter =
                        new OutputStreamWriter
                                (context.openFileOutput(TRIE_STORAGE, Context.MODE_PRIVATE));
                outputStreamWriter.write(data);
                outputStreamWriter.close();
            } catch (IOException e) {
            } finally {
                releaseResources();
            }
        }
    }

    /**
     * Destroys and drops the trie and suggestion manager, so getSuggestionManager returns null
     * from then on; System.gc only requests a collection.
     */
    private void releaseResources() {
        trieManager.destroy();
        suggestionManager.destroy();
        trieManager = null;
        suggestionManager = null;
        weightMap = null;
        newestFiles = null;
        context = null;
        System.gc();
    }

    /**
     * Returns null once resources have been released.
     */
    public SuggestionManager getSuggestionManager() {
        return suggestionManager;
    }

    /**
     * Record of one indexed file, used only to rank files in newestFiles before they become
     * SearchItems.
     */
    private static class FileItem implements Comparable<FileItem> {
        Uri uri;
        long modified, dateAdded;
        byte type;
        String name;

        FileItem(Uri uri, String name, long dateAdded, long modified, byte type) {
            this.uri = uri;
            this.dateAdded = dateAdded;
            this.modified = modified;
            this.type = type;
            this.name = name;
        }

        //ascending order: the heap's head is the oldest file, which a newer one replaces
        @Override
        public int compareTo(FileItem fileItem) {
            // Orders by modification time and falls back to date added on a tie, e.g. two files
            // both modified at 50 with added times 10 and 20 compare as negative.
            long cmp1 = modified, cmp2 = fileItem.modified;
            if (cmp1 == cmp2) {
                cmp1 = dateAdded;
                cmp2 = fileItem.dateAdded;
            }
            return (int) (cmp1 - cmp2);
        }
    }
}

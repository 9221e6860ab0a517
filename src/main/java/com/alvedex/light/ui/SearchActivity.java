/*
 * Main search screen: every text change asks the suggestion manager held by ContentInitializer for
 * matches and shows them in the list, falling back to MediaStore queries when there are none.
 * Adapter callbacks open, share or delete an item and feed click and share weights back into the
 * trie. The initializer is built in onStart only once every permission is held, and it is saved
 * and dropped in onStop, so searching does nothing before permissions are granted or while the
 * screen is stopped. The screen also carries a drawer with share, rate and buy entries, hides its
 * ad after a purchase, counts launches in SharedPreferences and starts NotificationService.
 */
package com.alvedex.light.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvedex.light.Models.ContentInitializer;
import com.alvedex.light.Models.SearchItem;
import com.alvedex.light.Models.TrieManager;
import com.alvedex.light.ProductManager;
import com.alvedex.light.R;
import com.alvedex.light.Utils.IntentHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.navigation.NavigationView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity implements SearchAdapter.ItemActionListener,
        NavigationView.OnNavigationItemSelectedListener,
        ProductManager.ProductActionListener {
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_CODE = 1;
    /**
     * isPermissionsGranted returns true only when every one of these is granted.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.CALL_PHONE,
    };

    /**
     * Preferences file behind getField and setField.
     */
    public static final String PREF_STORE = "pref-store";
    private EditText searchEditTxt;
    private SearchAdapter adapter = null;
    /**
     * Request code for the uninstall screen; packageToUninstall and packageIdx carry the item and
     * its list position across that round trip.
     */
    private static final int UNINSTALL_APP = 53213;
    private SearchItem packageToUninstall = null;
    /**
     * -1 means no uninstall is pending.
     */
    private int packageIdx = -1;
    private DrawerLayout drawerLayout = null;
    private ProductManager productManager = null;
    /**
     * Null until permissions are held in onStart, and null again after onStop.
     */
    private ContentInitializer initializer;
    private TextView daysLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the portrait lock applies from the start.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        searchEditTxt = findViewById(R.id.searchEditTxt);
        drawerLayout = findViewById(R.id.drawer_layout);
        searchEditTxt.requestFocus();
        RecyclerView recyclerView = findViewById(R.id.searchRecyclerView);
        // The list starts empty; this activity receives the adapter's item actions.
        adapter = new SearchAdapter(new ArrayList<SearchItem>(), this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        searchEditTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimmed and lower-cased; an empty query returns early and leaves the current
                // list as it is.
                String word = editable.toString().trim().toLowerCase();
                // Row limit for the MediaStore fallback queries.
                final int defaultResults = 16;
                if (word.length() <= 0) {
                    return;
                }
                // Before permissions are granted, or after onStop, typing has no effect.
                if (initializer == null || initializer.getSuggestionManager() == null) return;
                // For example, "/v" with no suggestion matches lists the 16 most recently modified
                // videos, while "cat" with no matches lists images whose names start with "cat".
                final List<SearchItem> search = initializer.getSuggestionManager().getSuggestions(word);
                // Without suggestions, "/i", "/v" and "/a" list recent images, videos and audio
                if (search.size() > 0) {
                    adapter.setItems(search);
                } else if (word.equals("/i")) {
                    adapter.setItems(getImagesStartingWith("", defaultResults));
                } else if (word.equals("/v"))
                    adapter.setItems(getRecentVideos(defaultResults));
                else if (word.equals("/a"))
                    adapter.setItems(getRecentAudios(defaultResults));
                else
                    adapter.setItems(getImagesStartingWith(word, defaultResults));
            }
        });

        productManager = new ProductManager(this, this);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        daysLeft = navigationView.getHeaderView(0).findViewById(R.id.daysLeft);
        // The menu is chosen once here from the purchase state; later purchases do not re-inflate
        // it.
        int navMenu = productManager.isPurchased() ?
                R.menu.buyed_menu : R.menu.search_nav_menu;
        updateDayText();
        navigationView.inflateMenu(navMenu);
        startService();
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        AdView adView = findViewById(R.id.adView);
        // Purchased users get no ad; everyone else loads one here.
        if (productManager.isPurchased()) {
            adView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        // Every 150th launch, ask the user to share and rate
        int i = Integer.parseInt(getField("use-time", "0"));
        if (i == 150) {
            showMessage("Share, Rate and help other");
            drawerLayout.openDrawer(GravityCompat.START);
            setField("use-time", "0");
        } else {
            setField("use-time", "" + (i + 1));
        }

    }

    /**
     * Header text shows the premium label after purchase and the share-and-rate message otherwise.
     */
    private void updateDayText() {
        if (productManager == null) return;
        if (productManager.isPurchased()) daysLeft.setText(R.string.premium);
        else daysLeft.setText(R.string.share_rate_msg);
    }

    private void startService() {
        Intent intent = new Intent(this, NotificationService.class);
        startService(intent);
    }


    /**
     * Either builds the initializer or asks for permissions; the answer comes back through
     * onRequestPermissionsResult, which calls init again.
     */
    void init() {
        if (isPermissionsGranted()) {
            initUtil();
        } else requestPermissions();
    }


    void initUtil() {
        initializer = new ContentInitializer(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
        init();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving before dropping the reference keeps the weights added by clicks and shares.
        if (initializer != null) initializer.saveTrie();
        initializer = null;
    }

    /**
     * Below Android M, permissions are granted at install, so this returns true and also opens the
     * drawer on first use; from M on it returns false at the first missing permission.
     */
    public boolean isPermissionsGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String s : PERMISSIONS) {
                if (checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED)
                    return false;
            }
        } else showFirstTimeStuff();
        return true;
    }

    public void requestPermissions() {
        try {
            // The request is asynchronous; the result arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, PERMISSIONS,
                    PERMISSIONS_CODE);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_CODE: {
                // Success requires the first result to be granted and every listed permission to
                // be held now; otherwise the explanation dialog appears.
                if (!(grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED && isPermissionsGranted()))
                    showPermissionRequest();
                else {
                    // Opens the drawer on first use, then init builds the initializer now that
                    // permissions are held.
                    showFirstTimeStuff();
                    init();
                }
                break;
            }


        }

    }

    private void showFirstTimeStuff() {
        // The flag defaults to true and is stored as false on the first call, so the drawer opens
        // by itself only once.
        if (Boolean.parseBoolean(getField("showDrawer", "true"))) {
            setField("showDrawer", "false");
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * "No" closes the activity; "Ok" asks for the permissions again.
     */
    private void showPermissionRequest() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Important");
        builder.setMessage("These permissions are essential for working of app. Please allow them");
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        });
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                requestPermissions();
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }




    @Override
    public void onPositiveAction(final SearchItem item) {
        Intent intent;
        // Contacts are dialed, apps are launched, and all others are opened as content URIs by
        // type.
        if (item.getType() == SearchItem.CONTACT) {
            intent = IntentHelper.callIntent(item.getResource());
            startActivity(intent);
        } else if (item.getType() == SearchItem.APP) {
            intent = IntentHelper.startAppIntent(this, item.getResource());
            // Null once the app is uninstalled or has no launcher entry.
            if (intent != null) startActivity(intent);
            else showMessage("App Not Found");
        } else {
            intent = IntentHelper
                    .getIntentFor(Uri.parse(item.getResource()), item.getType());
            startActivity(intent);
        }
        initializer.getSuggestionManager().incrementWeight(item.getName(), TrieManager.CLICKED_WEIGHT);
    }

    @Override
    public void onNegativeAction(final SearchItem item, final int i) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete");
        // For example, an APP item reads "Do you want to Uninstall App", a CONTACT "Delete
        // Contact", and anything else "Delete File".
        String msg = item.getType() == SearchItem.APP ? "Uninstall App" :
                "Delete " + (item.getType() == SearchItem.CONTACT ? "Contact" : "File");
        builder.setMessage("Do you want to " + msg);
        builder.setCancelable(true);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i1) {
                // The click parameter is named i1 so the captured position i stays reachable here.
                if (item.getType() == SearchItem.CONTACT) deleteContact(item, i);
                else if (item.getType() == SearchItem.APP) uninstallApp(item, i);
                else deleteFileItem(item, i);
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The resource is a phone number, so the phone lookup returns every contact that has it; only
     * those whose display name matches the item name, ignoring case, are deleted through their
     * lookup key. Any exception shows the failure message, and the cursor is closed in finally.
     */
    private void deleteContact(SearchItem item, int i) {
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(item.getResource()));
        Cursor cur = getContentResolver().query(contactUri, null, null, null, null);
        if (cur == null) {
            showMessage("Could Not Delete Contact");
            return;
        }
        try {
            String lookupKey;
            Uri uri;
            boolean deleted = false;
            // A contact that shares the number but has a different name is left alone.
            if (cur.moveToFirst()) {
                do {
                    if (cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                            .equalsIgnoreCase(item.getName())) {
                        lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                        if (getContentResolver().delete(uri, null, null) > 0) {
                            showMessage("Contact Deleted");
                            // The row goes once, however many contacts match.
                            if (!deleted) onItemDeleted(item, i);
                            deleted = true;
                        } else
                            showMessage("Could Not Delete Contact");
                    }

                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            showMessage("Could Not Delete Contact");
        } finally {
            cur.close();
        }
    }

    /**
     * The resource is a package name; the system uninstall screen returns through onActivityResult
     * with UNINSTALL_APP.
     */
    private void uninstallApp(SearchItem item, int idx) {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + item.getResource()));
        packageToUninstall = item;
        packageIdx = idx;
        startActivityForResult(intent, UNINSTALL_APP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted; the outcome is judged only by whether the app can still be
        // launched.
        if (requestCode == UNINSTALL_APP) {
            // The app is gone once it can no longer be launched
            if (IntentHelper.startAppIntent(this, packageToUninstall.getResource()) == null) {
                onItemDeleted(packageToUninstall, packageIdx);
                showMessage("App Removed");
            } else
                showMessage("App Cannot be removed");
        }
        // Cleared after any request code, so a pending uninstall never outlives one result.
        packageToUninstall = null;
        packageIdx = -1;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The resource is a content URI; a delete count above zero means the row was removed. A
     * provider that refuses the delete fails the same way.
     */
    private void deleteFileItem(SearchItem item, int i) {
        Uri uri = Uri.parse(item.getResource());
        try {
            // A SecurityException counts as failure; other exceptions are not caught here.
            if (getContentResolver().delete(uri, null, null) > 0) {
                showMessage("File Deleted");
                onItemDeleted(item, i);
            } else showMessage("Could Not Deleted");
        } catch (SecurityException e) {
            showMessage("Could Not Deleted");
        }
    }

    /**
     * Removes the item from the suggestion store and drops its row at position i, with each step
     * skipped when its target is null.
     */
    private void onItemDeleted(SearchItem item, int i) {
        if (initializer != null && initializer.getSuggestionManager() != null)
            initializer.getSuggestionManager().deleteSuggestion(item);
        if (adapter != null) adapter.removeItemAt(i);
    }

    private void showMessage(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onShare(SearchItem item) {
        // After the share sheet opens, the item's name gains SHARE_WEIGHT in the trie.
        Intent intent = IntentHelper.shareIntent(item);
        startActivity(intent);
        initializer.getSuggestionManager().incrementWeight(item.getName(), TrieManager.SHARE_WEIGHT);
    }

    /**
     * Image column names are used for the image, video and audio queries alike; getList reads
     * these by position 0 to 3, so their order matters.
     */
    final String[] projection = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.DISPLAY_NAME
    };

    /**
     * The argument "%" matches every name, while query + "%" is a prefix match, so "cat" becomes
     * "cat%".
     */
    final String selection = MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?";

    /**
     * The row limit is appended to this text, so a size of 16 gives "date_modified desc LIMIT 16":
     * the newest modified rows come first and at most 16 are returned.
     */
    final String sort = MediaStore.MediaColumns.DATE_MODIFIED + " desc LIMIT ";


    private ArrayList<SearchItem> getImagesStartingWith(String query, int size) {
        return getList(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                new String[]{query + "%"},
                sort + size, SearchItem.IMAGE);
    }

    private ArrayList<SearchItem> getRecentVideos(int size) {
        return getList(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, new String[]{"%"},
                sort + size, SearchItem.VIDEO);
    }

    private ArrayList<SearchItem> getRecentAudios(int size) {
        return getList(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, new String[]{"%"},
                sort + size, SearchItem.AUDIO);
    }


    /**
     * Builds one SearchItem per row, whose resource is the collection URI with the row id
     * appended, so id 42 on the images URI becomes that URI followed by "/42". A null or empty
     * cursor yields an empty list.
     */
    private ArrayList<SearchItem> getList(Uri uri, String[] projection, String[] selectionArgs,
                                          String sortOrder, byte type) {
        ArrayList<SearchItem> items = new ArrayList<>();
        Cursor cursor = getContentResolver().query(uri, projection,
                selection, selectionArgs, sortOrder);
        if (cursor != null && cursor.moveToFirst()) {
            int id, dateAdded, dateMod;
            String name;
            // Runs getCount times, advancing the cursor after each row.
            for (int i = 0; i < cursor.getCount(); i++) {
                id = cursor.getInt(cursor.getColumnIndex(projection[0]));
                dateAdded = cursor.getInt(cursor.getColumnIndex(projection[1]));
                dateMod = cursor.getInt(cursor.getColumnIndex(projection[2]));
                name = cursor.getString(cursor.getColumnIndex(projection[3]));
                items.add(new SearchItem(type, Uri.withAppendedPath(uri, "" + id).toString(),
                        name));
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return items;
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // The drawer closes after any selection, and returning false keeps the tapped entry from
        // being shown as selected.
        switch (menuItem.getItemId()) {
            case R.id.menu_share:
                shareApp();
                break;
            case R.id.menu_rate:
                rateApp();
                break;
            case R.id.menu_buy:
                buyNow();
                break;
            default:
                break;
        }
        drawerLayout.closeDrawers();
        return false;
    }

    /**
     * Recreates the product manager if it is null, then starts the purchase flow.
     */
    private void buyNow() {
        if (productManager != null) productManager.startBuyFlow();
        else {
            productManager = new ProductManager(this, this);
            productManager.startBuyFlow();
        }
    }

    /**
     * Opens the store page for this package through the market scheme.
     */
    private void rateApp() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                String.format("market://details?id=%s", getPackageName()))));
    }


    /**
     * Offers a plain-text share of the store listing through a chooser; any failure starting it is
     * ignored.
     */
    private void shareApp() {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Remy");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "\nHey save your time and search faster\n\n" +
                    "https://play.google.com/store/apps/details?id=" +
                    "com.alvedex.light" + "\n\n");
            startActivity(Intent.createChooser(sendIntent, "Share With Three"));

        } catch (Exception e) {
        }
    }

    @Override
    public void onActionSuccess(String purchaseDetail) {
        updateDayText();
        showMessage("Please share and Review");
        showMessage(purchaseDetail);
        // Saves the weights, then rebuilds the initializer after a purchase when permissions are
        // held.
        if (initializer != null) initializer.saveTrie();
        init();
    }

    @Override
    public void onActionFailed() {
        showMessage("Something Went Wrong");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (productManager != null) productManager.releaseResources();
        productManager = null;
    }

    /**
     * Every value is stored as a string.
     */
    private String getField(String fieldName, String defVal) {
        return getSharedPreferences(PREF_STORE, MODE_PRIVATE).
                getString(fieldName, defVal);
    }

    /**
     * apply writes in the background, so a getField right after still sees the new value through
     * the in-memory preferences.
     */
    private void setField(String fieldName, String fieldVal) {
        SharedPreferences.Editor editor = getSharedPreferences(PREF_STORE, MODE_PRIVATE).edit();
        editor.putString(fieldName, fieldVal);
        editor.apply();
    }

    /**
     * Does nothing when the field is missing or empty. The raw, untrimmed text is URL-encoded as
     * UTF-8 into the web search query, so "red shoes" becomes "red+shoes".
     */
    public void searchWeb(View view) {
        if (searchEditTxt == null) return;
        String name = searchEditTxt.getText().toString();
        if (name.length() == 0) return;
        Uri uri;
        try {
            uri = Uri.parse("http://www.google.com/#q=" + URLEncoder.encode(name, "UTF-8"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }
}

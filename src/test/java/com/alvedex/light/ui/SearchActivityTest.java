/*
 * Checks the search screen's own behaviour apart from the index. This covers what launch starts
 * and asks for, how granting or denying the permissions plays out, the web search button, and the
 * drawer's share, rate and buy items. It also covers the purchase flow and the use counter kept in
 * shared preferences. Private fields are read by reflection. The drawer is judged only after
 * frames have been drawn, since it slides open over time.
 */
package com.alvedex.light.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alvedex.light.Phone;
import com.alvedex.light.ProductManager;
import com.alvedex.light.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * Order matters: assertArrayEquals compares these with the activity's request element by
     * element.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.CALL_PHONE,
    };

    /**
     * The contacts provider is registered before each launch.
     */
    private static SearchActivity launch() throws Exception {
        Phone.installContacts();
        return Phone.<SearchActivity>launch().get();
    }

    /**
     * Reads a private field by name; renaming initializer or productManager in SearchActivity
     * breaks these tests at run time, not at compile time.
     */
    private static Object field(SearchActivity activity, String name) throws Exception {
        Field field = SearchActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    /** Draws frames for a second, as the screen would, so that a sliding drawer settles. */
    private static boolean drawerOpen(SearchActivity activity) {
        // A 10 by 10 canvas is enough because only the drawing matters, not its pixels; 60 frames
        // of 16 ms give about 0.96 s.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            activity.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    /**
     * The first header view of the drawer holds a status text in daysLeft, which changes with the
     * purchase state.
     */
    private static String header(SearchActivity activity) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        return ((TextView) nav.getHeaderView(0).findViewById(R.id.daysLeft)).getText().toString();
    }

    @Test
    public void startOpensTheScreenStartsTheServiceAndAsksForThePermissions() throws Exception {
        SearchActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.searchRecyclerView));
        assertNotNull(activity.findViewById(R.id.searchEditTxt));
        assertNotNull(activity.findViewById(R.id.webSearchBtn));
        assertEquals("Ad placeholder", ((AdView) activity.findViewById(R.id.adView)).getText().toString());
        assertEquals(NotificationService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // No initializer exists before the permissions are answered, so nothing is indexed yet.
        assertNull(field(activity, "initializer"));
    }

    @Test
    public void grantOpensTheDrawerOnceAndIndexes() throws Exception {
        SearchActivity activity = launch();
        Phone.answerPermissions(activity, true);
        assertNotNull(Phone.awaitIndexing(activity));
        assertTrue(drawerOpen(activity));

        // A second launch in the same test shares the stored preferences and the granted
        // permissions. The drawer stays shut, and indexing runs without a new answer.
        SearchActivity next = Phone.<SearchActivity>launch().get();
        assertFalse(drawerOpen(next));
        assertNotNull(Phone.awaitIndexing(next));
    }

    @Test
    public void denialShowsTheDialogWhoseOkAsksAgainAndNoCloses() throws Exception {
        SearchActivity activity = launch();
        Phone.answerPermissions(activity, false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK repeats the very same request, and the activity stays open.
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.isFinishing());

        // A second denial shows a fresh dialog; No finishes the activity, and indexing never
        // starts.
        Phone.answerPermissions(activity, false);
        Dialog again = ShadowDialog.getLatestDialog();
        ((AlertDialog) again).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(field(activity, "initializer"));
    }

    @Test
    public void webSearchOpensABrowserOnTheTypedTextOnly() throws Exception {
        SearchActivity activity = launch();
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.webSearchBtn).performClick();
        // With an empty search box, the button starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) activity.findViewById(R.id.searchEditTxt)).setText("light app");
        activity.findViewById(R.id.webSearchBtn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The typed text goes into the q parameter, with spaces written as +.
        assertTrue(intent.getDataString().endsWith("q=light+app"));
    }

    @Test
    public void unpaidDrawerSharesRatesAndBuysNothing() throws Exception {
        SearchActivity activity = launch();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Without a purchase, the drawer keeps the buy item.
        assertNotNull(nav.getMenu().findItem(R.id.menu_buy));

        nav.getMenu().performIdentifierAction(R.id.menu_share, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Share goes through a chooser, and the intent it wraps is an ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        nav.getMenu().performIdentifierAction(R.id.menu_rate, 0);
        assertEquals("market://details?id=com.alvedex.light",
                shadowOf(activity).getNextStartedActivity().getDataString());

        nav.getMenu().performIdentifierAction(R.id.menu_buy, 0);
        // Idling lets any billing callback run; the product must still be unpurchased afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((ProductManager) field(activity, "productManager")).isPurchased());
        assertEquals(activity.getString(R.string.share_rate_msg), header(activity));
    }

    @Test
    public void aPurchaseMakesThePremiumState() throws Exception {
        SearchActivity activity = launch();
        ProductManager products = (ProductManager) field(activity, "productManager");
        // An error response shows a toast and leaves the product unpurchased, even with a null
        // purchase list.
        products.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ERROR).build(), null);
        assertEquals("Something Went Wrong", ShadowToast.getTextOfLatestToast());
        assertFalse(products.isPurchased());

        // The purchase is built from JSON holding a state and a token. An OK response carrying it
        // makes the product purchased once the main looper has run.
        Purchase purchase = new Purchase("{\"purchaseState\":1,\"purchaseToken\":\"token\"}", "signature");
        products.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(purchase));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(products.isPurchased());
        assertEquals("Purchase Successful", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.premium), header(activity));

        // The premium state outlasts the activity: a new launch drops the buy item, keeps rate and
        // hides the ad.
        SearchActivity next = Phone.<SearchActivity>launch().get();
        NavigationView nav = next.findViewById(R.id.nav_view);
        assertNull(nav.getMenu().findItem(R.id.menu_buy));
        assertNotNull(nav.getMenu().findItem(R.id.menu_rate));
        assertEquals(View.GONE, next.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void theHundredAndFiftiethStartPromptsToShareAndRate() throws Exception {
        // commit writes synchronously, so the count "150", stored as a string, is in place before
        // launch. The launch then shows the prompt, opens the drawer and resets the count to "0".
        Phone.app().getSharedPreferences(SearchActivity.PREF_STORE, 0).edit().putString("use-time", "150").commit();
        SearchActivity activity = launch();
        assertEquals("Share, Rate and help other", ShadowToast.getTextOfLatestToast());
        assertTrue(drawerOpen(activity));
        assertEquals("0", activity.getSharedPreferences(SearchActivity.PREF_STORE, 0).getString("use-time", null));
    }
}

/*
 * Checks the first-start flow: the items list hands over to the welcome screen and finishes until
 * the welcome pages are marked as seen, after which it builds both fragments. It also offers
 * declaresQuery, which parses the app manifest's queries element and reports whether any of its
 * intent entries matches a given intent.
 */
package com.milerio.inventory.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.milerio.android.activity.WelcomeActivity;
import com.milerio.inventory.android.activity.ItemsListActivity;
import com.milerio.inventory.android.billing.TestIabApplicationInventory;
import com.milerio.stdio.android.service.StdIOLocalService;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartShowsWelcomeThenItemsList() {
        // Only create runs, because the first start is expected to redirect from onCreate: the
        // next started activity is the welcome screen and this one is finishing.
        ItemsListActivity first = Robolectric.buildActivity(ItemsListActivity.class).create().get();
        Intent welcome = shadowOf(first).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // the welcome pages were seen
        TestIabApplicationInventory.afterWelcome();
        ItemsListActivity main = Robolectric.buildActivity(ItemsListActivity.class).setup().get();
        assertNotNull(main.listFragment);
        assertNotNull(main.detailFragment);
    }

    /** Whether the manifest's queries make the apps that answer this intent visible to the app. */
    public static boolean declaresQuery(Intent intent) throws Exception {
        // Reads the manifest from a path relative to the test's working directory and takes the
        // first queries element, so it assumes the manifest has one.
        org.w3c.dom.NodeList queries = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.File("src/main/AndroidManifest.xml")).getElementsByTagName("queries");
        org.w3c.dom.NodeList intents = ((org.w3c.dom.Element) queries.item(0)).getElementsByTagName("intent");
        for (int i = 0; i < intents.getLength(); i++) {
            // Each intent entry becomes an IntentFilter built from its action names and data
            // mimeType attributes; other child tags, such as category, are not copied.
            IntentFilter filter = new IntentFilter();
            org.w3c.dom.NodeList parts = intents.item(i).getChildNodes();
            for (int j = 0; j < parts.getLength(); j++) {
                // Text and comment nodes between the tags are skipped.
                if (!(parts.item(j) instanceof org.w3c.dom.Element))
                    continue;
                org.w3c.dom.Element part = (org.w3c.dom.Element) parts.item(j);
                if (part.getTagName().equals("action"))
                    filter.addAction(part.getAttribute("android:name"));
                else if (part.getTagName().equals("data"))
                    filter.addDataType(part.getAttribute("android:mimeType"));
            }
            // match returns a negative code on a mismatch, so any non-negative result is a match.
            // For example, an entry with one action and mimeType "text/plain" matches an intent
            // with that action and type, but the filter holds no categories, so an intent that
            // carries categories does not match.
            if (filter.match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(), intent.getCategories(), "") >= 0)
                return true;
        }
        return false;
    }
}

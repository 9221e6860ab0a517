/*
 * Checks that fetchContacts hands contacts with a number to a listener in name order, stops when
 * the listener returns false, and then still calls onComplete.
 */
package com.alvedex.light.Utils;

import static org.junit.Assert.*;

import com.alvedex.light.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactUtilsTest {

    private static List<String> fetch(final int stopAfter) {
        final List<String> got = new ArrayList<>();
        ContactUtils.fetchContacts(new ContactUtils.ContactResultListener() {
            @Override
            public boolean addContact(String name, String number, String extra) {
                got.add(name + ":" + number);
                // Returning false after stopAfter rows ends the fetch; fetch(1) gives one row and
                // then "done".
                return got.size() < stopAfter;
            }

            @Override
            public void onComplete() {
                got.add("done");
            }
        }, Phone.app());
        return got;
    }

    @Test
    public void eachContactWithANumberComesInNameOrderWithItsFirstNumber() {
        Phone.installContacts();
        Phone.addContact("Zed", "+1 555 0199");
        // Empty numbers are skipped and spaces are stripped, so Amy gets 5550102. Bob has no
        // number and is left out. The empty name sorts first and shows as "No Name".
        Phone.addContact("Amy", "", " 555 01 02 ", "555 0103");
        Phone.addContact("Bob");
        Phone.addContact("", "+1");
        assertEquals("[No Name:+1, Amy:5550102, Zed:+15550199, done]", fetch(9).toString());
        assertEquals("[No Name:+1, done]", fetch(1).toString());
    }
}

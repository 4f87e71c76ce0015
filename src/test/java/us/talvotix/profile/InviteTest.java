/*
 * Invites phone contacts with a fake contacts provider, registered under the contacts authority
 * before the profile's settings tab opens. Tapping Invite moves the contacts permission from
 * denied to granted and opens the invite list. The list is expected to show two rows, and the send
 * action is hidden until a row is ticked. Sending with the incognito switch on must log a POST
 * carrying both ticked numbers with their names. A thank-you toast must follow.
 */
package us.talvotix.profile;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import us.talvotix.Activities.InviteActivity;
import us.talvotix.AppTest;
import us.talvotix.AppDriver;
import us.talvotix.R;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J50: inviting phone contacts from the settings tab. */
public class InviteTest extends AppTest {

    /** The phone's contacts: two with numbers that can be invited, two whose numbers can't, one without. */
    public static class Contacts extends ContentProvider {
        /**
         * The last digits of the current time in milliseconds, so the phone numbers differ from
         * run to run.
         */
        static final String RUN = String.valueOf(System.currentTimeMillis() % 10000000);
        /**
         * Each row is id, display name and phone number; a null number stands for a contact
         * without a phone.
         */
        static final String[][] PEOPLE = {{"1", "Ann Lee", "+1 555 " + RUN}, {"2", "Bob Stone", "+1 556 " + RUN},
                {"3", "Cy Short", "12345"}, {"4", "Dee Star", "*31#" + RUN}, {"5", "Ed Nophone", null}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The contacts URI returns all five people, with the has-phone flag 0 or 1. Any other
            // URI is answered as a phone lookup for the contact whose id is args[0].
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                for (String[] p : PEOPLE) {
                    c.addRow(new Object[]{p[0], p[1], p[2] == null ? 0 : 1});
                }
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] p : PEOPLE) {
                // Returns a number only for the requested contact and only when it has one, so a
                // lookup for the person without a phone returns an empty cursor.
                if (p[0].equals(args[0]) && p[2] != null) {
                    c.addRow(new Object[]{p[2]});
                }
            }
            return c;
        }

        /**
         * Only query returns data; onCreate reports success, and the other operations return null
         * or zero.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void tickedContactsAreInvitedIncognito() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Profile.open();
        Profile.tab(2);
        assertEquals(PackageManager.PERMISSION_DENIED, AppDriver.current.checkSelfPermission(Manifest.permission.READ_CONTACTS));
        AppDriver.click(AppDriver.current, "btnInvite");
        AppDriver.settle(1500);
        assertEquals(PackageManager.PERMISSION_GRANTED, AppDriver.current.checkSelfPermission(Manifest.permission.READ_CONTACTS));
        InviteActivity invite = (InviteActivity) AppDriver.current;
        RecyclerView list = (RecyclerView) invite.findViewById(R.id.recyclerView);
        // Only the two contacts with full "+1" numbers are expected as rows. The short number, the
        // star code and the person without a phone do not appear.
        AppDriver.until("the contacts", 10000, () -> list.getChildCount() == 2);
        assertEquals("Ann Lee", AppDriver.texts(list.getChildAt(0)).get(0));
        MenuItem send = ((Toolbar) invite.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_send);
        // The send action stays hidden while nothing is ticked.
        assertFalse(send.isVisible());

        list.getChildAt(0).findViewById(R.id.btnCheck).performClick();
        list.getChildAt(1).findViewById(R.id.btnCheck).performClick();
        assertTrue(send.isVisible());
        shadowOf(invite).clickMenuItem(R.id.action_send);
        AppDriver.settle(1000);
        // Turns on the incognito switch in the confirmation dialog before it is confirmed.
        Profile.dialog().findViewById(R.id.sSwitch).performClick();
        Profile.press(BUTTON_POSITIVE);
        // Profile.sent checks the logged request for each of these fragments, including the 200
        // reply.
        Profile.sent("POST /api/v1/invite ", "\"incognito\":\"true\"", "\"+1 555 " + Contacts.RUN + "\":\"Ann Lee\"",
                "\"+1 556 " + Contacts.RUN + "\":\"Bob Stone\"", "-> 200");
        AppDriver.until("the thanks", 10000, () -> invite.getString(R.string.thank_for_sharing).equals(ShadowToast.getTextOfLatestToast()));
    }
}

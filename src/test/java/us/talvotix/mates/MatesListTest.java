/*
 * Tests that the Mates list loads 50 mates a page and stops at the server's total. The test makes
 * 52 users at a random point of the ocean, moves the user there and filters 5 mi, ages 18 to 60,
 * both genders. It expects 50 rows, 52 once the last row is selected, and no request for a third
 * page. The finally block deletes the users it made, even if an assertion fails.
 */
package us.talvotix.mates;

import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import us.talvotix.AppDriver;
import us.talvotix.AppTest;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MatesListTest extends AppTest {

    @Test
    public void matesLoadPageByPageUpToTheTotal() {
        Mates.login();
        // 52 people and the user at a spot of the ocean nobody else is at
        String where = String.format(Locale.US, "latitude=%.4f&longitude=%.4f",
                -60 + 20 * Math.random(), -150 + 20 * Math.random());
        List<JsonObject> people = new ArrayList<>();
        try {
            for (int i = 0; i < 52; i++) {
                // Each token is made unique with System.nanoTime(). The first four characters of
                // the reply come before the JSON and are skipped.
                people.add(new JsonParser().parse(Server.call("POST", "users", null, "provider=facebook&token=mates"
                        + System.nanoTime() + "&" + where).substring(4)).getAsJsonObject());
            }
            UserModel user = UserModel.getCurrentUserModel();
            Server.call("PUT", "users/" + user.getSocialUid(), UserModel.getUserServerToken(), where);
            int mark = Server.log().length();
            Mates.filter(5, 18, 60, true, true, false);
            String first = Server.log().substring(mark);
            assertTrue(first.contains("GET /api/v1/mates?radius=5.0&min_age=18&max_age=60&gender=&page=1&only_favorites=false"));
            ListView list = Mates.list();
            assertEquals(50, list.getCount());
            List<String> row = AppDriver.texts(list.getChildAt(0));
            // The first row is at the user's own spot, so its distance is 0.0 mi.
            assertTrue(row.toString(), row.contains("0.0 mi") && row.contains("0 years old"));

            // Selecting row 49, the last of the first page, should fetch page 2 and bring the list
            // to 52.
            list.setSelection(49);
            AppDriver.until("the second page", 10000, () -> list.getCount() == 52);
            assertTrue(Server.log().substring(mark).contains("&page=2&"));
            // At 52 the list has reached the total, so scrolling to its end must not ask for page
            // 3.
            list.setSelection(51);
            AppDriver.settle(2000);
            assertEquals(52, list.getCount());
            assertFalse(Server.log().substring(mark).contains("&page=3&"));
            assertEquals(View.GONE, Mates.page().findViewById(R.id.rlBlock).getVisibility());
        } finally {
            for (JsonObject p : people) {
                // Each made user is deleted with its own access token from the POST reply.
                Server.call("DELETE", "users/" + p.get("id").getAsString(), p.get("access_token").getAsString(), null);
            }
        }
    }
}

/*
 * Tests editing the profile values against the backend. Each test logs in a new user through
 * Profile.open and taps a row button found by id name. It fills the dialog that Profile.dialog
 * returns and confirms with BUTTON_POSITIVE. It then reads the value shown on screen and waits for
 * the backend log to show a PUT to the user's own path carrying the expected field. A refusal is
 * checked through the latest toast and an unchanged value. A location change also counts the app's
 * own logged GET requests, to see movies and mates fetched again.
 */
package us.talvotix.profile;

import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import us.talvotix.Activities.MoviesActivity;
import us.talvotix.Activities.ProfileActivity;
import us.talvotix.AppTest;
import us.talvotix.AppDriver;
import us.talvotix.Database.LogModel;
import us.talvotix.Database.UserModel;
import us.talvotix.R;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J40-J44: the profile screen, its tabs and the profile values, edited against the backend. */
public class ProfileTest extends AppTest {

    @Test
    public void profileScreenHasThreeTabsAndTheHamburgerReturnsToMovies() {
        // Checks that the tab titles are among the screen's texts; tab 2 holds the log-out button.
        ProfileActivity profile = Profile.open();
        assertTrue(AppDriver.texts(profile).containsAll(java.util.Arrays.asList("Profile", "Pictures", "Settings")));
        Profile.tab(2);
        assertTrue(profile.findViewById(R.id.btnLogOut).isShown());
        AppDriver.click(profile, "llHamburger");
        // The hamburger leads back to movies and finishes the profile screen.
        assertTrue(AppDriver.settle(1000) instanceof MoviesActivity);
        assertTrue(profile.isFinishing());
    }

    private static void enterName(String name) {
        // Types into the dialog's edit_text and confirms; the value can be refused, which the
        // callers check.
        AppDriver.click(AppDriver.current, "btnName");
        ((EditText) Profile.dialog().findViewById(R.id.edit_text)).setText(name);
        Profile.press(BUTTON_POSITIVE);
    }

    @Test
    public void editedNameIsShownAndSent() {
        Profile.open();
        enterName("Jo Smith");
        assertEquals("Jo Smith", Profile.text(R.id.tvNameValue));
        Profile.sent("PUT /api/v1/" + Profile.me() + " ", "name=Jo Smith");
    }

    @Test
    public void nameNeedsTwoCharactersAndIsCutAtFifty() {
        ProfileActivity profile = Profile.open();
        String name = Profile.text(R.id.tvNameValue);
        // All three inputs must be refused. " J" is two characters but has only one letter, so the
        // test expects the spaces not to count. The toast is reset each round, so the previous
        // round's toast cannot pass the check.
        for (String tooShort : new String[]{"", "   ", " J"}) {
            ShadowToast.reset();
            enterName(tooShort);
            assertEquals(profile.getString(R.string.error_for_length_name), ShadowToast.getTextOfLatestToast());
            // The stored name stays as it was after each refusal.
            assertEquals(name, UserModel.getCurrentUserModel().getUserName());
        }
        // Fifty characters; five more are typed, and only the first fifty may be shown and sent.
        String fifty = "Abcdefghij" + "abcdefghij" + "abcdefghij" + "abcdefghij" + "abcdefghij";
        enterName(fifty + "klmno");
        assertEquals(fifty, Profile.text(R.id.tvNameValue));
        // The comma after the name marks where the field ends in the log line, so a line with the
        // longer name does not match.
        Profile.sent("PUT /api/v1/" + Profile.me() + " ", "name=" + fifty + ",");
    }

    @Test
    public void chosenGenderIsShownAndSent() {
        Profile.open();
        AppDriver.click(AppDriver.current, "btnGender");
        // Chooses male with the radio button, then confirms.
        Profile.dialog().findViewById(R.id.rbMale).performClick();
        Profile.press(BUTTON_POSITIVE);
        // Waits for the PUT first and lets the app run again before reading the label.
        Profile.sent("PUT /api/v1/" + Profile.me() + " ", "gender=male");
        AppDriver.settle(1000);
        assertEquals("Male", Profile.text(R.id.tvGenderValue));
    }

    /**
     * Sets the three pickers directly; the month is passed from 1, so 3 is March.
     */
    private static void pickBirthday(int year, int month, int day) {
        AppDriver.click(AppDriver.current, "btnBirth");
        Dialog d = Profile.dialog();
        ((NumberPicker) d.findViewById(R.id.npYear)).setValue(year);
        ((NumberPicker) d.findViewById(R.id.npMonth)).setValue(month);
        ((NumberPicker) d.findViewById(R.id.npDay)).setValue(day);
        Profile.press(BUTTON_POSITIVE);
    }

    @Test
    public void chosenBirthdayIsShownAndSent() {
        Profile.open();
        pickBirthday(1990, 3, 5);
        // The date is shown as "March 5, 1990" and sent as 1990-03-05.
        assertEquals("March 5, 1990", Profile.text(R.id.tvBirthValue));
        Profile.sent("PUT /api/v1/" + Profile.me() + " ", "birthday=1990-03-05");
    }

    @Test
    public void birthdayUnderEighteenIsRefused() {
        ProfileActivity profile = Profile.open();
        // The newest selectable year is the current year minus 18, and the year picker's maximum
        // must equal it.
        int latestYear = Calendar.getInstance().get(Calendar.YEAR) - 18;
        AppDriver.click(profile, "btnBirth");
        assertEquals(latestYear, ((NumberPicker) Profile.dialog().findViewById(R.id.npYear)).getMaxValue());
        // Closes this dialog so pickBirthday opens a fresh one.
        Profile.dialog().cancel();
        String shown = Profile.text(R.id.tvBirthValue);
        // 31 December of the latest year is under 18 on every day but 31 December itself.
        pickBirthday(latestYear, 12, 31);
        // The refusal toast appears and the shown birthday is unchanged.
        assertEquals(profile.getString(R.string.select_your_birthday), ShadowToast.getTextOfLatestToast());
        assertEquals(shown, Profile.text(R.id.tvBirthValue));
    }

    private static long requests(String path) {
        // Counts the app's logged outgoing GETs, lines starting "--> GET", whose text contains the
        // path.
        return LogModel.getAll().stream().filter(m -> m.getMessage().startsWith("--> GET") && m.getMessage().contains(path)).count();
    }

    @Test
    public void locationTypedOrFromGpsIsSentAndReloadsMoviesAndMates() {
        Profile.open();
        // Baseline counts taken before the change, so a reload shows up as an increase.
        long movies = requests("/movies?"), mates = requests("/mates?");
        AppDriver.click(AppDriver.current, "btnLocation");
        AppDriver.settle(1000);
        EditText field = (EditText) Profile.dialog().findViewById(R.id.etEnterPosition);
        // The field gets a touch before and after the text is set.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.setText("Boston, MA");
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Profile.press(BUTTON_POSITIVE);
        assertEquals("Boston, MA", Profile.text(R.id.tvLocationValue));
        Profile.sent("PUT /api/v1/" + Profile.me() + " ", "location=Boston, MA");
        // Both counts must rise above their baselines, so movies and mates are both fetched again.
        AppDriver.until("movies and mates reloaded", 30000, () -> requests("/movies?") > movies && requests("/mates?") > mates);

        // Sets the device's location for the current-location button; the latitude must then be
        // sent, and the place name is awaited on screen.
        AppDriver.setDeviceLocation(34.1478, -118.1445);
        AppDriver.click(AppDriver.current, "btnLocation");
        AppDriver.settle(1000);
        Profile.dialog().findViewById(R.id.btnCurrentLocation).performClick();
        Profile.press(BUTTON_POSITIVE);
        Profile.sent("PUT /api/v1/" + Profile.me() + " ", "latitude=34.1478");
        AppDriver.until("the place of the device", 30000, () -> "Pasadena, CA".equals(Profile.text(R.id.tvLocationValue)));
    }
}

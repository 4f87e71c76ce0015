/*
 * Tests a mate's details screen and the photo viewer it opens, both reached through the Mates
 * helpers after a login on the Mates tab. The first test checks Alice's name, her age from the
 * seeded birth date, her distance and her movies. It then feeds the screen a reply whose photo
 * cannot be fetched and expects the gender placeholder, and after going back checks her row's
 * badge. The second test opens the viewer from her profile photo and swipes through her two stored
 * photos. shows() waits until the ImageView holds a bitmap the image loader has cached for the
 * given URI.
 */
package us.talvotix.mates;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Test;

import java.time.LocalDate;
import java.time.Period;
import java.util.List;

import us.talvotix.Activities.MateDetailsActivity;
import us.talvotix.Activities.MoviesActivity;
import us.talvotix.Activities.ProfilePicturesActivity;
import us.talvotix.AppDriver;
import us.talvotix.AppTest;
import us.talvotix.BuildConfig;
import us.talvotix.Database.MatesModel;
import us.talvotix.Database.PictureModel;
import us.talvotix.R;
import us.talvotix.Utils.ImageLoaderSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MateDetailsTest extends AppTest {

    @Test
    public void detailsShowTheMateAndMarkThemRecentlyViewed() {
        MoviesActivity movies = Mates.login();
        MateDetailsActivity details = Mates.openAlice();
        AppDriver.until("the photo grid", 10000, () ->
                ((GridView) details.findViewById(R.id.gridView)).getCount() == 2);
        List<String> texts = AppDriver.texts(details);
        // Counting from LocalDate.now() keeps the expected age right on any day: the day before
        // the 14 March birthday it is one less than on the day itself.
        int age = Period.between(LocalDate.of(1992, 3, 14), LocalDate.now()).getYears();
        assertTrue(texts.toString(), texts.contains("ALICE") && texts.contains(age + " year") && texts.contains("0.8 mi"));
        assertTrue(texts.toString(), texts.contains("The Quiet Orbit, Pancake Summer, Last Train to Marlow"));
        AppDriver.until("the photo", 10000, () ->
                ((ImageView) details.findViewById(R.id.ivPhotoProfile)).getDrawable() instanceof BitmapDrawable);
        // The server names a photo that can't be fetched (its file is gone): the gender placeholder shows.
        MatesModel reply = new MatesModel();
        reply.setMateSocialUid(Mates.ALICE);
        reply.setMateGender("female");
        reply.setLargeUri(BuildConfig.BASE_URL + "/files/gone_l.jpg");
        // The server callback is called directly, with a reply that holds only the uid, the gender
        // and a large URI the server cannot serve.
        details.afterServerResponse(true, null, reply);
        // The shown bitmap is a different object from this decoded one, so the two are compared
        // pixel by pixel with sameAs.
        Bitmap female = BitmapFactory.decodeResource(details.getResources(), R.drawable.female);
        AppDriver.until("the placeholder", 10000, () -> ((BitmapDrawable) ((ImageView) details
                .findViewById(R.id.ivPhotoProfile)).getDrawable()).getBitmap().sameAs(female));

        // Once back on the list, the badge should come from ic_vision, the resource the test
        // expects on a mate whose details have been viewed.
        Mates.back(details, movies);
        Drawable badge = ((ImageView) Mates.row("Alice").findViewById(R.id.ivBadge)).getDrawable();
        assertEquals(R.drawable.ic_vision, shadowOf(badge).getCreatedFromResId());
    }

    @Test
    public void photoViewerSwipesThroughTheMatePhotos() {
        Mates.login();
        MateDetailsActivity details = Mates.openAlice();
        AppDriver.click(details, "ivPhotoProfile");
        // settle() returns the activity now on top, which should be the viewer.
        Activity photos = AppDriver.settle(2000);
        assertTrue(photos instanceof ProfilePicturesActivity);
        assertEquals("ALICE", ((AppCompatActivity) photos).getSupportActionBar().getTitle());
        assertEquals(View.GONE, photos.findViewById(R.id.btnDelete).getVisibility());

        ImageView photo = (ImageView) photos.findViewById(R.id.ivPhoto);
        // The expected order of the photos is taken from the stored pictures of Alice.
        List<PictureModel> strip = PictureModel.getAllModelsFromUser(Mates.ALICE);
        shows(photo, strip.get(0).getLargeUri());
        // A swipe from x=400 to x=50 should show the second photo, and the swipe back the first
        // one again.
        Mates.swipe(photo, 400, 50);
        shows(photo, strip.get(1).getLargeUri());
        Mates.swipe(photo, 50, 400);
        shows(photo, strip.get(0).getLargeUri());
    }

    /**
     * The wait succeeds only when the shown bitmap is among the bitmaps cached for this URI, which
     * ties the view to that exact photo.
     */
    private static void shows(ImageView view, String uri) {
        AppDriver.until("the photo " + uri, 10000, () -> view.getDrawable() instanceof BitmapDrawable
                && MemoryCacheUtils.findCachedBitmapsForImageUri(uri, ImageLoaderSystem.getInstance().getMemoryCache())
                .contains(((BitmapDrawable) view.getDrawable()).getBitmap()));
    }
}

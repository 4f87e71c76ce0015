/*
 * Tests the pictures tab: adding photos, making one the profile photo, and deleting them. Photos
 * come through the grid's add cell, either as a gallery pick returned as an activity result with a
 * temporary JPEG, or from a fake camera activity whose output URI the test fills itself. Each is
 * then checked in the backend's photo list and in the local PictureModel table. Helpers act on
 * AppDriver's current activity, so they need the pictures tab open. The code treats the grid's
 * last child as the add cell, so a child count of 3 means two photos.
 */
package us.talvotix.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import us.talvotix.Activities.ProfilePicturesActivity;
import us.talvotix.AppTest;
import us.talvotix.AppDriver;
import us.talvotix.Database.PictureModel;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Server;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J45-J47: photos from the gallery or the camera, the profile photo, deleting a photo. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest extends AppTest {

    /**
     * Fills a 300 x 400 bitmap with one colour and writes it as a JPEG at quality 90. The stream
     * is closed here, so the caller must not use it again; different colours give photos with
     * different content.
     */
    private static void writeJpeg(OutputStream out, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** Taps the grid's "+" cell and chooses the source: BUTTON_POSITIVE camera, BUTTON_NEUTRAL gallery. */
    private static ShadowActivity.IntentForResult add(int source) {
        // Takes the last child of the grid as the add cell.
        ViewGroup grid = (ViewGroup) AppDriver.current.findViewById(R.id.gridView);
        View cell = grid.getChildAt(grid.getChildCount() - 1);
        cell.findViewById(R.id.btnAddProfilePhoto).performClick();
        AppDriver.settle(1000);
        // After the source button is pressed, the app is expected to have started a picker or
        // camera for a result, which the shadow hands back.
        Profile.press(source);
        return shadowOf(AppDriver.current).getNextStartedActivityForResult();
    }

    private static void fromGallery(int color) throws Exception {
        // Counts the user's photos before the result is delivered, then waits until the count
        // grows; counting first means an upload that finishes at once is still seen.
        File jpg = File.createTempFile("photo", ".jpg");
        writeJpeg(new FileOutputStream(jpg), color);
        ShadowActivity.IntentForResult pick = add(BUTTON_NEUTRAL);
        int before = PictureModel.getAllModelsFromUser(UserModel.getUserSocialUid()).size();
        shadowOf(AppDriver.current).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        AppDriver.until("the photo uploaded", 30000,
                () -> PictureModel.getAllModelsFromUser(UserModel.getUserSocialUid()).size() > before);
    }

    private static String photos() {
        // Returns the backend's raw reply; checks search it as text, and "photo_id" appears once
        // per photo.
        return Server.call("GET", "photos/" + UserModel.getUserSocialUid(), UserModel.getUserServerToken(), null);
    }

    private static int storage() {
        // Used to see the storage permission go from denied before the first pick to granted after
        // it.
        return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void photosFromGalleryAndCameraAreUploadedAfterTheStoragePermission() throws Exception {
        Profile.open();
        Profile.tab(1);
        assertEquals(PackageManager.PERMISSION_DENIED, storage());
        fromGallery(Color.RED);
        assertEquals(PackageManager.PERMISSION_GRANTED, storage());
        // The first photo added is the profile photo, and the backend list must hold it under that
        // id.
        String first = UserModel.getCurrentUserModel().getPhotoId();
        assertTrue(photos(), photos().contains("\"photo_id\":\"" + first + "\""));

        // Registers a handler for ACTION_IMAGE_CAPTURE so the app finds a camera to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShadowActivity.IntentForResult shot = add(BUTTON_POSITIVE);
        // The app names in EXTRA_OUTPUT where the picture is to be written, and the test writes a
        // blue JPEG there, as a camera would.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output), Color.BLUE);
        // Recreates the activity before the result arrives, as when a camera pushes the app out.
        // The upload that follows is expected to happen from the new instance, with no result
        // data.
        AppDriver.recreate(AppDriver.current);
        shadowOf(AppDriver.current).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // Splitting on "photo_id" gives one more piece than there are matches, so 3 pieces mean
        // two photos; the grid's 3 children are two photos and the add cell.
        AppDriver.until("the second photo on the backend", 30000, () -> photos().split("photo_id").length == 3);
        AppDriver.until("both photos in the grid", 30000,
                () -> ((ViewGroup) AppDriver.current.findViewById(R.id.gridView)).getChildCount() == 3);
        // A second photo leaves the profile photo as it was.
        assertEquals(first, UserModel.getCurrentUserModel().getPhotoId());
        // A file that is no picture is not uploaded, and the user is told.
        File text = File.createTempFile("photo", ".jpg");
        // Text bytes under a .jpg name, which the app must refuse.
        java.nio.file.Files.write(text.toPath(), "not a picture".getBytes());
        ShadowActivity.IntentForResult pick = add(BUTTON_NEUTRAL);
        shadowOf(AppDriver.current).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        AppDriver.until("the error", 30000,
                () -> AppDriver.current.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        // Still two photos on the backend after the refused file.
        assertTrue(photos(), photos().split("photo_id").length == 3);
    }

    /** A new user with two photos from the gallery, on the pictures tab; the first is the profile photo. */
    private static void twoPhotos() throws Exception {
        // A new user each time, since Profile.open logs one in.
        Profile.open();
        Profile.tab(1);
        fromGallery(Color.RED);
        fromGallery(Color.GREEN);
        AppDriver.until("both photos in the grid", 30000,
                () -> ((ViewGroup) AppDriver.current.findViewById(R.id.gridView)).getChildCount() == 3);
    }

    /** Taps the first photo of the grid whose profile badge is shown or not, and returns its id. */
    private static String open(boolean profile) {
        ViewGroup grid = (ViewGroup) AppDriver.current.findViewById(R.id.gridView);
        // Stops one short of the last child, so the add cell is never tapped; the profile badge's
        // visibility tells the two photos apart.
        for (int i = 0; i < grid.getChildCount() - 1; i++) {
            View cell = grid.getChildAt(i);
            if (cell.findViewById(R.id.rlPhotoProfile).isShown() == profile) {
                cell.findViewById(R.id.btnPicture).performClick();
                AppDriver.settle(1000);
                assertTrue(AppDriver.current instanceof ProfilePicturesActivity);
                // The id comes from the extra of the intent that opened the photo screen.
                return AppDriver.current.getIntent().getStringExtra("PHOTO_ID");
            }
        }
        throw new AssertionError("no such photo");
    }

    @Test
    public void openedPhotoBecomesTheProfilePhoto() throws Exception {
        twoPhotos();
        String other = open(false);
        AppDriver.click(AppDriver.current, "btnMakeProfile");
        AppDriver.settle(1000);
        // Choosing the other photo updates the local profile photo id, and the test then waits for
        // the PUT carrying it in the backend log.
        assertEquals(other, UserModel.getCurrentUserModel().getPhotoId());
        Profile.sent("PUT /api/v1/" + Profile.me() + " ", "profile_photo_id=" + other);
    }

    @Test
    public void photoIsDeletedAfterTheConfirmation() throws Exception {
        twoPhotos();
        // Deletes the current profile photo, which leaves only the second one.
        String profile = open(true);
        AppDriver.click(AppDriver.current, "btnDelete");
        assertTrue(AppDriver.texts(Profile.dialog().getWindow().getDecorView())
                .contains(AppDriver.current.getString(R.string.are_you_want_delete_this_photo)));
        Profile.press(BUTTON_POSITIVE);
        Profile.sent("DELETE /api/v1/photos/" + profile + " ");
        // The trailing quote makes the search match only the whole id, not a longer id that begins
        // with it.
        assertTrue(photos(), !photos().contains(profile + "\""));
        // The local row for the deleted photo is gone too.
        assertNull(PictureModel.getModelFromPhotoId(profile));
        // The photo left has become the profile photo.
        String left = UserModel.getCurrentUserModel().getPhotoId();
        // The photo that is left must become the profile photo, both locally and on the backend.
        assertNotEquals(profile, left);
        assertTrue(photos().contains("\"photo_id\":\"" + left + "\""));
        Profile.sent("PUT /api/v1/" + Profile.me() + " ", "profile_photo_id=" + left);
        // Deleting the last photo, the profile photo, leaves the user without one.
        AppDriver.click(AppDriver.current, "btnDelete");
        Profile.press(BUTTON_POSITIVE);
        // The wait passes only when both hold: no profile photo id and an empty small picture URI.
        AppDriver.until("no profile photo", 30000, () -> UserModel.getCurrentUserModel().getPhotoId() == null
                && "".equals(UserModel.getCurrentUserModel().getPhotoSmallUri()));
    }
}

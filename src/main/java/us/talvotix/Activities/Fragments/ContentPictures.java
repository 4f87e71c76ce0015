/*
 * Shows a user's profile pictures in a grid and lets the user add new ones from the camera app or
 * the device gallery. A "ADD_USER_PHOTO" EventBus event starts the add flow. On Android M and
 * later that flow hands the fragment to ProfileActivity.getPermissions; on older versions the
 * source dialog opens directly. Each captured or chosen file has its EXIF rotation read and goes
 * to Calls.uploadPhoto while a waiting overlay is shown. A "PARSED_PHOTOS" event for this user's
 * uid rebuilds the adapter off the main thread, and "UPLOAD_ERROR" shows a toast and hides the
 * overlay.
 */
package us.talvotix.Activities.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import us.talvotix.Activities.ProfileActivity;
import us.talvotix.Adapters.PicturesAdapterForUser;
import us.talvotix.Database.Constants;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Retrofit.Calls;
import us.talvotix.Utils.MessageEvent;
import us.talvotix.Utils.TalvoTixSystem;

/**
 * Implements ImagePickerCallback, so gallery and camera picks made through the multipicker library
 * come back in onImagesChosen.
 */
public class ContentPictures extends Fragment implements ImagePickerCallback {

    private GridView gridView;
    private PicturesAdapterForUser picturesAdapter;
    private TalvoTixSystem system;
    private CameraImagePicker cameraImagePicker;
    private ImagePicker imagePicker;
    private Resources res;
    private String outputPath;
    private ProfileActivity activity;
    private RelativeLayout rlWaiting;//для ожидания картинок с сервера при сохранении
    /**
     * Holds the "file:"-prefixed absolute path of the file the camera app writes into.
     * createImageFile sets it, onActivityResult reads it, and it is kept across recreation under
     * "picker_path".
     */
    private String mCurrentPhotoPath;
    private RelativeLayout llPicturesFragmentContent;
    /**
     * Read once in onCreate. It is passed to the adapter and to every upload, and compared with
     * the uid carried by "PARSED_PHOTOS" events.
     */
    private String socialUid;

    public ContentPictures() {
        //required
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        system = TalvoTixSystem.getInstance();

        res = getActivity().getResources();

        activity = (ProfileActivity) getActivity();

        socialUid = UserModel.getUserSocialUid();

        // The adapter is built here, before onCreateView runs, so onCreateView can size the grid
        // from its count and attach it at once.
        picturesAdapter = new PicturesAdapterForUser(
                getActivity(),
                getResources(),
                getActivity().getWindowManager(),
                socialUid,
                R.layout.dinamic_item_profile_picture,
                getActivity().getTheme()
        );

        // registering us as an EventBus subscriber!
        EventBus.getDefault().register(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the host reference, because later steps such as the dialog, the uploads and
        // the error toast all go through activity.
        this.activity = (ProfileActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_content_pictures, container, false);
        gridView = (GridView) view.findViewById(R.id.gridView);
        // The column count depends on the adapter's current item count, so the adapter must
        // already exist at this point.
        setGridViewColumn();
        gridView.setHorizontalSpacing(0);
        gridView.setAdapter(picturesAdapter);
        llPicturesFragmentContent = (RelativeLayout) view.findViewById(R.id.llPicturesFragmentContent);

        //которые показываем пользователю пока не загрузятся картинки с сервера после сохранения
        rlWaiting = (RelativeLayout) view.findViewById(R.id.rlWaiting);
        // rlWaiting must be assigned before this call, because setProgress dereferences it; the
        // overlay starts hidden.
        setProgress(false);

        //Устанавливаем цвета
        setColors();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (ProfileActivity) getActivity();
    }

    //В зависимости от количества картинок добавляем необходимое количество столбцов в Gridview
    private void setGridViewColumn() {
        // Three bands of item count set the column count. For example, 5 pictures give 2 columns,
        // 9 give 3 and 13 give 4; an empty adapter also gives 2.
        int count = picturesAdapter.getCount();

        if (count <= 6) {

            gridView.setNumColumns(2);

        } else if ((count > 6) && (count <= 12)) {

            gridView.setNumColumns(3);

        } else if (count > 12) {

            gridView.setNumColumns(4);

        }

    }

    private void setColors() {
        // Calling equals on the constant means a null default sex is handled without a crash, and
        // any value other than MAN gets the woman background.
        if (Constants.SEX.MAN.equals(system.getDefaultSex())) {
            llPicturesFragmentContent.setBackgroundDrawable(res.getDrawable(R.color.man_movie_details_background));
        } else {
            llPicturesFragmentContent.setBackgroundDrawable(res.getDrawable(R.color.woman_background));
        }
    }

    //Добавить новое изображение
    private void addPhoto() {
        // On Android M and later the dialog is not opened here; the host activity receives this
        // fragment to deal with the permission step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity != null) {
                activity.getPermissions(this);
            }
        } else {
            showAddDialog(activity);
        }
    }

    public void showAddDialog(ProfileActivity activity) {
        // Stores the passed activity, because the camera and gallery steps started from this
        // dialog use the field rather than the parameter.
        this.activity = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.add_photo_to_gallery));
        builder.setPositiveButton(activity.getString(R.string.from_camera), (dialog, which) -> cameraImageShooser());
        builder.setNeutralButton(activity.getString(R.string.from_disk), (dialog, which) -> imageShooser());
        builder.create().show();

    }

    //Выбрать изображение с камеры
    private void cameraImageShooser() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle the capture intent, the method returns without any message to the
        // user.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // The camera cannot write a photo without the file, so the user is told.
                system.showToast(activity.getResources().getString(R.string.unknown_error), Toast.LENGTH_LONG);
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string has to match a FileProvider declared for the app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(
                        system.getSystemContext(),
                        "us.talvotix.fileprovider",
                        photoFile
                );
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Request code TAKE_PHOTO_FROM_CAMERA is matched in onActivityResult; the camera app
                // writes the full-size image into photoFile through the content Uri, so the result
                // Intent carries no image data and the path is taken from mCurrentPhotoPath.
                startActivityForResult(takePictureIntent, Constants.EXTRA.TAKE_PHOTO_FROM_CAMERA);
            }
        }
    }

    //Создать файл для будущего изображения
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts generated characters between the prefix and ".jpg", so two shots
        // taken in the same second still get different files. If storageDir is null, the system
        // temp directory is used instead.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use in onActivityResult
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    //установить листенер на выбор изображения
    private void imageShooser() {
        // A fresh picker is made for each pick. Its result comes back through onActivityResult
        // with Picker.PICK_IMAGE_DEVICE and is handed to imagePicker.submit.
        imagePicker = new ImagePicker(this);
        imagePicker.setImagePickerCallback(this);
        imagePicker.shouldGenerateMetadata(false);
        imagePicker.shouldGenerateThumbnails(false);
        imagePicker.pickImage();
    }

    //возвратить изображения
    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        // Each chosen image is uploaded in its own call, and the overlay is shown once per image.
        // An empty list uploads nothing and leaves the overlay unchanged.
        for (ChosenImage chosenImage : list) {
            File original_file;
            original_file = new File(chosenImage.getOriginalPath());
            setProgress(true);

            int rotation = needRotate(original_file.getPath());
            Calls.getInstance().uploadPhoto(activity, original_file, socialUid, rotation);


        }
    }

    @Override
    public void onError(String s) {
    }

    //нужно ли повернуть изображение
    private int needRotate(String original_file_path) {
        // Maps the EXIF orientation tag to the degrees sent with the upload. For example,
        // ORIENTATION_ROTATE_270 gives 270. Flipped orientations, a missing tag and an unreadable
        // file all give 0.
        int needRotate = 0;
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(original_file_path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (ei != null) {
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    needRotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    needRotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    needRotate = 270;
                    break;
                default:
                    needRotate = 0;
                    break;

            }
        }
        return needRotate;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only successful results are handled. A cancelled pick or capture leaves the overlay
        // hidden and uploads nothing.
        if (resultCode == Activity.RESULT_OK) {

            //для GALLERY
            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                // The picker field can be null here if the fragment was recreated while the
                // gallery was open. A new picker is then built and wired to this callback before
                // the result is submitted.
                if (imagePicker == null) {
                    imagePicker = new ImagePicker(this);
                    imagePicker.setImagePickerCallback(this);
                }
                imagePicker.submit(data);
            }
            //для CAMERA
            if (requestCode == Picker.PICK_IMAGE_CAMERA) {
                // The camera picker is only created lazily here, whenever a PICK_IMAGE_CAMERA
                // result arrives.
                if (cameraImagePicker == null) {
                    cameraImagePicker = new CameraImagePicker(this);
                    cameraImagePicker.setImagePickerCallback(this);
                }
                cameraImagePicker.submit(data);
            }
            //для приложения камеры
            if (requestCode == Constants.EXTRA.TAKE_PHOTO_FROM_CAMERA) {

                // mCurrentPhotoPath carries a "file:" prefix, so it is parsed as a Uri and
                // getPath() strips the scheme back to the plain path. It is set by createImageFile
                // and kept under "picker_path" if the fragment was recreated while the camera ran.
                Uri photoUri = Uri.parse(mCurrentPhotoPath);

                setProgress(true);

                File original_file = new File(photoUri.getPath());

                // The same scheme-free path is used for both the EXIF read and the uploaded file,
                // so the rotation matches the file sent.
                int rotation = needRotate(photoUri.getPath());
                Calls.getInstance().uploadPhoto(activity, original_file, socialUid, rotation);
            }

        }

    }


    //показывать/спрятать ожидание обработки и загрузки загруженных картинок на сервер
    private void setProgress(boolean isProgress) {
        if (isProgress) {
            // The overlay stays visible until a matching "PARSED_PHOTOS" event swaps in the new
            // adapter or an "UPLOAD_ERROR" event arrives.
            rlWaiting.setVisibility(View.VISIBLE);
        } else {
            rlWaiting.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so events stop reaching a destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    //EventBus дождаться полного сохранения изображения на сервере
    public void onEvent(MessageEvent event) {
        // Each message is checked on its own, so one event can only trigger the branch whose text
        // it carries.
        if ("ADD_USER_PHOTO".equals(event.message)) {
            addPhoto();
        }
        // Photo lists parsed for other users are ignored. An event with an empty or missing uid
        // never refreshes the grid.
        if ("PARSED_PHOTOS".equals(event.message) && !TextUtils.isEmpty(event.stringValue) && event.stringValue.equals(socialUid)) {
            updateUdapter();
        }
        if ("UPLOAD_ERROR".equals(event.message)) {
            system.showToast(activity.getResources().getString(R.string.unknown_error), Toast.LENGTH_LONG);
            setProgress(false);
        }
    }

    private void updateUdapter() {
        // If the fragment is detached, activity can be null; in that case the refresh is skipped
        // and the overlay stays as it is.
        if ((activity != null)) {
            Resources.Theme theme = activity.getTheme();
            WindowManager windowManager = activity.getWindowManager();
            Resources resources = activity.getResources();

            if (theme != null && windowManager != null && resources != null) {
                AsyncTask<Void, Void, PicturesAdapterForUser> asyncTask = new AsyncTask<Void, Void, PicturesAdapterForUser>() {
                    @Override
                    protected PicturesAdapterForUser doInBackground(Void... params) {
                        // The new adapter is built on a background thread, so its loading work
                        // stays off the main thread.
                        return new PicturesAdapterForUser(activity, resources, windowManager, socialUid, R.layout.dinamic_item_profile_picture, theme);
                    }

                    @Override
                    protected void onPostExecute(PicturesAdapterForUser picturesAdapter) {
                        super.onPostExecute(picturesAdapter);

                        // onPostExecute runs on the main thread. The field is replaced first so
                        // that setGridViewColumn counts the new items before the grid gets the
                        // adapter.
                        ContentPictures.this.picturesAdapter = picturesAdapter;
                        setGridViewColumn();
                        gridView.setAdapter(ContentPictures.this.picturesAdapter);
                        setProgress(false);
                    }
                };
                asyncTask.execute();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the camera file path so that a fragment recreated while the camera app was open
        // can still find the photo.
        outState.putString("picker_path", mCurrentPhotoPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // The path is only restored when the key was saved; otherwise the current value is left
        // unchanged.
        if (savedInstanceState != null && savedInstanceState.containsKey("picker_path")) {
            mCurrentPhotoPath = savedInstanceState.getString("picker_path");
        }
        super.onViewStateRestored(savedInstanceState);
    }
}

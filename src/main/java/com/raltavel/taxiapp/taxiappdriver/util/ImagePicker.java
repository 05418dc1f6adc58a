package com.raltavel.taxiapp.taxiappdriver.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.raltavel.taxiapp.taxiappdriver.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picks a photo from the gallery or the camera, and keeps picked photos in the app's private
 * storage.
 */
public class ImagePicker {

    private static final String TAG = ImagePicker.class.getName();

    /**
     * The camera writes its photo here, in the cache dir, handed out through GenericFileProvider.
     */
    private static final String CAMERA_IMAGE_NAME = "pickImageResult.jpg";

    private static final String IMAGE_DIR = "imageDir";

    private static File getCameraImageFile(Context context) {
        // This is always the same file, so a new camera shot overwrites the last one.
        return new File(context.getCacheDir(), CAMERA_IMAGE_NAME);
    }

    /**
     * A chooser offering the gallery (any image) and the camera. A leftover camera photo is
     * deleted first, so it cannot be mistaken for the new result.
     */
    public static Intent getPickImageIntent(Context context) {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");

        File cameraImageFile = getCameraImageFile(context);
        // delete returns false when there is no leftover file; that result is ignored.
        cameraImageFile.delete();
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // exposes the cache dir.
        Uri cameraImageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", cameraImageFile);
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        // These flags let the camera app write the photo through the content Uri.
        takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Intent chooserIntent = Intent.createChooser(pickIntent, "選擇相片");
        // This puts the camera next to the gallery apps in the same chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
        return chooserIntent;
    }

    /**
     * The gallery returns the picked image's Uri as the data; the camera returns no data and has
     * written the photo to the cache file. Returns null when the result is not OK or the image
     * cannot be read.
     */
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent imageReturnedIntent) {
        Bitmap bitmap = null;
        if (resultCode == Activity.RESULT_OK) {
            // Any OK result without data counts as a camera shot. Since the old file was deleted,
            // this gives null when no photo was written.
            boolean isCamera = imageReturnedIntent == null || imageReturnedIntent.getData() == null;
            if (isCamera) {
                bitmap = BitmapFactory.decodeFile(getCameraImageFile(context).getAbsolutePath());
            } else {
                Uri selectedImage = imageReturnedIntent.getData();
                // A Uri that cannot be opened throws FileNotFoundException, which is an
                // IOException, so the method returns null.
                try (InputStream inputStream = context.getContentResolver().openInputStream(selectedImage)) {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } catch (IOException e) {
                    Log.e(TAG, "cannot read " + selectedImage, e);
                }
            }
        }
        return bitmap;
    }

    /**
     * Writes the bitmap as PNG to the file "name" in the app's private image dir and returns the
     * dir's path; loadImageFromStorage takes the same path and name.
     */
    public static String saveToInternalStorage(Bitmap bitmapImage, String name, Context context) {
        ContextWrapper contextWrapper = new ContextWrapper(context.getApplicationContext());
        // getDir creates the directory if it is missing; on disk it is named "app_imageDir".
        File directory = contextWrapper.getDir(IMAGE_DIR, Context.MODE_PRIVATE);
        File imagePath = new File(directory, name);
        try (FileOutputStream fos = new FileOutputStream(imagePath)) {
            // PNG is lossless, so the quality of 100 has no effect. An existing file with the same
            // name is overwritten.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            Log.e(TAG, "cannot save " + imagePath, e);
        }
        // The dir path is returned even when the write failed.
        return directory.getAbsolutePath();
    }

    /**
     * Shows the stored image in its ImageView under root. The file names and the view ids differ:
     * "driverNoImage" goes to R.id.driverNoImage and "taxiNoImage" to R.id.carNoImage. A null
     * path or a missing file leaves the view as it is.
     */
    public static void loadImageFromStorage(String path, String name, View root) {
        if (path == null) {
            return;
        }
        File imageFile = new File(path, name);
        if (!imageFile.exists()) {
            return;
        }
        int viewId;
        switch (name) {
            case "driverNoImage":
                viewId = R.id.driverNoImage;
                break;
            case "taxiNoImage":
                viewId = R.id.carNoImage;
                break;
            default:
                Log.d(TAG, "no image view for " + name);
                return;
        }
        // root must contain a view with that id; otherwise findViewById returns null and the next
        // line throws.
        ImageView imageView = root.findViewById(viewId);
        imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
    }
}

/*
 * Runs a picked image through Picasso, saves the result as a JPEG file and uploads it as the
 * user's avatar. uploadAvatar queues the Picasso load of avatarURI on the main thread into the
 * mAvatarTarget field. When the bitmap arrives, the target writes it to a new file in the app's
 * external Pictures folder and hands that file to UserApi.setAvatar for userID. Nothing is loaded
 * until uploadAvatar is called.
 */
package com.lanravo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.google.gson.Gson;
import com.lanravo.R;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;

/**
 * Loads the image at avatarURI through Picasso, resizes and compresses it, writes it as a JPEG and
 * uploads it. The outcome always goes to reactCallback as (userJson, null) on success or (null,
 * message) on a load, upload or file error.
 */
public class UploadAvatarTarget {


    private final String avatarURIPath;
    private final String avatarURI;
    private final String userID;
    private final UserApi userApi;
    private final Callback reactCallback;
    private final Context context;


    public UploadAvatarTarget(String avatarURIPath, String avatarURI, String userID, UserApi userApi, Callback reactCallback, Context context) {
        this.avatarURIPath = avatarURIPath;
        this.avatarURI = avatarURI;
        this.userID = userID;
        this.userApi = userApi;
        this.reactCallback = reactCallback;
        this.context = context;
    }

    /**
     * Picasso's into() must run on the main thread, so the load is posted to the main looper. This
     * method returns at once, before the image has loaded.
     */
    public void uploadAvatar() {
        Transformation transformation = new ResizeCompressTransformation();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Picasso.get()
                        .load(avatarURI)
                        .transform(transformation)
                        .into(mAvatarTarget);
            }
        });
    }

    /**
     * Kept in a field because Picasso holds a Target only weakly. A local anonymous target could
     * be garbage-collected before the bitmap arrives, and then no callback would fire.
     */
    private final Target mAvatarTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The file name is random, so uploads do not overwrite each other's files. A null from
            // saveBitmapToFile means the write failed.
            File file = createNewFile();
            File avatarFile = saveBitmapToFile(file, bitmap);
            if (avatarFile == null) {
                uploadAvatarError("Unable to process image file.", reactCallback);
            } else {
                TypedFile typedFile = new TypedFile("image/jpeg", avatarFile);
                retrofit.Callback<User> userCallback = new retrofit.Callback<User>() {
                    @Override
                    public void success(User user, Response response) {
                        Gson gson = new Gson();
                        String jsonString = gson.toJson(user);
                        reactCallback.invoke(jsonString, null);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // This default message is kept when the error body cannot be read. The
                        // body is expected to be a JSON array whose first object has a message
                        // field, so [{"message":"Too large"}] reports "Too large". A missing
                        // response, a body of another type or any other JSON shape throws into the
                        // catch, which reports the default instead.
                        String errorMessage = context.getString(R.string.skz_unable_to_process_image_message);
                        try {
                            TypedByteArray typedByteArray = (TypedByteArray) error.getResponse().getBody();
                            JSONArray errorArray = new JSONArray(new String(typedByteArray.getBytes()));
                            JSONObject errorObject = errorArray.getJSONObject(0);
                            errorMessage = errorObject.getString("message");
                            uploadAvatarError(errorMessage, reactCallback);
                        } catch (Exception e) {
                            ContraUtils.log(getClass().getSimpleName(), "d", "Unexpected JSON exception: " + e);
                            uploadAvatarError(errorMessage, reactCallback);
                        }

                    }
                };
                userApi.setAvatar(userID, typedFile, userCallback);
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            uploadAvatarError(context.getString(R.string.skz_unable_to_process_image_message), reactCallback);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }

        // Writes the bitmap as a JPEG at quality 100, so any scaling is left to the
        // transformation. An IOException while creating or writing the file returns null.
        private File saveBitmapToFile(File file, Bitmap bitmap) {
            try {
                file.createNewFile();
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                }
                return file;
            } catch (IOException e) {
                ContraUtils.log(getClass().getSimpleName(), "d", "save bitmap to file failed with exception " + e);
                return null;
            }
        }

        private File createNewFile() {
            String filename = "image-" + UUID.randomUUID().toString() + ".jpg";
            // mkdirs creates the Pictures directory when it is absent. The file itself is created
            // later, in saveBitmapToFile.
            File filesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File filepath = new File(filesDir, filename);
            filesDir.mkdirs();

            return filepath;
        }

        // A null first argument tells the React side that the call failed, and the second argument
        // carries the text.
        private void uploadAvatarError(String errorMessage, Callback reactCallBack) {
            reactCallBack.invoke(null, errorMessage);
        }
    };


}

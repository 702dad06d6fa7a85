/*
 * Preloads a batch of images into Glide's disk cache and reports progress through Callback.
 * prefetchImages parses a JSON array of image names with Gson, prefixes each name with the stored
 * source image URL plus ASSET_ENDPOINT, and starts one preload per name. onInitialize receives the
 * batch size, and each finished request, success or failure alike, calls onImageDownloaded.
 * onCompletion fires when the finished count reaches the batch size. baseURL and parsedList are
 * instance fields replaced on every call.
 */
package com.lanravo.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.lanravo.storage.LanravoPreferences;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ImagePrefetcher {

    private static final String ASSET_ENDPOINT = "/assets/source_images/";
    private String baseURL;
    private ArrayList<String> parsedList;

    @Inject
    public ImagePrefetcher() {
    }

    /**
     * Gson fills a raw ArrayList, so JSON strings come back as String but other JSON values keep
     * other types; prefetchImages casts each element to String.
     */
    private ArrayList parseList(String jsonList) {
        Gson gson = new Gson();
        ArrayList parsedJson = gson.fromJson(jsonList, ArrayList.class);
        ContraUtils.log("ImagePrefetcher", "d", "Parsed Json: " + parsedJson);
        return parsedJson;
    }

    public void prefetchImages(String listOfImages, Activity activity, final Callback callback) {
        try {
            if (listOfImages == null) {
                callback.onError(new IllegalArgumentException("imagePrefetchJson is null"));
                return;
            }

            parsedList = parseList(listOfImages);
            final int batchSize = parsedList.size();
            // A one-element array, because the anonymous listeners can capture only effectively
            // final locals yet must increment a shared count. For a batch of 3, the third finished
            // request triggers onCompletion, whatever mix of successes and failures came before
            // it.
            final int[] attempted = {0};
            baseURL = LanravoPreferences.instance(activity).getSourceImageUrl() + ASSET_ENDPOINT;

            ContraUtils.log("ImagePrefetcher", "d", "Prefetching images");

            // An empty list reports 0 here and starts no request, so it completes at once.
            callback.onInitialize(parsedList.size());
            if (parsedList.isEmpty()) {
                callback.onCompletion();
            }
            for (String image : parsedList) {
                ContraUtils.log("ImagePrefetcher", "d", "image loaded: " + image);
                final RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
                        // Even if it is a failure we should treat it like a success and just increment the number of images "downloaded"
                        attempted[0]++;
                        callback.onImageDownloaded();
                        ContraUtils.log("ImagePrefetcher", "d", "Download Fail - Number Attempted: " + attempted[0] + " Number of Images: " + batchSize);
                        if (attempted[0] == batchSize) {
                            callback.onCompletion();
                        }
                        // Returning true tells Glide the failure is handled, so the target's own
                        // failure handling is skipped.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                        attempted[0]++;
                        callback.onImageDownloaded();
                        ContraUtils.log("ImagePrefetcher", "d", "Download Success - Number Attempted: " + attempted[0] + " Number of Images: " + batchSize);

                        if (attempted[0] == batchSize) {
                            callback.onCompletion();
                        }
                        // Returning false lets Glide hand the loaded resource on to the preload
                        // target as usual.
                        return false;
                    }
                };

                // preload() fetches without a view, and DiskCacheStrategy.RESOURCE keeps the
                // decoded resource on disk, so later loads of the same URL with the same options
                // can come from cache.
                Glide.with(activity)
                        .load(baseURL + image)
                        .listener(requestListener)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .preload();
            }
        } catch (Exception exception) {
            // Only failures raised while setting up land here, such as malformed JSON; a failure
            // inside a request reaches onLoadFailed instead.
            callback.onError(exception);
        }
    }

    /**
     * Order for a successful setup: onInitialize(max) once, then one onImageDownloaded per image,
     * then onCompletion after the last; onError reports a null list or an exception during setup.
     */
    public interface Callback {
        void onInitialize(int max);

        void onImageDownloaded();

        void onCompletion();

        void onError(Exception exception);
    }

}

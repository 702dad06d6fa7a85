/*
 * Turns a push extras bundle with CleverTap-style keys into a RichNotificationPayload, fetching
 * image URLs over HTTP on the calling thread. adaptPayload copies the text fields, tries the
 * big-image keys in order, then the small image, then parses the action JSON. Each image goes
 * through downloadImage, which checks the URL with isValidImageUrl, reads the image bounds on one
 * request and decodes a downscaled bitmap on a second request, sized by calculateInSampleSize. No
 * state is kept apart from the log tag, so calls are independent.
 */
package com.lanravo.push;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.lanravo.util.ContraUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter class to convert CleverTap notification payload to our internal format
 */
public class CleverTapPayloadAdapter {
    private static final String TAG = "CleverTapPayloadAdapter";

    /**
     * Returns the largest power of two that still leaves both halved dimensions at or above the
     * request, so the decode is never smaller than asked on either side. Example: 4000x3000
     * against 1024x1024 gives halves 2000x1500; at 1 both pass, so it becomes 2; at 2 the height
     * gives 750 < 1024, so 2 is returned and the decode is about 2000x1500.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than the request on both sides, such as 800x600, keeps 1 and is
        // decoded at full size; a failed bounds decode leaves the dimensions at -1, which also
        // yields 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns a bitmap or null; null comes from a rejected URL, a non-200 first response, a
     * missing or non-image content type, a failed decode, or any exception, which is logged rather
     * than thrown. The URL is requested twice because the bounds-only decode consumes the first
     * stream.
     */
    private Bitmap downloadImage(String imageUrl) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            // Validate URL
            if (!isValidImageUrl(imageUrl)) {
                ContraUtils.log(TAG, "w", "Invalid image URL: " + imageUrl);
                return null;
            }

            ContraUtils.log(TAG, "d", "Downloading image from: " + imageUrl);
            URL url = new URL(imageUrl);

            // First, get the image dimensions
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            // Connect and read are each bounded to 5 seconds, on this request and on the second.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", "Lanravo-Android");
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                ContraUtils.log(TAG, "e", "Server returned error code: " + responseCode);
                return null;
            }

            // Check content type
            String contentType = connection.getContentType();
            if (contentType == null || !contentType.startsWith("image/")) {
                ContraUtils.log(TAG, "e", "Invalid content type: " + contentType);
                return null;
            }

            input = connection.getInputStream();

            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills outWidth
            // and outHeight for calculateInSampleSize.
            BitmapFactory.decodeStream(input, null, options);
            input.close();

            // Reopen the stream for the actual image download
            connection.disconnect();
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            input = connection.getInputStream();

            // Calculate inSampleSize to avoid OOM
            options.inSampleSize = calculateInSampleSize(options, 1024, 1024); // Max dimensions
            // Must be cleared, or the second decode would again return only bounds and the method
            // would return null.
            options.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            if (bitmap != null) {
                ContraUtils.log(TAG, "d", String.format("Successfully downloaded image: %dx%d, size: %d bytes",
                    bitmap.getWidth(), bitmap.getHeight(), bitmap.getByteCount()));
                return bitmap;
            } else {
                ContraUtils.log(TAG, "w", "Failed to decode image from URL: " + imageUrl);
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Error downloading image from URL: " + imageUrl);
        } finally {
            // Runs on every exit path, including the early returns, closing whichever stream and
            // connection are current.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Accepts only http or https URLs ending in .jpg, .jpeg, .png or .gif, or containing
     * cloudfront.net anywhere; matching is case-sensitive, so a path ending in .PNG or followed by
     * a query string is rejected unless it contains cloudfront.net.
     */
    private boolean isValidImageUrl(String url) {
        return url != null &&
               !url.isEmpty() &&
               (url.startsWith("http://") || url.startsWith("https://")) &&
               (url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png") ||
                url.endsWith(".gif") || url.contains("cloudfront.net"));
    }

    /**
     * Maps CleverTap extras to a RichNotificationPayload and downloads images synchronously, so
     * each image adds network time. A missing title or message becomes "", the channel defaults to
     * "lanravo_clevertap_channel", and other missing fields stay null. Null is returned only when
     * an exception escapes, for example with a null bundle.
     */
    public RichNotificationPayload adaptPayload(Bundle extras) {
        try {
            RichNotificationPayload payload = new RichNotificationPayload();

            // Map basic fields
            payload.setTitle(extras.getString("nt", ""));
            payload.setMessage(extras.getString("nm", ""));
            payload.setDeepLink(extras.getString("wzrk_dl"));
            payload.setSound(extras.getString("wzrk_sound"));
            payload.setCollapseId(extras.getString("wzrk_ck"));
            payload.setNotificationId(extras.getString("wzrk_id"));
            payload.setChannelId(extras.getString("wzrk_cid", "lanravo_clevertap_channel"));

            // Debug log all potential image URLs
            ContraUtils.log(TAG, "d", "Image URLs in payload:");
            // wzrk_bi is logged here but not read again below.
            ContraUtils.log(TAG, "d", "wzrk_bi: " + extras.getString("wzrk_bi"));
            ContraUtils.log(TAG, "d", "wzrk_bp: " + extras.getString("wzrk_bp"));
            ContraUtils.log(TAG, "d", "wzrk_img: " + extras.getString("wzrk_img"));
            ContraUtils.log(TAG, "d", "wzrk_rich: " + extras.getString("wzrk_rich"));

            // Try to get big image URL from wzrk_bp first
            String bigImageUrl = extras.getString("wzrk_bp");
            // wzrk_bp has first priority; media type and URL are set even when its download fails,
            // so a later field can still replace them.
            if (bigImageUrl != null && !bigImageUrl.isEmpty()) {
                ContraUtils.log(TAG, "d", "Found big image URL from wzrk_bp: " + bigImageUrl);
                payload.setMediaType(RichNotificationPayload.MediaType.IMAGE);
                payload.setBigImageUrl(bigImageUrl);

                // Try to download immediately
                Bitmap bigImage = downloadImage(bigImageUrl);
                if (bigImage != null) {
                    payload.setBigImageBitmap(bigImage);
                    ContraUtils.log(TAG, "d", "Successfully downloaded big image from wzrk_bp");
                }
            }

            // If we didn't get an image from wzrk_bp, try other fields
            if (payload.getBigImageBitmap() == null) {
                // Try all possible image fields
                String[] imageFields = {"wzrk_img", "wzrk_rich"};
                // Runs only when wzrk_bp gave no bitmap, trying wzrk_img then wzrk_rich; each
                // non-empty field overwrites the big image URL before downloading, so if every
                // download fails the URL left is the last one tried, while the first success
                // breaks the loop.
                for (String field : imageFields) {
                    String url = extras.getString(field);
                    if (url != null && !url.isEmpty()) {
                        ContraUtils.log(TAG, "d", "Found image URL from " + field + ": " + url);
                        payload.setMediaType(RichNotificationPayload.MediaType.IMAGE);
                        payload.setBigImageUrl(url);

                        // Try to download immediately
                        Bitmap image = downloadImage(url);
                        if (image != null) {
                            payload.setBigImageBitmap(image);
                            ContraUtils.log(TAG, "d", "Successfully downloaded image from " + field);
                            break;
                        }
                    }
                }
            }

            // Try to get small image URL from wzrk_bp
            String smallImageUrl = extras.getString("wzrk_bp");
            // The same wzrk_bp value is read again as the small image, so a present wzrk_bp is
            // downloaded a second time.
            if (smallImageUrl != null && !smallImageUrl.isEmpty()) {
                ContraUtils.log(TAG, "d", "Found small image URL: " + smallImageUrl);
                payload.setSmallImageUrl(smallImageUrl);

                // Try to download immediately
                Bitmap smallImage = downloadImage(smallImageUrl);
                if (smallImage != null) {
                    payload.setSmallImageBitmap(smallImage);
                    ContraUtils.log(TAG, "d", "Successfully downloaded small image");
                }
            }

            // Map actions if present
            String actionsJson = extras.getString("wzrk_acts");
            // Expects a JSON array of objects with keys l for the label, type, and url; one
            // element with type url yields a single URL action labelled by l, or empty.
            if (actionsJson != null && !actionsJson.isEmpty()) {
                try {
                    JSONArray actionsArray = new JSONArray(actionsJson);
                    List<NotificationAction> actions = new ArrayList<>();

                    for (int i = 0; i < actionsArray.length(); i++) {
                        JSONObject actionJson = actionsArray.getJSONObject(i);
                        NotificationAction action = new NotificationAction();
                        action.setLabel(actionJson.optString("l", ""));

                        String type = actionJson.optString("type", "");
                        String value = actionJson.optString("url", "");

                        // type is matched ignoring case; the url value becomes the deep link for
                        // deep_link and the URL for url.
                        if ("deep_link".equalsIgnoreCase(type)) {
                            action.setActionType(NotificationAction.ActionType.DEEP_LINK);
                            action.setDeepLink(value);
                        } else if ("url".equalsIgnoreCase(type)) {
                            action.setActionType(NotificationAction.ActionType.URL);
                            action.setUrl(value);
                        } else {
                            // A missing, empty or unknown type becomes DISMISS and its url value
                            // is ignored.
                            action.setActionType(NotificationAction.ActionType.DISMISS);
                        }

                        actions.add(action);
                    }

                    // Actions are set only after every element parses, so one bad element, such as
                    // a non-object entry, drops all actions while the rest of the payload is still
                    // returned.
                    payload.setActions(actions.toArray(new NotificationAction[0]));
                } catch (Exception e) {
                    ContraUtils.log(TAG, "e", e, "Error parsing notification actions");
                }
            }

            return payload;
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Error adapting notification payload");
            return null;
        }
    }
}

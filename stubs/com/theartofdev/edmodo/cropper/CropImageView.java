/* Stand-in for the Android Image Cropper's CropImageView (see CropImage). */
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public class CropImageView {
    public enum Guidelines { OFF, ON_TOUCH, ON }

    public static class CropResult {
        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        /** The picked Uri. */
        public Uri g() {
            return uri;
        }

        /** The error. */
        public Exception c() {
            return uri == null ? new Exception("No image was picked.") : null;
        }
    }
}

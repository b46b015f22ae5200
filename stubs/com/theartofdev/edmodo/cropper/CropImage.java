/*
 * Stand-in for the Android Image Cropper library: it asks for an image to pick (no cropping UI),
 * and the picked image's Uri is the result. The title, colour, guidelines and aspect are taken and
 * not used.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class CropImage {
    /** The builder of the crop activity. */
    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** The result of the crop activity. */
    public static CropImageView.CropResult getActivityResult(Intent data) {
        // A null Intent gives a result with a null Uri and an error in this stub, whereas the
        // library returns null.
        return new CropImageView.CropResult(data == null ? null : data.getData());
    }

    public static class ActivityBuilder {
        public ActivityBuilder setActivityTitle(CharSequence title) {
            return this;
        }

        public ActivityBuilder setActivityMenuIconColor(int color) {
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            return this;
        }

        /** Starts the image pick for a result with request code 203. */
        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 203);
        }
    }
}

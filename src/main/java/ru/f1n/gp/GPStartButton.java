/*
 * Mutable holder with package-visible fields, so code in ru.f1n.gp can read title and image
 * directly while other packages can only set them.
 */
package ru.f1n.gp;

import android.graphics.Bitmap;

/**
 * The current Grand Prix as StartActivity's loader builds it: its text and flag.
 */
public class GPStartButton {
    String title;
    Bitmap image;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}

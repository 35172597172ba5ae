// Stand-in for ML Kit's Face (com.google.mlkit.vision.face): a detected face, by its box in the
// image's pixel coordinates.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public final class Face {
    private final Rect boundingBox;

    Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}

// Stand-in for CameraX's CameraSelector (androidx.camera.core): names the lens a use case wants.
package androidx.camera.core;

public final class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;

    private final int lensFacing; // -1: any lens

    private CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    /**
     * An unset lens gives -1 here; CameraX's getLensFacing returns a nullable Integer instead.
     */
    public int getLensFacing() {
        return lensFacing;
    }

    public static final class Builder {
        private int lensFacing = -1;

        public Builder requireLensFacing(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(lensFacing);
        }
    }
}

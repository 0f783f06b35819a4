/*
 * ShadowCameraStandIn -- a host stand-in for the device's camera (android.hardware.Camera), as a
 * Robolectric shadow that extends Robolectric's own ShadowCamera with what that one leaves out:
 *  - takePicture hands the JPEG callback the bytes of a real JPEG (ShadowCamera hands an empty
 *    array): a test picture of the picture size set on the camera, filled with PICTURE_COLOR;
 *    like a real camera it stops the preview for the shot (the app restarts it);
 *  - open(id) of a camera that the device does not have (no CameraInfo added for that id) throws
 *    RuntimeException("Fail to connect to camera service"), as the real class does when the
 *    camera cannot be opened; ShadowCamera hands out a camera for any id.
 * Everything else (camera infos, parameters, preview callbacks, autofocus) is ShadowCamera's; the
 * tests play the device through ShadowCamera's methods (addCameraInfo, invokePreviewCallback,
 * invokeAutoFocusCallback).
 * ShadowYuvImage (below) stands in for the platform's native JPEG encoder of android.graphics.
 * YuvImage (Robolectric has none, so compressToJpeg writes nothing): it encodes the NV21 preview
 * frames that the camera hands out.
 * Both are registered for every test in src/test/resources/robolectric.properties (one sandbox
 * configuration): standin.ShadowCameraStandIn,standin.ShadowCameraStandIn$ShadowYuvImage
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.hardware.Camera;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowCameraStandIn extends ShadowCamera {

    /** The colour of the test picture that takePicture delivers. */
    public static final int PICTURE_COLOR = Color.rgb(0, 160, 0);

    @RealObject
    private Camera realCamera;

    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraId < 0 || cameraId >= ShadowCamera.getNumberOfCameras()) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        stopPreview();
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            // No raw buffer was added: a real camera hands null.
            raw.onPictureTaken(null, realCamera);
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(testPicture(), realCamera);
        }
    }

    /** The JPEG of the test picture, at the picture size of the camera's parameters. */
    private byte[] testPicture() {
        Camera.Size size = getParameters().getPictureSize();
        Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(PICTURE_COLOR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        picture.recycle();
        return out.toByteArray();
    }

    /**
     * YuvImage's native encoder: compressToJpeg (the real method: rectangle checks, offsets) hands
     * on to nativeCompressToJpeg, which encodes the region here through Bitmap.compress. Only
     * NV21 (the camera's default preview format) is encoded; other formats give false.
     */
    @Implements(YuvImage.class)
    public static class ShadowYuvImage {

        @Implementation
        protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width,
                int height, int[] offsets, int[] strides, int quality, OutputStream stream,
                byte[] tempStorage) {
            if (format != ImageFormat.NV21) {
                return false;
            }
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int y = yuv[offsets[0] + row * strides[0] + col] & 0xff;
                    int vu = offsets[1] + (row / 2) * strides[1] + (col / 2) * 2;
                    int v = (yuv[vu] & 0xff) - 128;
                    int u = (yuv[vu + 1] & 0xff) - 128;
                    int r = clamp(y + (int) (1.402f * v));
                    int g = clamp(y - (int) (0.344f * u + 0.714f * v));
                    int b = clamp(y + (int) (1.772f * u));
                    argb[row * width + col] = Color.rgb(r, g, b);
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
            boolean done = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            bitmap.recycle();
            return done;
        }

        private static int clamp(int value) {
            return Math.max(0, Math.min(255, value));
        }
    }
}

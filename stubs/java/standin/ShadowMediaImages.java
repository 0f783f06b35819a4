/*
 * ShadowMediaImages -- a host stand-in for MediaStore.Images.Media.getBitmap (a Robolectric
 * shadow). Robolectric's own shadow of that method returns a blank 100x100 bitmap in real-graphics
 * mode and never reads the media store, so a picture served by MediaProviderStandIn would arrive
 * as an empty image. This one does what the platform method does: it opens the item's stream
 * through the ContentResolver (openFile of the media provider) and decodes it. It is registered for
 * every test in src/test/resources/robolectric.properties (one sandbox configuration).
 *
 * What the app uses: WMService's media store observer, Media.getBitmap(resolver, item uri).
 */
package standin;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaStore.Images.Media.class)
public class ShadowMediaImages {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        try (InputStream input = cr.openInputStream(url)) {
            return BitmapFactory.decodeStream(input);
        }
    }
}

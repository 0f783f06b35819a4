/*
 * Builds a 96-pixel thumbnail for one image file in its constructor and holds it for display. The
 * constructor looks up the file's MediaStore id by path and then picks a thumbnail method from the
 * image's decoded bounds. Most images use the system micro thumbnail, while very elongated ones
 * are decoded and stretched into a black 96x96 square. Any failure leaves the bitmap null.
 */
package com.zennolor.avc.pj.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.util.Log;

import java.io.File;

public class WMThumbnailData {
    int id;
    String file;
    Bitmap bmp;

    /**
     * Returns null when the file is missing, has no MediaStore row, has bad bounds or failed to
     * load.
     */
    public Bitmap getBitmap() {
        return bmp;
    }

    public WMThumbnailData(ContentResolver cr, int id, String path) {
        final int THUMBNAIL_SIZE = 96;
        this.id = id;
        this.file = path;
        bmp = null;

        try {
            // 画像サーチ
            File f = new File(path);
            // A path that does not exist returns early, leaving bmp null.
            if (!f.exists())
                return;

            // コンテンツプロバイダからデータを取得する
            Uri uri = Images.Media.EXTERNAL_CONTENT_URI;
            String[] columns = {Media._ID};
            String selection = Media.DATA + "=?";
            String[] selectionArgs = {path};
            // Matches MediaStore rows whose DATA column equals the path exactly.
            Cursor c = cr.query(uri, columns, selection, selectionArgs, null);
            if (c == null)
                return;
            c.moveToFirst();

            // 取得したカーソルより画像のIDを取得する
            long imageId = Long.MIN_VALUE;
            // Walks every row and keeps the last id seen; with no rows imageId stays
            // Long.MIN_VALUE and no thumbnail is made.
            for (int i = 0 ; i < c.getCount() ; i++) {
                imageId = c.getLong(c.getColumnIndexOrThrow(Media._ID));
                c.moveToNext();
            }
            c.close();

            // IDが取得できた場合、サムネイルを作成する
            if (imageId != Long.MIN_VALUE) {
                // 圧縮比を計算する
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opt);
                // The sample is the larger of the two dimensions divided by 96, with a floor of 1;
                // for 1920x1080 that gives 20 and 11, so sample is 20, and 96x54 is non-zero, so
                // the micro thumbnail is used.
                int testSsw = opt.outWidth / THUMBNAIL_SIZE;
                int testSsh = opt.outHeight / THUMBNAIL_SIZE;
                int sample = Math.max(testSsw, testSsh);
                if (sample <= 0)
                    sample = 1;

                if (opt.outWidth <= 0 || opt.outHeight <= 0) {
                    bmp = null;
                } else if (opt.outWidth / sample == 0 || opt.outHeight / sample == 0){
                    int sw = Math.min(testSsw, testSsh);
                    opt.inSampleSize = (sw <= 0)? 1 : sw;
                    opt.inJustDecodeBounds = false;
                    Bitmap sb = BitmapFactory.decodeFile(path, opt);
                    Bitmap db = Bitmap.createBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE, Config.RGB_565);
                    db.eraseColor(Color.BLACK);
                    Canvas cv = new Canvas(db);
                    // The whole decoded image is stretched into the full 96x96 square, ignoring
                    // its aspect ratio.
                    cv.drawBitmap(sb, new Rect(0, 0, sb.getWidth(), sb.getHeight()), new Rect(0, 0, THUMBNAIL_SIZE, THUMBNAIL_SIZE), null);
                    // Detaches the canvas before the source is recycled; db is what is kept.
                    cv.setBitmap(null);
                    sb.recycle();
                    bmp = db;
                } else {
                    bmp = Images.Thumbnails.getThumbnail(cr, imageId, Images.Thumbnails.MICRO_KIND, null);
                }
            }
        } catch (Exception e) {
            // Any exception discards the bitmap and logs the path.
            bmp = null;
            Log.e("","DB_Contents_THUMB_ID," + "===ERR===============" + path);
        }
    }
}

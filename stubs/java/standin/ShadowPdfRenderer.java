/*
 * ShadowPdfRenderer -- a host stand-in for android.graphics.pdf.PdfRenderer and PdfRenderer.Page
 * (Robolectric shadows). Robolectric 4.18.1 has no PdfRenderer shadow and SDK 35's native path
 * (PdfProcessor / PdfDocumentProxy) cannot open a file, so these hand on to Apache PDFBox for the
 * page count, the page sizes and the rendering. It is registered for every test in
 * src/test/resources/robolectric.properties (one sandbox configuration):
 *   shadows=standin.ShadowPdfRenderer,standin.ShadowPdfRenderer$ShadowPage
 *
 * What the app uses (app/PdfDocumentFileAnalyze.java): new PdfRenderer(ParcelFileDescriptor),
 * getPageCount(), openPage(int), Page.getWidth()/getHeight(), Page.render(bitmap, null, null,
 * RENDER_MODE_FOR_DISPLAY), Page.close(), close(). Behaviour kept from the real class:
 *  - a file that cannot be read or is not a PDF -> IOException; one that needs a password ->
 *    SecurityException;
 *  - page sizes are in points (int), of the crop box, width and height swapped for /Rotate 90/270;
 *  - render() draws the page OVER the bitmap's pixels (a white fill stays where the page draws
 *    nothing); with a null transform the page is stretched to destClip (or the whole bitmap);
 *    a transform maps page points (origin top left) to bitmap pixels; destClip clips;
 *  - one page open at a time; use after close -> IllegalStateException; closing the renderer
 *    closes the ParcelFileDescriptor it was given (the real class owns it).
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer realRenderer;

    private ParcelFileDescriptor input;
    private PDDocument document;
    private boolean closed;
    private PdfRenderer.Page currentPage;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) {
            throw new NullPointerException("input cannot be null");
        }
        byte[] bytes = readAll(input);
        try {
            document = Loader.loadPDF(bytes);
        } catch (InvalidPasswordException e) {
            throw new SecurityException("password required or incorrect password");
        } catch (IOException | RuntimeException e) {
            throw new IOException("file not in PDF format or corrupted", e);
        }
        this.input = input;
    }

    /** Reads the whole file through the descriptor, from offset 0, without closing it. */
    private static byte[] readAll(ParcelFileDescriptor pfd) throws IOException {
        // Closing this stream would close the descriptor, which the app closes itself later.
        FileChannel ch = new FileInputStream(pfd.getFileDescriptor()).getChannel();
        long size = ch.size();
        if (size > Integer.MAX_VALUE) {
            throw new IOException("file too large");
        }
        ByteBuffer buf = ByteBuffer.allocate((int) size);
        while (buf.hasRemaining()) {
            if (ch.read(buf, buf.position()) < 0) {
                break;
            }
        }
        byte[] out = new byte[buf.position()];
        buf.flip();
        buf.get(out);
        return out;
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (currentPage != null) {
            throw new IllegalStateException("Current page not closed");
        }
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        currentPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer),
                ClassParameter.from(int.class, index));
        return currentPage;
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        if (currentPage != null) {
            ShadowPage page = Shadow.extract(currentPage);
            page.closed = true;
            currentPage = null;
        }
        closed = true;
        try {
            document.close();
        } catch (IOException ignored) {
        }
        try {
            input.close();
        } catch (IOException ignored) {
        }
    }

    @Implementation
    protected void finalize() {
        // The real finalizer would call into the native document; nothing to do here.
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("Already closed");
        }
    }

    /** Stand-in for PdfRenderer.Page. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        @RealObject
        private PdfRenderer.Page realPage;

        private ShadowPdfRenderer owner;
        private int index;
        private int width;
        private int height;
        private boolean closed;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.owner = Shadow.extract(renderer);
            this.index = index;
            PDPage page = owner.document.getPage(index);
            PDRectangle box = page.getCropBox();
            boolean turned = page.getRotation() % 180 != 0;
            width = (int) (turned ? box.getHeight() : box.getWidth());
            height = (int) (turned ? box.getWidth() : box.getHeight());
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            throwIfClosed();
            if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
                throw new IllegalArgumentException("Unsupported pixel format");
            }
            if (destClip != null && (destClip.left < 0 || destClip.top < 0
                    || destClip.right > destination.getWidth()
                    || destClip.bottom > destination.getHeight())) {
                throw new IllegalArgumentException("destBounds not in destination");
            }
            if (transform != null && !transform.isAffine()) {
                throw new IllegalArgumentException("transform not affine");
            }
            if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                    && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
                throw new IllegalArgumentException("Unsupported render mode");
            }
            int left = destClip != null ? destClip.left : 0;
            int top = destClip != null ? destClip.top : 0;
            int right = destClip != null ? destClip.right : destination.getWidth();
            int bottom = destClip != null ? destClip.bottom : destination.getHeight();
            int w = right - left;
            int h = bottom - top;
            if (w <= 0 || h <= 0) {
                return;
            }

            // Page points (origin top left) -> bitmap pixels, as the real class defines it.
            AffineTransform toBitmap;
            if (transform == null) {
                toBitmap = new AffineTransform((double) w / width, 0, 0, (double) h / height, left, top);
            } else {
                float[] v = new float[9];
                transform.getValues(v);
                toBitmap = new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y],
                        v[Matrix.MSKEW_X], v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
            }

            // The page is drawn on a transparent layer the size of the clip, then laid over the
            // bitmap's own pixels.
            BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = layer.createGraphics();
            try {
                g.setBackground(new java.awt.Color(0, 0, 0, 0));
                g.translate(-left, -top);
                g.transform(toBitmap);
                RenderDestination dest = renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT
                        ? RenderDestination.PRINT : RenderDestination.VIEW;
                synchronized (owner) {
                    new PDFRenderer(owner.document).renderPageToGraphics(index, g, 1f, 1f, dest);
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot render page " + index, e);
            } finally {
                g.dispose();
            }

            BufferedImage base = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            int[] pixels = new int[w * h];
            destination.getPixels(pixels, 0, w, left, top, w, h);
            base.setRGB(0, 0, w, h, pixels, 0, w);
            Graphics2D bg = base.createGraphics();
            bg.drawImage(layer, 0, 0, null);
            bg.dispose();
            base.getRGB(0, 0, w, h, pixels, 0, w);
            destination.setPixels(pixels, 0, w, left, top, w, h);
        }

        @Implementation
        protected void close() {
            throwIfClosed();
            closed = true;
            if (owner.currentPage == realPage) {
                owner.currentPage = null;
            }
        }

        @Implementation
        protected void finalize() {
        }

        private void throwIfClosed() {
            if (closed || owner.closed) {
                throw new IllegalStateException("Already closed");
            }
        }
    }
}

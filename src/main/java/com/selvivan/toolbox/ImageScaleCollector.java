/*
 * Walks a page's content stream with PDFBox's graphics engine and records, for each image XObject
 * drawn, the largest width and height at which that image stream appears, scaled by the page's
 * user unit. The results go into a map that the caller supplies. Path callbacks only track the
 * current point, and paint, clip and shading callbacks do nothing, so image draws are the only
 * source of output. Entries are keyed by stream identity, so an image drawn several times builds
 * up one entry, and so does an image seen on several pages when the same map is passed again.
 */
package com.selvivan.toolbox;

import android.graphics.Path;
import android.graphics.PointF;

import com.tom_roush.pdfbox.contentstream.PDFGraphicsStreamEngine;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSStream;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImage;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.util.Matrix;

import java.util.IdentityHashMap;

public final class ImageScaleCollector extends PDFGraphicsStreamEngine {
    /**
     * Compares keys by object identity, not equals, so every draw of one COSStream object shares a
     * single two-element array holding width and height, which is updated in place.
     */
    public final IdentityHashMap<COSStream, float[]> scales;
    public final float userUnit;
    /**
     * The path callbacks keep this as the engine's current point; it starts at the origin.
     */
    public PointF currentPoint = new PointF();

    public ImageScaleCollector(PDPage page, IdentityHashMap<COSStream, float[]> scales) {
        super(page);
        this.scales = scales;
        // User units below 1 are raised to 1, so a value of 0.5 leaves sizes unscaled.
        userUnit = Math.max(1f, page.getUserUnit());
    }

    // Records the largest drawn size of each image stream on the page
    @Override
    public final void drawImage(PDImage image) {
        CompressionTools.checkCancelled();
        // Inline images are not PDImageXObject and have no shared stream to key on, so they are
        // skipped.
        if (!(image instanceof PDImageXObject)) return;
        Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
        // An image fills the unit square, so the transform's scale is its drawn size. For example,
        // a scale of 200 with user unit 2 gives 400. A mirrored image has a negative scale.
        float width = Math.abs(ctm.getScalingFactorX()) * userUnit;
        float height = Math.abs(ctm.getScalingFactorY()) * userUnit;
        COSStream imageData = ((PDImageXObject) image).getCOSObject();
        float[] current = scales.get(imageData);
        // The first draw stores a new array. Later draws raise each side on its own, so a draw of
        // 100x400 after one of 300x200 leaves 300x400.
        if (current == null) scales.put(imageData, new float[]{width, height});
        else {
            current[0] = Math.max(current[0], width);
            current[1] = Math.max(current[1], height);
        }
    }

    /**
     * A rectangle moves the current point to its first corner.
     */
    @Override public final void appendRectangle(PointF p0, PointF p1, PointF p2, PointF p3) { currentPoint = p0; }
    @Override public final void clip(Path.FillType fillType) {}
    @Override public final void closePath() {}
    @Override public final void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) { currentPoint = new PointF(x3, y3); }
    @Override public final void endPath() {}
    @Override public final void fillAndStrokePath(Path.FillType fillType) {}
    @Override public final void fillPath(Path.FillType fillType) {}
    @Override public final PointF getCurrentPoint() { return currentPoint; }
    @Override public final void lineTo(float x, float y) { currentPoint = new PointF(x, y); }
    @Override public final void moveTo(float x, float y) { currentPoint = new PointF(x, y); }
    @Override public final void shadingFill(COSName name) {}
    @Override public final void strokePath() {}
}

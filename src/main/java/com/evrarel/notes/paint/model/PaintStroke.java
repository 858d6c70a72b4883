/*
 * Bundles a stroke's path, paint and bitmap with its name, colour, alpha, type and x/y offsets,
 * all public.
 */
package com.evrarel.notes.paint.model;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;

public class PaintStroke
{
    public Path path;
    public Paint paint;
    public Bitmap bitmap;

    public String name;
    public int color;
    public int alpha;
    public int type;
    public float offsetX;
    public float offsetY;
}

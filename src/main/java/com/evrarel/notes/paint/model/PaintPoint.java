/*
 * Holds a mutable pair of float coordinates, both starting at zero.
 */
package com.evrarel.notes.paint.model;

public class PaintPoint
{
    public float coordX;
    public float coordY;

    public PaintPoint()
    {
    }
}

/*
 * Maps between data coordinates and pixel positions inside an area whose size comes from
 * getSize(). The mapping uses a per-axis offset and factor pair, optional base-10 log axes and a
 * 4x4 homogeneous transform, which start at identity defaults or are loaded from a stream.
 * transformToPoint applies log, scale, transform, perspective divide and a y flip. transformToData
 * reverses only the x/y scale and log steps and ignores transform_ and z.
 */
package com.obtaria.jwave;

import com.obtaria.jserver.StreamInitable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public abstract class Viewable implements StreamInitable, Serializable 
{
    public void initializeFromStream(InputStream in_) throws IOException 
    {
        DataInputStream in = null;
        if (in_ instanceof DataInputStream) in = (DataInputStream)in_;
        else in = new DataInputStream(in_);

        // The stream must supply the fields in this order: six scale floats, sixteen transform
        // floats, three log-flag bytes, then four bounds floats.
        for (int i=0; i<3; i++) 
        for (int j=0; j<2; j++) { scale_[i][j] = in.readFloat(); }

        // Because j varies fastest, the stream fills transform_ column by column: the first four
        // floats go to transform_[0..3][0].
        for (int i=0; i<4; i++) for (int j=0; j<4; j++) { transform_[j][i] = in.readFloat(); }

        for (int i=0; i<3; i++) logAxes_[i] = (in.readByte() == 0) ? false : true;

        for (int i=0; i<4; i++) dataBounds_[i] = in.readFloat();
    }

    public double[] transformToData(Point p) 
    {
        Dimension size = getSize();

        // The y term is flipped because pixel rows grow downward. With scale (0,1) on both axes
        // and a 200x100 size, pixel (50,25) gives data (0.25, 0.75).
        double[] coords = new double[] { ((double)p.x / size.width - scale_[0][0]) / scale_[0][1],
                                         ((1.0 - (double)p.y / size.height) - scale_[1][0]) / scale_[1][1] };

        double log10 = Math.log(10.0);
        // exp(v·ln10) equals 10^v, which undoes the log10 that transformToPoint applies.
        for (int i=0; i<2; i++) if (logAxes_[i]) coords[i] = Math.exp(coords[i] * log10);

        return coords;
    }

    public Point transformToPoint(double x, double y, double z) 
    {       
        double[] data = new double[] { x, y, z };

        double log10 = Math.log(10.0);
        // On a log axis, a value that is not positive becomes -offset/factor, which the scale step
        // below turns into 0.
        for (int i=0; i<3; i++) if (logAxes_[i]) 
            data[i] = (data[i] > 0) ? Math.log(data[i]) / log10 : -scale_[i][0] / scale_[i][1];

        double[] p = new double[] { data[0] * scale_[0][1] + scale_[0][0], 
                                    data[1] * scale_[1][1] + scale_[1][0],
                                    data[2] * scale_[2][1] + scale_[2][0],
                                    1.0 };

        double[] hv = new double[] { 0.0, 0.0, 0.0, 0.0 };
        // Multiplies the row vector p by transform_, so row 3 of transform_ adds translation and
        // column 3 gives the homogeneous weight. With the identity transform, hv equals p and
        // hv[3] is 1.
        for (int i=0; i<4; i++) for (int j=0; j<4; j++) hv[i] += p[j] * transform_[j][i];

        Dimension size = getSize();
        // Example: identity transform, 200x100 size and data (0.5, 0.25) give x=100 and
        // y=round(0.75·100)=75.
        int x_ = Math.round((float)(hv[0] / hv[3] * size.width));
        int y_ = Math.round((float)((1.0 - hv[1] / hv[3]) * size.height));

        return new Point(x_, y_);
    }

    public Point transformToPoint(double x, double y) 
    { return transformToPoint(x, y, 0.0); }

    /**
     * A 1x1 size keeps pixel results as fractions unless a subclass overrides this.
     */
    public Dimension getSize() 
    { return new Dimension(1, 1); }

    public Rectangle getDataBounds() 
    { 
        Dimension size = getSize();

        // dataBounds_ holds xmin, ymin, xmax, ymax as fractions, and the top edge uses 1-ymax. The
        // defaults with a 200x100 size give Rectangle(0,0,200,100).
        int x = Math.round(dataBounds_[0] * size.width);
        int y = Math.round((1.0f - dataBounds_[3]) * size.height);
        int width = Math.round((dataBounds_[2] - dataBounds_[0]) * size.width);
        int height =  Math.round((dataBounds_[3] - dataBounds_[1]) * size.height);
        return new Rectangle(x, y, width, height);
    }

    public boolean has2DCoordinates() 
    {
        // Returns true only while transform_ is exactly the identity that the constructor sets.
        for (int i=0; i<4; i++) for (int j=0; j<4; j++) 
        { if (transform_[j][i] != ((j == i) ? 1.0 : 0.0)) return false; }

        return true;
    }

    public abstract void draw(Graphics g, Component component);

    public final static int NOT_RESIZEABLE = 0, RESIZEABLE = 1, PRESERVE_ASPECT = 2;

    public int getResizeMode() 
    { return NOT_RESIZEABLE; }

    public void setPreferredResizeMode(int mode) {}

    public Viewable() 
    {
        // The defaults are the identity transform, offset 0 and factor 1 on every axis, linear
        // axes, and bounds covering the whole area.
        dataBounds_ = new float[] { 0.0f, 0.0f, 1.0f, 1.0f };
        for (int i=0; i<4; i++) transform_[i][i] = 1.0f;
        for (int i=0; i<3; i++) scale_[i][1] = 1.0f;
    }

    /**
     * Index [axis][0] holds the offset and [axis][1] the factor, for the x, y and z axes.
     */
    float[][] scale_ = new float[3][2];
    boolean[] logAxes_ = new boolean[3];
    float[][] transform_ = new float[4][4];
    float[] dataBounds_ = null;
}

/*
 * Builds the RenderScript Element for a struct of two 32-bit ints, width and then height, and has
 * a Java holder for those values. StackBlurScript.setSizeParams packs a SizeValues into 8 bytes in
 * the same field order to fill that struct.
 */
package com.app.inboxhr;

import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;

import java.lang.ref.WeakReference;

public class SizeFields extends Script.FieldBase
{
    private static WeakReference<Element> cachedElement = new WeakReference<Element>(null);

    public static class SizeValues
    {
        int width;
        int height;

        SizeValues() {}
    }

    public static Element createSizeElement(RenderScript rs)
    {
        // Fields are laid out in the order they are added, so this order must match the packing
        // order in StackBlurScript.setSizeParams.
        Element.Builder eb = new Element.Builder(rs);
        eb.add(Element.I32(rs), "width");
        eb.add(Element.I32(rs), "height");
        return eb.create();
    }
}

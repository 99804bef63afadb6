/*
 * Builds the RenderScript Element for a struct of three 32-bit ints, radius, div and divsum, and
 * has a Java holder for them. StackBlurScript.setBlurParams packs a StackBlurParams into 12 bytes
 * in this order to fill that struct.
 */
package com.app.inboxhr;

import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;

import java.lang.ref.WeakReference;

public class StackBlurParamsFields extends Script.FieldBase
{
    private static WeakReference<Element> cachedElement = new WeakReference<Element>(null);

    public static class StackBlurParams
    {
        int radius;
        int div;
        int divsum;

        StackBlurParams() {}
    }

    public static Element createParamsElement(RenderScript rs)
    {
        // The add order fixes the struct layout, so it must match the FieldPacker order in
        // StackBlurScript.setBlurParams.
        Element.Builder eb = new Element.Builder(rs);
        eb.add(Element.I32(rs), "radius");
        eb.add(Element.I32(rs), "div");
        eb.add(Element.I32(rs), "divsum");
        return eb.create();
    }
}

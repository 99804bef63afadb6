/*
 * A Java binding for a compiled RenderScript blur script loaded from a raw resource. The setters
 * write script globals by slot index: 0 is the size struct, 1 the blur parameters, 2 and 3 the
 * input and output allocations, 4 a bound scratch allocation and 5 the radius. The launch methods
 * run kernels 1 to 3 after checking the allocation's element type. These indices must match the
 * compiled script's order of globals and kernels. Callers set the globals a kernel reads before
 * launching it.
 */
package com.app.inboxhr;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class StackBlurScript extends ScriptC
{
    private SizeFields.SizeValues sizeParams;

    private int radius; 
    private Allocation inputAllocation;
    private StackBlurParamsFields.StackBlurParams blurParams;
    private Allocation outputAllocation;
    private Allocation scratchAllocation;

    private Element u8Element; //Unsigned 8-bit value between 0 and 255
    private Element u8x4Element;
    private Element intElement;

    private Element sizeElement;
    private Element paramsElement;
    private Element allocationElement;

    /**
     * Looks up the raw resource named "stackblur" in the application's own package at run time;
     * getIdentifier returns 0 if there is no such resource.
     */
    public StackBlurScript(RenderScript rs) {
        this(rs,
                rs.getApplicationContext().getResources(),
                rs.getApplicationContext().getResources().getIdentifier("stackblur", "raw",
                        rs.getApplicationContext().getPackageName()));
    }

    public StackBlurScript(RenderScript rs, Resources resources, int resourceID) {
        super(rs, resources, resourceID);
        // The elements are built once here and reused for packing struct globals and for the type
        // checks in the launch methods.
        sizeElement = SizeFields.createSizeElement(rs);
        paramsElement = StackBlurParamsFields.createParamsElement(rs);
        allocationElement = Element.ALLOCATION(rs);
        intElement = Element.I32(rs);
        u8Element = Element.U8(rs);
        u8x4Element = Element.U8_4(rs);
    }

    public void launchU8(Allocation ain, Script.LaunchOptions sc) {
        // The element type is checked before launching, so a wrong allocation fails with
        // RSRuntimeException instead of reaching the kernel.
        if (!ain.getType().getElement().isCompatible(u8Element)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        // Kernel 1 gets no input and uses ain as its output, so it writes its result into ain.
        forEach(1, (Allocation)null, ain, null, sc);
    }

    public synchronized void setBlurParams(StackBlurParamsFields.StackBlurParams stackBlurParams) {
        blurParams = stackBlurParams;
        // 12 bytes is three 4-byte ints; setVar with the params element and dimensions {1} writes
        // one struct into global 1.
        FieldPacker blurParamsFP = new FieldPacker(12);
        blurParamsFP.addI32(blurParams.radius);
        blurParamsFP.addI32(blurParams.div);
        blurParamsFP.addI32(blurParams.divsum);
        setVar(1, blurParamsFP, paramsElement, new int[] {1});
    }

    public synchronized void setInput(Allocation input) {
        setVar(2, input);
        inputAllocation = input;
    }

    public synchronized void setOutput(Allocation output) {
        setVar(3, output);
        outputAllocation = output;
    }

    /**
     * Unlike the other setters, slot 4 is filled with bindAllocation instead of setVar.
     */
    public void setScratch(Allocation scratch) {
        scratchAllocation = scratch;
        if (scratch == null) {
            bindAllocation(null, 4);
        } else {
            bindAllocation(scratch, 4);
        }
    }

    public synchronized void setSizeParams(SizeFields.SizeValues sizeValues) {
        sizeParams = sizeValues;
        // 8 bytes holds the two 4-byte ints, width then height, matching the element built in
        // SizeFields.
        FieldPacker sizeValuesFP = new FieldPacker(8);
        sizeValuesFP.addI32(sizeParams.width);
        sizeValuesFP.addI32(sizeParams.height);
        setVar(0, sizeValuesFP, sizeElement, new int[] {1});
    }

    public synchronized void setRadius(int value) {
        setVar(5, value);
        radius = value;
    }

    public void launchU8x4Input(Allocation ain, Script.LaunchOptions sc) {
        if (!ain.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // Kernel 2 reads ain as its input and has no output allocation.
        forEach(2, ain, (Allocation)null, null, sc);
    }

    public void launchU8x4Output(Allocation ain, Script.LaunchOptions sc) {
        if (!ain.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // Kernel 3 also takes ain as its input with no output allocation, so any result has to be
        // written through a bound global.
        forEach(3, ain, (Allocation)null, null, sc);
    }

    public void launchDefault(Allocation aio) {
        // Null launch options run kernel 1 over the whole allocation.
        launchU8(aio, (Script.LaunchOptions)null);
    }
}

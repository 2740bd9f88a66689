/*
 * Provides one shared curve whose two directions both return Ranging.checkCurve's result for the
 * argument. Its private constructor leaves self() as the only source.
 */
package com.renrofen.tan.util.ranging.curve;

import com.renrofen.tan.util.ranging.ICurve;
import com.renrofen.tan.util.ranging.impl.Ranging;

public class CurveLinear implements ICurve {

    

    private static final CurveLinear self = new CurveLinear();

    

    public static CurveLinear self() {
        return self;
    }

    

    private CurveLinear() {
    }

    @Override
    public double extToInt(double external) {
        return Ranging.checkCurve(external);
    }

    @Override
    public double intToExt(double internal) {
        return Ranging.checkCurve(internal);
    }

    

    @Override
    public String toString() {
        return "LinearCurve";
    }
}

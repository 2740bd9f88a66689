/*
 * Declares a two-way mapping between internal and external values.
 */
package com.renrofen.tan.util.ranging;

public interface ICurve {

    

    double intToExt(double internal);

    

    double extToInt(double external);

}

/*
 * A curve that also reports the intensity that shapes it.
 */
package com.renrofen.tan.util.ranging;

public interface IExponentialCurve extends ICurve {

    

    double intensity();

}

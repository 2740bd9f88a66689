/*
 * Describes a curve defined by points that pair internal and external values, plus a builder that
 * accepts points in turn before building it.
 */
package com.renrofen.tan.util.ranging;

import com.renrofen.tan.error.ConventionViolationException;

import java.util.List;

public interface IBrokenCurve extends ICurve {

    

    public interface IPoint {

        public double internal();

        public double external();

    } 



    public interface IBuilder {

        public IBuilder point(double internal, double external) throws ConventionViolationException;

        public IBrokenCurve build();

    } 



    List<IPoint> points();

}

/*
 * Implements a piecewise-linear curve. A builder collects strictly increasing (internal, external)
 * points, from the lower corner to the upper corner of two ranges, and then rescales them onto the
 * unit square. The curve keeps one Packet of segments per axis, and segment j of one axis is
 * paired with segment j of the other. A conversion finds the segment that holds the input on one
 * axis and interpolates into its partner. The text form, which includes a coarse graph, is
 * rendered once in the constructor.
 */
package com.renrofen.tan.util.ranging.curve;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.explain.Explain;
import com.renrofen.tan.util.ranging.IBrokenCurve;
import com.renrofen.tan.util.ranging.impl.Ranging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.ListIterator;

public final class CurveBroken implements IBrokenCurve {

    

    private static class Point implements IBrokenCurve.IPoint {

        private double internal;
        private double external;

        private Point(double internal, double external) {
            this.internal = internal;
            this.external = external;
        }

        @Override
        public double internal() {
            return this.internal;
        }

        @Override
        public double external() {
            return this.external;
        }

        @Override
        public String toString() {
            return String.format("(%f, %f)", this.internal, this.external);
        }
    }

    /**
     * Keeps points in raw units until build and checks each new point against the last one. Both
     * public methods are synchronized on the builder.
     */
    private static class Builder implements IBrokenCurve.IBuilder {

        private boolean done;
        private double internalMin;
        private double internalMax;
        private double externalMin;
        private double externalMax;
        private double lastInternal;
        private double lastExternal;
        private List<Point> points;

        public Builder(double internalMin, double internalMax,
                double externalMin, double externalMax) {
            this.done = false;
            this.points = new ArrayList<>();
            this.internalMin = internalMin;
            this.internalMax = internalMax;
            if (internalMin >= internalMax) {
                throw new ConventionViolationException(Explain.msg(
                        "internal-min must be less than internal-max"));
            }
            this.externalMin = externalMin;
            this.externalMax = externalMax;
            if (externalMin >= externalMax) {
                throw new ConventionViolationException(Explain.msg(
                        "external-min must be less than external-max"));
            }
            // The lower corner is always the first point, so a finished curve starts at (0, 0).
            // The chained assignments also seed the last-point trackers.
            this.points.add(new Point(this.lastInternal = internalMin,
                    this.lastExternal = externalMin));
        }

        @Override
        public synchronized IBrokenCurve build() {
            if (this.done) {
                throw new ConventionViolationException(Explain.msg(
                        "builder has already built it's broken-curve - cannot reuse"));
            }
            // The list is complete only once a point lands exactly on the upper corner. Because
            // the constructor rejects equal bounds, a finished list holds at least two points,
            // which Packet requires.
            if (this.lastInternal != this.internalMax || this.lastExternal != this.externalMax) {
                throw new ConventionViolationException(Explain.msg(
                        "point list is considered complete with the insertion of the point (1, 1) - incomplete configuration '%s'",
                        Joiner.on(',').join(this.points)));
            }
            this.done = true;
            // Rescales every point to [0, 1] on both axes. For example, builder(0, 10, 0, 100)
            // with point(5, 20) and point(10, 100) yields (0, 0), (0.5, 0.2) and (1, 1).
            for (Point p : this.points) {
                p.internal = (p.internal - this.internalMin) / (this.internalMax - this.internalMin);
                p.external = (p.external - this.externalMin) / (this.externalMax - this.externalMin);
            }
            return new CurveBroken(ImmutableList.copyOf(this.points));
        }

        @Override
        public synchronized IBuilder point(double internal, double external) {
            if (this.done) {
                throw new ConventionViolationException(Explain.msg(
                        "builder has already built it's broken-curve - cannot reuse"));
            }
            // Each coordinate must strictly exceed the previous one without passing its maximum,
            // so every segment has nonzero width on both axes. The xor rejects a point that
            // reaches one maximum but not the other, and once the corner is reached no later point
            // can pass.
            if (internal <= this.lastInternal || internal > this.internalMax
                    || external <= this.lastExternal || external > this.externalMax
                    || (internal == this.internalMax ^ external == this.externalMax)) {
                throw new ConventionViolationException(Explain.msg(
                        "point '(%s, %s)' is expected to lie in the region "
                        + "'internal in (%s, %s]' and 'external in (%s, %s]'",
                        internal, external,
                        this.lastInternal, this.internalMax,
                        this.lastExternal, this.externalMax));
            }
            this.lastInternal = internal;
            this.lastExternal = external;
            this.points.add(new Point(internal, external));
            return this;
        }
    }

    /**
     * Holds one axis's segments and a lookup table. indices[j] is the segment that contains the
     * midpoint of the j-th of n equal slices of [0, 1], where n is the segment count.
     */
    private static class Packet {

        private int[] indices;
        private List<Segment> segments;

        Packet(List<IPoint> list, boolean isInternal) {
            this.segments = new ArrayList<>(list.size());
            ListIterator<IPoint> iterator = list.listIterator();
            int index = 0;
            // Takes two points before the loop test, and each pair of neighbouring points becomes
            // one segment.
            IPoint curr = iterator.next();
            do {
                IPoint prev = curr;
                curr = iterator.next();
                double min = isInternal ? prev.internal() : prev.external();
                double max = isInternal ? curr.internal() : curr.external();
                Segment segment = new Segment(index++, min, max);
                this.segments.add(segment);
            } while (iterator.hasNext());
            this.indices = new int[this.segments.size()];
            double step = 1.0 / this.segments.size();
            double value = step / 2.0;
            // With four segments the probes are 0.125, 0.375, 0.625 and 0.875, and each is found
            // by walking from the middle segment.
            for (int j = 0; j < this.segments.size(); ++j, value += step) {
                Segment segment = this.find(this.segments.size() / 2, value);
                this.indices[j] = segment.index;
            }
        }

        double convert(double value) {
            // With four segments, 0.5 maps to slot 1 and 1.0 to slot 3. The slot only gives a
            // starting segment, and find walks on from there.
            int index = (int) (value * (this.indices.length - 1));
            return this.find(this.indices[index], value).convert(value);
        }

        /**
         * Steps one segment at a time toward value until a segment's closed range holds it. Value
         * must lie within the outer segments' bounds. On a shared endpoint, either neighbour gives
         * the same result.
         */
        Segment find(int index, double value) {
            int shift;
            while ((shift = this.segments.get(index).compare(value)) != 0) {
                index += shift;
            }
            return this.segments.get(index);
        }
    }

    /**
     * One piece of one axis. other is the matching piece on the opposite axis, and the CurveBroken
     * constructor links the two.
     */
    private static class Segment {

        final int index;
        final double min, max, dif;
        Segment other;

        Segment(int index, double min, double max) {
            this.index = index;
            this.min = min;
            this.max = max;
            this.dif = this.max - this.min;
        }

        int compare(double value) {
            return value < this.min ? -1 : value > this.max ? 1 : 0;
        }

        /**
         * With this segment at [0, 0.5] and its partner at [0, 0.2], 0.25 gives 0 + 0.25 * 0.2 /
         * 0.5 = 0.1. dif is never zero, because the builder requires strictly increasing
         * coordinates.
         */
        double convert(double value) {
            return this.other.min + (value - this.min) * this.other.dif / this.dif;
        }
    }

    public static IBuilder builder(
            double internalMin, double internalMax,
            double externalMin, double externalMax) {
        return new Builder(internalMin, internalMax, externalMin, externalMax);
    }

    private Packet internal;
    private Packet external;
    private List<IBrokenCurve.IPoint> points;
    private String toString;

    private CurveBroken(List<IBrokenCurve.IPoint> points) {
        this.points = Collections.unmodifiableList(points);
        this.internal = new Packet(points, true);
        this.external = new Packet(points, false);
        // Links the matching segments in both directions, so either Packet can convert into the
        // other axis.
        for (int j = 0, n = points.size() - 1; j < n; ++j) {
            Segment i = this.internal.segments.get(j);
            Segment e = this.external.segments.get(j);
            i.other = e;
            e.other = i;
        }
        try   (Formatter formatter = new Formatter()) {
            formatter.format("BrokenCurve(\n");
            formatter.format("graph:\n");
            // Prints 16 rows, from internal 1 down to 0. A row shows '.' up to column (int) (32 *
            // intToExt(i / 15)) and '#' after it, so an output of 1 fills all 32 columns with
            // dots.
            for (int i = 15; i >= 0; --i) {
                int w = (int) (32 * this.intToExt(i / (double) (15)));
                formatter.format("\t");
                for (int j = 0; j < 32; ++j) {
                    formatter.format("%c", j <= w ? '.' : '#');
                }
                formatter.format("\n");
            }
            formatter.format("points:\n");
            for (IPoint point : this.points) {
                formatter.format("\t%5.3f, %5.3f\n", point.internal(), point.external());
            }
            formatter.format(")");
            this.toString = formatter.toString();
        }
    }

    @Override
    public double extToInt(double external) {
        // Searches the external axis and interpolates into internal segments, the inverse of
        // intToExt.
        Ranging.checkCurve(external);
        return this.external.convert(external);
    }

    @Override
    public double intToExt(double internal) {
        Ranging.checkCurve(internal);
        return this.internal.convert(internal);
    }

    @Override
    public List<IPoint> points() {
        return this.points;
    }

    @Override
    public String toString() {
        return this.toString;
    }
}

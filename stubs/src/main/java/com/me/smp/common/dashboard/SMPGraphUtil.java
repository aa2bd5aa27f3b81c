/* Stand-in for the host's SMP dashboard graph utility (the host server is not available): the colours of
 * graph series, taken in turn from a fixed palette. */
package com.me.smp.common.dashboard;

public class SMPGraphUtil {

    private static final String[] COLORS = {
            "#4e79a7", "#f28e2b", "#e15759", "#76b7b2", "#59a14f", "#edc948", "#b07aa1", "#ff9da7", "#9c755f", "#bab0ac"};

    /** The colour of the series at this index; the palette repeats. */
    public String getColorFromColorMap(int index) {
        return COLORS[Math.floorMod(index, COLORS.length)];
    }
}

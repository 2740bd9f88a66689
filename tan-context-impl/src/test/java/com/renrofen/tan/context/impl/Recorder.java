/*
 * Test monitor that appends one entry per callback to a list, so that tests can assert the exact
 * order of lifecycle notifications; sharing one list with other monitors interleaves their
 * entries. Each entry reads "name:event", with "!" added when the callback carries a non-null
 * exception.
 */
package com.renrofen.tan.context.impl;

import com.renrofen.tan.context.CloseContextException;
import com.renrofen.tan.context.ContextException;
import com.renrofen.tan.context.IContext;
import com.renrofen.tan.context.OpenContextException;

import java.util.ArrayList;
import java.util.List;

/**
 * Test monitor: records each callback as "name:callback", and a failure as "callback!".
 */
class Recorder implements IContext.IMonitor {
    final List<String> log;
    final String name;

    Recorder(List<String> log, String name) {
        this.log = log;
        this.name = name;
    }

    /**
     * Gives the Recorder a list of its own, read afterwards through the log field.
     */
    Recorder(String name) {
        this(new ArrayList<>(), name);
    }

    private void add(String event, Exception error) {
        // Callbacks without an exception pass null, so only the three post callbacks can ever end
        // in "!".
        log.add(name + ":" + event + (error == null ? "" : "!"));
    }

    @Override public void preGlobalOpen() { add("preGlobalOpen", null); }
    @Override public void preOpen() { add("preOpen", null); }
    @Override public void postOpen(OpenContextException e) { add("postOpen", e); }
    @Override public void preClose() { add("preClose", null); }
    @Override public void postClose(CloseContextException e) { add("postClose", e); }
    @Override public void postGlobalClose(ContextException e) { add("postGlobalClose", e); }
}

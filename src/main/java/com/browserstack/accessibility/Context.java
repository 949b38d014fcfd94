/*
 * Holds a per-thread flag for whether an accessibility scan has started; each thread lazily gets
 * its own Context, so setting it on one thread leaves the others false.
 */
package com.browserstack.accessibility;

public class Context {
    private static final ThreadLocal<Context> CONTEXT = ThreadLocal.withInitial(Context::new);

    private boolean a11yScanStarted;

    public static Context getContext() {
        return CONTEXT.get();
    }

    public boolean isA11yScanStarted() {
        return a11yScanStarted;
    }

    public void setA11yScanStarted(boolean a11yScanStarted) {
        this.a11yScanStarted = a11yScanStarted;
    }
}

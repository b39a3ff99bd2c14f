/*
 * Provides soft assertions: a failed check throws AssertionError only when the shared static
 * hardAssertionsEnabled flag is set, and otherwise logs an error, prints a stack trace through
 * DebugUtils and carries on. The single INSTANCE and its getter and setter read and write that
 * same static flag.
 */
package fi.selbenix.common;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RAssert {
    public static final RAssert INSTANCE = new RAssert();

    public static boolean hardAssertionsEnabled = false;

    private RAssert(){}

    /*
        The block is invoked on failure when hard assertions are disabled
     */
    public void assert_(boolean condition, Function0<Unit> block) {
        // With hard assertions off, block runs after the log and stack trace so the caller can
        // recover; with them on it is never run.
        if(!condition) {
            if(hardAssertionsEnabled) {
                throw new AssertionError("Assertion failure!");
            }
            else {
                Log.error(() -> "Assertion failure!");
                DebugUtils.printStackTrace(2);
                block.invoke();
            }
        }
    }

    /**
     * Unconditional failure, handled the same way as a false condition in assert_.
     */
    public void fail(Function0<Unit> block) {
        if(hardAssertionsEnabled) {
            throw new AssertionError("Assertion failure!");
        }
        else {
            Log.error(() -> "Assertion failure!");
            DebugUtils.printStackTrace(2);
            block.invoke();
        }
    }

    public void assertNoBlock(boolean condition) {
        if(!condition) {
            if(hardAssertionsEnabled) {
                throw new AssertionError("Assertion failure!");
            }
            else {
                Log.error(() -> "Assertion failure!");
                DebugUtils.printStackTrace(2);
            }
        }
    }

    public boolean getHardAssertionsEnabled() {
        return hardAssertionsEnabled;
    }

    /**
     * Writes the static field, so the change applies to every caller, not just this instance.
     */
    public void setHardAssertionsEnabled(boolean hardAssertionsEnabled) {
        RAssert.hardAssertionsEnabled = hardAssertionsEnabled;
    }
}

/*
 * JUnit 3 style instrumentation test case: each public method whose name starts with "test" is run
 * by the instrumentation runner.
 */
package com.sellerio.test;

import android.test.InstrumentationTestCase;
import android.util.Log;

public class SelleRioTest extends InstrumentationTestCase{

    public void testGetCode() throws Exception {
        Log.d("hxd", "hahahah");
    }

    public void test() throws Exception {
        assertEquals(1,5);
    }
}

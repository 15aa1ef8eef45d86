package com.obletix.client.util;

import com.obletix.client.utils.RegularExpression;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RhinoRegularExpressionEngineTest {

    private final RhinoRegularExpressionEngine engine = new RhinoRegularExpressionEngine();

    private boolean matches(String regex, String value) {
        RhinoUtils.initializeRhino();
        return engine.test(RegularExpression.parse(regex), value);
    }

    @Test
    public void aJavaScriptRegularExpressionIsTestedWithItsFlags() {
        assertTrue(matches("^ab+c$", "abbc"));
        assertFalse(matches("^ab+c$", "ABBC"));
        assertTrue(matches("/^ab+c$/i", "ABBC"));
        assertTrue(matches("/^\\d{3}-\\w+$/", "201-created"));
        assertFalse(matches("/^b$/", "a\nb"));
        assertTrue(matches("/^b$/m", "a\nb"));
    }
}

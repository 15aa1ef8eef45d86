/*
 * Looks up the whole given text as the name of an enabled environment variable and returns that
 * variable's value.
 */
package com.obletix.client.utils;

import com.obletix.client.model.environment.EnvironmentVariableTo;

import java.util.List;

public class EnvironmentToHelper {
    public static String expandVariables(List<EnvironmentVariableTo> variables, String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }

        return getVariableValue(variables, text);
    }

    private static String getVariableValue(List<EnvironmentVariableTo> variables, String varName) {
        if (variables == null || StringUtils.isBlank(varName)) {
            return null;
        }
        for (EnvironmentVariableTo variable : variables) {
            // A null enabled flag counts as enabled, and the first enabled variable with the exact
            // name wins, so [x disabled = 1, x enabled = 2] yields 2; no match gives null.
            if (variable.getEnabled() == null || variable.getEnabled()) {
                if (varName.equals(variable.getName())) {
                    return variable.getValue();
                }
            }
        }
        return null;
    }
}

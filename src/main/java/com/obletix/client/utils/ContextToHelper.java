/*
 * Looks up a variable's value by treating the whole text as one name and matching it exactly
 * against the list.
 */
package com.obletix.client.utils;

import com.obletix.client.model.environment.EnvironmentVariableTo;

import java.util.List;

public class ContextToHelper {

    public static String expandVariables(List<EnvironmentVariableTo> variables, String text) {
        if (StringUtils.isBlank(text))
            return null;

        return getVariableValue(variables, text);
    }

    private static String getVariableValue(List<EnvironmentVariableTo> variables, final String varName) {
        if (variables == null || StringUtils.isBlank(varName))
            return null;

        // a variable without an explicit enabled flag counts as enabled
        for (EnvironmentVariableTo v: variables) {
            // The first match wins, so a later entry with the same name is never reached; disabled
            // entries are skipped and the search continues.
            if ((v.getEnabled() == null || v.getEnabled()) && varName.equals(v.getName())) {
                return v.getValue();
            }
        }

        return null;
    }
}

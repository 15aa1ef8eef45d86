/*
 * Builds a Maven plugin failure whose text is a boxed notice naming the minimum plugin version and
 * where available versions are listed, followed by the caller's message, while keeping the
 * original cause.
 */
package com.obletix.client.exception;

import com.obletix.client.commons.AppConstants;
import com.obletix.client.utils.StringUtils;

import org.apache.maven.plugin.MojoExecutionException;

public class VersionErrorMojoExecutionException extends MojoExecutionException {

    private static final String VERSION_ERROR_MESSAGE_TEMPLATE =
            "\n-----------------------------------------------------------------------\n"
            + "It seems you are using an outdated version of Restlet Client  maven plugin, you should upgrade at least to version %s.\n"
            + "Check the full list of available versions at %s\n"
            + "-----------------------------------------------------------------------\n";

    public VersionErrorMojoExecutionException(String message, String fileVersion, Throwable cause) {
        // The banner is formatted first and the caller's message appended after it, so the upgrade
        // notice always leads the text Maven shows.
        super(StringUtils.format(VERSION_ERROR_MESSAGE_TEMPLATE,
                fileVersion,
                AppConstants.getMavenPluginNexusUrl())
                + message, cause);
    }
}

/*
 * Records info, warning and error calls as prefixed lines in a public list that tests read and
 * clear; debug calls are not overridden.
 */
package com.obletix.client;

import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugin.logging.SystemStreamLog;

/**
 * Maven log of the tests: it keeps the lines instead of printing them.
 */
public class CapturingLog extends SystemStreamLog {

    public final List<String> lines = new ArrayList<>();

    @Override
    public void info(CharSequence content) {
        lines.add("[INFO] " + content);
    }

    @Override
    public void warn(CharSequence content) {
        lines.add("[WARNING] " + content);
    }

    @Override
    public void error(CharSequence content) {
        lines.add("[ERROR] " + content);
    }

    @Override
    public void error(CharSequence content, Throwable error) {
        // Only the message is recorded; the throwable is not added to the lines.
        lines.add("[ERROR] " + content);
    }
}

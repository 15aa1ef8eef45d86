/*
 * Declares the editable definition of one assertion: whether it is enabled, its subject and path,
 * its comparison, and the expected value. It also declares the enums that describe those choices.
 * SubjectAndPath ties each subject, optionally narrowed to a fixed path, to a label and the
 * comparisons allowed for it. Subject and Comparison carry display texts and flags.
 */
package com.obletix.client.tests.asserts;

import com.obletix.client.function.Predicate;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;

import java.util.List;

/**
 * Describes the expected result of a single test.
 */
public interface AssertionTo {

    /**
     * Enabled is a boxed Boolean, so callers that unbox it must be ready for null from
     * implementations.
     */
    Boolean isEnabled();

    void setEnabled(Boolean enabled);

    Subject getSubject();

    void setSubject(Subject subject);

    String getPath();

    void setPath(String path);

    Comparison getComparison();

    void setComparison(Comparison comparison);

    String getValue();

    void setValue(String value);

    /**
     * Each constant binds a subject and a fixed path to a label and its allowed comparisons. A
     * null path matches any path under that subject in valueOf, as used by the header, JSON body
     * and XML body entries.
     */
    enum SubjectAndPath {
        ResponseStatusCode(Subject.ResponseStatus, "code", "Status code", Comparison.Equals,
                Comparison.DoesNotEqual, Comparison.Less, Comparison.LessOrEqual, Comparison.Greater,
                Comparison.GreateOrEqual, Comparison.Matches),
        /**
         * Comparison.values() admits every comparison, including the Length ones, which no
         * fixed-path entry lists, and the non-selectable LegacyContains.
         */
        ResponseHeader(Subject.ResponseHeader, null, "Header", Comparison.values()),
        ResponseJsonBody(Subject.ResponseJsonBody, null, "JSON Body", Comparison.values()),
        ResponseXmlBody(Subject.ResponseXmlBody, null, "XML Body", Comparison.values()),
        ResponseBodyContent(Subject.ResponseBody, "content", "Body content", Comparison.Equals,
                Comparison.DoesNotEqual,
                Comparison.Exists,
                Comparison.DoesNotExist,
                Comparison.Contains, Comparison.LegacyContains, Comparison.DoesNotContain, Comparison.Matches),
        ResponseBodyLength(Subject.ResponseBody, "length", "Body length", Comparison.Equals, Comparison.DoesNotEqual,
                Comparison.Less,
                Comparison.LessOrEqual,
                Comparison.Greater,
                Comparison.GreateOrEqual,
                Comparison.Matches),
        /**
         * Duration allows only the ordering comparisons and Matches, with no Equals.
         */
        RequestDurationInMs(Subject.Response, "latency", "Duration (ms)", Comparison.Less, Comparison.LessOrEqual,
                Comparison.Greater, Comparison.GreateOrEqual, Comparison.Matches),
        ResponseStatusMessage(Subject.ResponseStatus, "message", "Status message", Comparison.Equals,
                Comparison.DoesNotEqual,
                Comparison.Exists,
                Comparison.DoesNotExist,
                Comparison.Contains, Comparison.LegacyContains, Comparison.DoesNotContain, Comparison.Matches);

        public final Subject subject;
        public final String path;
        public final List<Comparison> comparisons;
        public final String label;

        SubjectAndPath(Subject subject, String path, String label, Comparison... allowedComparisons) {
            this.subject = subject;
            this.path = path;
            this.label = label;
            this.comparisons = Sequence.of(allowedComparisons).toList();
        }

        /**
         * Scans the constants in declaration order and returns the first whose subject matches by
         * identity and whose path is null or equal to the given one. For example, (ResponseBody,
         * "length") skips ResponseBodyContent because "content" differs and returns
         * ResponseBodyLength, while (ResponseHeader, any name) returns ResponseHeader. Because of
         * this order, a null-path entry placed before a fixed-path entry of the same subject would
         * shadow it.
         */
        public static SubjectAndPath valueOf(final Subject subject, final String path) {
            return Sequence.of(SubjectAndPath.values()).filter(new Predicate<SubjectAndPath>() {
                @Override
                public boolean test(SubjectAndPath subjectAndPath) {
                    return subjectAndPath.subject == subject &&
                            (subjectAndPath.path == null || Objects.equals(subjectAndPath.path, path));
                }
            }).first().get();
        }
    }

    enum Subject {

        ResponseStatus("Status", "the status", false),
        ResponseHeader("Header", "the header", true),
        ResponseJsonBody("JSON Body", "the JSON body identified by", false),
        ResponseXmlBody("XML Body", "the XML body identified by ", false),
        ResponseBody("Body", "the body", false),
        Response("Response", "the response", false),
        ;

        public final String dropdownText;
        public final String textualDescription;
        /**
         * supportExpressionBuilder is true only for ResponseHeader.
         */
        public final boolean supportExpressionBuilder;

        Subject(String dropdownText, String textualDescription, boolean supportExpressionBuilder) {
            this.dropdownText = dropdownText;
            this.textualDescription = textualDescription;
            this.supportExpressionBuilder = supportExpressionBuilder;
        }

        /**
         * Returns the dropdown text, not the enum name.
         */
        public String asString() {
            return dropdownText;
        }
    }

    /**
     * hasParameter is false only for Exists and DoesNotExist. hasVisualBuilder is false only for
     * Matches and LegacyContains.
     */
    enum Comparison {
        Equals(true, true, "Equals",
                "should be equal to", ""),
        DoesNotEqual(true, true, "Does not equal",
                "should not be equal to", ""),
        Exists(false, true, "Exists",
                "should exist", ""),
        DoesNotExist(false, true, "Does not exist",
                "should not exist", ""),
        /**
         * Matches is the only comparison with a non-empty placeholder.
         */
        Matches(true, false, "Matches",
                "matches", "/^[a-z]+\\d+/gi"),
        LengthEqual(true, true, "Length equals",
                "has length of", ""),
        LengthGreaterThanOrEqual(true, true, "Length greater than or equal",
                "has length greater than or equal to", ""),
        LengthLessThanOrEqual(true, true, "Length less than or equal",
                "has length less than or equal to", ""),
        Contains(true, true, "Contains",
                "should contain", ""),
        /**
         * LegacyContains is the only constant that uses the six-argument constructor, which sets
         * isSelectable to false. It shares its textual description with Contains.
         */
        LegacyContains(true, false, "Legacy contains",
                "should contain", "", false),
        DoesNotContain(true, true, "Does not contain",
                "should not contain", ""),
        Less(true, true, "Less than",
                "should be less than", ""),
        LessOrEqual(true, true, "Less than or equal",
                "should be less than or equal to", ""),
        Greater(true, true, "Greater than",
                "should be greater than", ""),
        GreateOrEqual(true, true, "Greater than or equal",
                "should be greater than or equal to", ""),
        ;

        public final boolean hasParameter;
        public final boolean hasVisualBuilder;
        public final String dropdownName;
        public final String textualDescription;
        public final String placeholder;
        public final boolean isSelectable;

        /**
         * The five-argument form delegates to the six-argument one with isSelectable true.
         */
        Comparison(boolean hasParameter, boolean hasVisualBuilder, String dropdownName,
                   String textualDescription, String placeholder) {
            this(hasParameter, hasVisualBuilder, dropdownName, textualDescription, placeholder, true);
        }

        Comparison(boolean hasParameter, boolean hasVisualBuilder, String dropdownName,
                   String textualDescription, String placeholder, boolean isSelectable) {
            this.hasParameter = hasParameter;
            this.hasVisualBuilder = hasVisualBuilder;
            this.dropdownName = dropdownName;
            this.textualDescription = textualDescription;
            this.placeholder = placeholder;
            this.isSelectable = isSelectable;
        }
    }
}

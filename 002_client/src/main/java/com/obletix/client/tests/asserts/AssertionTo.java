/*
 * Describes one response assertion: whether it is enabled, which part of the response it targets,
 * a path within that part, how to compare, and the value to compare against. The two nested enums
 * carry the label shown for each subject and comparison, plus a phrase describing it.
 */
package com.obletix.client.tests.asserts;

public interface AssertionTo {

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
     * A target that may contain one or multiple values to check
     */
    public enum Subject {

        /**
         * Only ResponseHeader supports the expression builder; textualDescription holds a phrase
         * naming the target, such as the status.
         */
        Response("Response", "the response", false),
        ResponseStatus("Status", "the status", false),
        ResponseHeader("Header", "the header", true),
        ResponseJsonBody("JSON Body", "the JSON body identified by", false),
        ResponseXmlBody("XML Body", "the XML body identified by ", false),
        ResponseBody("Body", "the body", false);

        private Subject(String dropdownText, String textualDescription, boolean supportExpressionBuilder) {

            this.dropdownText = dropdownText;
            this.textualDescription = textualDescription;
            this.supportExpressionBuilder = supportExpressionBuilder;
        }

        /**
         * Text displayed as the user is selecting the response target
         */
        public final String dropdownText;

        /**
         * Textual description of the processing
         */
        public final String textualDescription;

        /**
         * Whether an expression builder is supported for this subject.
         */
        public final boolean supportExpressionBuilder;

        /**
         * Returns the dropdown text, not the enum name; for ResponseJsonBody that is JSON Body.
         */
        public String asString() {
            return dropdownText;
        }
    }

    /**
     * The way the response should be compared to the provided value.
     */
    public enum Comparison {

        /**
         * hasParameter is true only for the equality, containment and ordering comparisons; the
         * blank and existence checks take no comparison value.
         */
        IsBlank(false, "Is blank", "should be blank"),
        IsNotBlank(false, "Is not blank", "should not be blank"),
        Equals(true, "Equals", "should be equal to"),
        DoesNotEqual(true, "Does not equal", "should not be equal to"),
        Contains(true, "Contains", "should contain"),
        DoesNotContain(true, "Does not contain", "should not contain"),
        Less(true, "Less", "should be lesser than"),
        LessOrEqual(true, "Less or equal", "should be lesser or equal than"),
        Greater(true, "Greater", "should be greater than"),
        GreateOrEqual(true, "Greater or equal", "should be greater or equal than"),
        Exists(false, "Exists", "should exist"),
        DoesNotExist(false, "Does not exist", "should not exist");

        private final boolean hasParameter;
        public final String dropdownName;
        public final String textualDescription;

        private Comparison(boolean hasParameter, String dropdownName, String textualDescription) {
            this.hasParameter = hasParameter;
            this.dropdownName = dropdownName;
            this.textualDescription = textualDescription;
        }

        /**
         * When false, the value from getValue is not needed for this comparison.
         */
        public boolean hasParameter() {
            return hasParameter;
        }

        /**
         * Returns the dropdown label, for example Greater or equal for GreateOrEqual.
         */
        public String asString() {
            return dropdownName;
        }
    }
}

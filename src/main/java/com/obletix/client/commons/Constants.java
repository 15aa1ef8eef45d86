/*
 * Holds shared string constants for the client: product names and a version label, a support
 * contact, help-page and community links, importer display names and two referrer domain values.
 * Every field is a static final String built only from literals, so each is a compile-time
 * constant that Java copies into the classes that read it. Changing a value therefore means
 * recompiling those classes as well, not just this one.
 */
package com.obletix.client.commons;

public class Constants {

    public static final String APPLICATION_NAME_SHORT = "API Tester";
    public static final String APPLICATION_NAME_LONG = "Examplecorp API Tester";
    public static final String APPLICATION_FUNCTIONAL_VERSION = "EAP 2018.1";

    public static final String SUPPORT_EMAIL = "support@examplecorp.example";

    public static final String DOCUMENTATION_ROOT_URL = "https://help.examplecorp.example/reader/GVgUYsynb6cmS6P5FMNAqQ/root";
    /**
     * Private base for help topics. It ends in a query parameter, and each public help link below
     * appends only a page id, so changing this base moves all of them at once.
     */
    private static final String DOCUMENTATION_URL = "https://help.examplecorp.example/access/sources/CLOUD/topic?pageid=";
    public static final String DOCUMENTATION_GITHUB_URL = DOCUMENTATION_URL + "tester_push_github";
    public static final String DOCUMENTATION_CI_URL = DOCUMENTATION_URL + "tester_run_test_cli";
    public static final String DOCUMENTATION_EXPRESSION_URL = DOCUMENTATION_URL + "tester_dynamic_tests";
    /**
     * Appends the same page id as the expression link above, so both links open one topic.
     */
    public static final String DOCUMENTATION_ENVIRONMENT_URL = DOCUMENTATION_URL + "tester_dynamic_tests";
    public static final String DOCUMENTATION_SCENARIO_URL = DOCUMENTATION_URL + "tester_scenarios";
    public static final String DOCUMENTATION_IMPORT_URL = DOCUMENTATION_URL + "tester_import_requests";
    public static final String DOCUMENTATION_ASSERTION_URL = DOCUMENTATION_URL + "tester_validate_http_responses";
    public static final String DOCUMENTATION_ASSERTION_REGULAR_EXPRESSIONS_URL = DOCUMENTATION_URL
            + "tester_assertion_operators";
    public static final String DOCUMENTATION_ASSERTION_JSON_PATH_URL = DOCUMENTATION_URL + "tester_json_path";
    public static final String DOCUMENTATION_ASSERTION_XPATH_URL = DOCUMENTATION_URL + "tester_xpath";
    public static final String MAVEN_PLUGIN_NEXUS_URL = "http://maven.examplecorp.example/client/maven-plugin";

    public static final String API_DESIGNER_NAME_SHORT = "API Designer";
    public static final String API_DESIGNER_NAME_LONG = "Examplecorp API Designer";

    public static final String MANAGEMENT_CONSOLE_NAME_SHORT = "Management Console";
    public static final String MANAGEMENT_CONSOLE_NAME_LONG = "Examplecorp Management Console";

    public static final String TALEND_TECHNICAL_SUPPORT_URL = "https://www.examplecorp.example/services/technical-support/";
    public static final String COMMUNITY_URL = "https://community.examplecorp.example/";

    public static final String PROFILE_PREFERENCES_LABEL = "Profile preferences";

    public static final String CHROME_EXTENSION_URL = "https://chrome.google.com/webstore/detail/EXTENSION_ID";
    /**
     * Built by appending a path segment to the extension link, so it follows any change to that
     * value.
     */
    public static final String CHROME_EXTENSION_REVIEWS_URL = CHROME_EXTENSION_URL + "/reviews";

    // Importer names
    public static final String SYSTINET_NAME = "HP Systinet";
    public static final String SWAGGER_NAME = "Swagger";
    public static final String HAR_NAME = "HAR";

    /**
     * Two referrer domain values keyed by product: the first applies to the tester product, the
     * second to all other products.
     */
    public static final String MIXPANEL_INITIAL_REFERRER_DOMAIN_FOR_API_TESTER_PRODUCT = "chrome.google.com";
    public static final String MIXPANEL_INITIAL_REFERRER_DOMAIN_FOR_OTHER_PRODUCTS = "eap";
}

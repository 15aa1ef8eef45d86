/*
 * Builds the client's fixed names and outbound addresses from a few base getters, and bundles the
 * most used links into ExternalLink. Each ExternalLink constant captures its address once, when
 * the enum is first loaded. Most addresses are built by concatenation, so getClientName and
 * getWebsiteUrl feed the provider domain, the documentation root and the client page and app
 * addresses. Changing a base getter shifts every address built on it.
 */
package com.obletix.client.commons;

import com.obletix.client.utils.Objects;
import com.obletix.client.utils.StringUtils;

/**
 * Declared abstract and holding only static members, so it is never instantiated; callers use the
 * getters directly.
 */
public abstract class AppConstants {
    public static String getClientName() {
        return "client";
    }

    public static String getProviderDomain() {
        // Puts the client name in front as a subdomain label; the same name also forms the host in
        // getClientAppUrl, so the two stay in step.
        return getClientName() + ".acme.example";
    }

    public static String getTwitterId() {
        return "acme";
    }

    public static String getSupportEmail() {
        return "support@acme.example";
    }

    public static String getTwitterUrl() {
        // Appends the handle from getTwitterId, so the handle is changed in one place.
        return "https://twitter.com/" + getTwitterId();
    }

    public static String getClientModuleName() {
        return "Acme Client";
    }


    /**
     * Website
     */

    static String getWebsiteUrl() {
        // Package-private root of the site; pricing and every documentation address are appended
        // to it, so it carries no trailing slash.
        return "https://acme.example";
    }

    public static String getPricingUrl() {
        return getWebsiteUrl() + "/pricing";
    }


    /**
     * Client documentation
     */

    static String getClientDocumentationUrl() {
        // Documentation root: the site root, then the client name as a path segment, then the user
        // guide; every topic getter below appends its path to this value.
        return getWebsiteUrl() + "/documentation/" + getClientName() + "/user-guide";
    }

    static String getGithubDocumentationUrl() {
        return getClientDocumentationUrl() + "/automate/push-to-github";
    }

    static String getCIDocumentationUrl() {
        return getClientDocumentationUrl() + "/automate/run-tests-from-cli";
    }

    static String getExpressionDocumentationUrl() {
        return getClientDocumentationUrl() + "/test/make-your-requests-and-assertions-dynamic/expressions";
    }

    static String getEnvironmentDocumentationUrl() {
        return getClientDocumentationUrl() + "/test/make-your-requests-and-assertions-dynamic/environments";
    }

    static String getScenarioDocumentationUrl() {
        return getClientDocumentationUrl() + "/test/chain-requests";
    }

    static String getImportDocumentationUrl() {
        return getClientDocumentationUrl() + "/debug-discover/import";
    }

    static String getAssertionDocumentationUrl() {
        return getClientDocumentationUrl() + "/test/validate-http-responses";
    }

    public static String getMavenPluginNexusUrl() {
        return "http://maven.acme.example/com/obletix/client/maven-plugin";
    }


    /**
     * Modules
     */

    // Client
    static String getClientPageUrl() {
        // Hard-codes the site root instead of calling getWebsiteUrl, so a change to that root does
        // not reach this address or the studio and cloud page addresses.
        return "https://acme.example/modules/" + getClientName();
    }

    static String getClientAppUrl() {
        return "https://" + getClientName() + ".acme.example";
    }

    // Studio
    static String getStudioModuleName() {
        return "Acme Studio";
    }

    static String getStudioPageUrl() {
        return "https://acme.example/modules/studio";
    }

    static String getStudioAppUrl() {
        return "https://studio.acme.example";
    }

    // Cloud
    static String getCloudModuleName() {
        return "Acme Cloud";
    }

    static String getCloudPageUrl() {
        return "https://acme.example/modules/cloud";
    }

    static String getCloudAppUrl() {
        return "https://cloud.acme.example";
    }


    /**
     * Other links
     */

    // Web store
    public static String getChromeExtensionUrl() {
        return "https://chrome.google.com/webstore/detail/acme-client/EXTENSION_ID";
    }

    public static String getChromeExtensionReviewsUrl() {
        // Appends the reviews path to the extension address, which AddChromeReview then stores.
        return getChromeExtensionUrl() + "/reviews";
    }

    // Other
    public static String getSystinetName() {
        return "HP Systinet";
    }

    public static String getSwaggerName() {
        return "Swagger";
    }

    public static String getHarName() {
        return "HAR";
    }

    // Mixpanel
    public static String getMixpanelInitialReferrerDomainForRestletClientProduct() {
        return "chrome.google.com";
    }

    public static String getMixpanelInitialReferrerDomainForOtherPlatformProducts() {
        return "acme.example";
    }


    /**
     * Get links
     */

    public enum ExternalLink {
        /**
         * Each constant is built from a base address, a display label and whether the tracking
         * query goes on the URL; the getter calls run once, during enum initialisation.
         */
        AddChromeReview(getChromeExtensionReviewsUrl(), "writing a review", false),
        ClientExtension(getChromeExtensionUrl(), getClientModuleName(), false),

        ClientDocumentation(getClientDocumentationUrl(), "Documentation", true),
        DocumentationGithub(getGithubDocumentationUrl(), "Github documentation", true),
        DocumentationCI(getCIDocumentationUrl(), "CI documentation", true),
        DocumentationExpression(getExpressionDocumentationUrl(), "Expressions documentation", true),
        DocumentationScenario(getScenarioDocumentationUrl(), "Scenarios documentation", true),
        DocumentationEnvironment(getEnvironmentDocumentationUrl(), "Environments documentation", true),
        DocumentationImport(getImportDocumentationUrl(), "Import documentation", true),
        DocumentationAssertion(getAssertionDocumentationUrl(), "Assertions documentation", true),

        TermsOfUse("https://acme.example/terms/", "Terms of use", true),
        PrivacyPolicy("https://www.vendorgroup.example/privacy-policies/", "Privacy policy", false),

        ClientPage(getClientPageUrl(), getClientModuleName(), true),
        ClientApp(getClientAppUrl(), getClientModuleName(), false),

        CloudPage(getCloudPageUrl(), getCloudModuleName(), true),
        CloudApp(getCloudAppUrl(), getCloudModuleName(), false),

        StudioPage(getStudioPageUrl(), getStudioModuleName(), true),
        StudioApp(getStudioAppUrl(), getStudioModuleName(), false);

        /**
         * Public and final, so each constant's address, label and tracking flag are fixed once the
         * enum loads and can be read directly.
         */
        public final String baseLink;
        public final String label;
        public final boolean shouldAddUtm;

        ExternalLink(String baseLink, String label, boolean shouldAddUtm) {
            this.baseLink = baseLink;
            this.label = label;
            this.shouldAddUtm = shouldAddUtm;
        }

        /**
         * Places subLink between baseLink and the optional suffix, so the suffix is last; for
         * DocumentationCI with subLink "/step" the result is the CI documentation address, then
         * "/step", then "?utm_source=DHC".
         */
        public String getUrl(String subLink) {
            Objects.requireNonNull(subLink);
            return StringUtils.format("%s%s%s", baseLink, subLink, shouldAddUtm ? "?utm_source=DHC" : "");
        }

        /**
         * Same as the other overload without a sub-path; constants with shouldAddUtm false, such
         * as ClientApp, get no suffix after baseLink.
         */
        public String getUrl() {
            return StringUtils.format("%s%s", baseLink, shouldAddUtm ? "?utm_source=DHC" : "");
        }
    }
}

package com.obletix.client.net.uri.impl;

import com.obletix.client.function.Predicate;
import com.obletix.client.net.http.request.HttpVersion;
import com.obletix.client.net.uri.UriSchemeTo;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;
import com.obletix.client.utils.StringUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Represents the scheme of an URI.
 * 
 */
public class UriSchemeToImpl implements UriSchemeTo, Serializable {

    /** HTTPS Scheme. */
    public static final UriSchemeTo HTTPS_SCHEME = new UriSchemeToImpl("https", HttpVersion.V11, true);

    /** HTTP Scheme. */
    public static final UriSchemeTo HTTP_SCHEME = new UriSchemeToImpl("http", HttpVersion.V11, false);

    /** Default Scheme. */
    public static final UriSchemeTo DEFAULT_SCHEME = HTTP_SCHEME;

    /** The list of the scheme supported by the client. */
    private static final List<UriSchemeTo> SUPPORTED_SCHEME = Arrays.asList(HTTP_SCHEME, HTTPS_SCHEME);

    private static final long serialVersionUID = 5786500393808068720L;

    /**
     * If the scheme is secured.
     */
    private boolean secure;

    /**
     * The scheme version information.
     */
    private String version;

    /**
     * The scheme name.
     */
    private String name;

    /**
     * Default constructor
     */
    public UriSchemeToImpl() {
        // Leaves name and version null, so this instance is neither recognised by valueOf nor
        // counted as supported.
        this(null, null, false);
    }

    /**
     * Constructor
     * 
     * @param name
     *            the name of the scheme.
     * @param version
     *            the version of the scheme.
     * @param secure
     *            If the protocol is secured.
     */
    public UriSchemeToImpl(final String name, final HttpVersion version, final boolean secure) {
        this.name = name;
        this.secure = secure;
        // Only the enum constant name is kept, for example "V11", not a protocol string.
        this.version = version == null ? null : version.name();
    }

    /**
     * Returns a scheme based on its name.
     * 
     * @param schemeName
     *            the name of the scheme
     * @return the corresponding Scheme.
     */
    public static UriSchemeTo valueOf(final String schemeName)  {
        // Blank or null input yields null rather than the default scheme; callers must handle
        // that.
        if(StringUtils.isBlank(schemeName)) { 
            return null; 
        } else if("http".equalsIgnoreCase(schemeName)) {
            return HTTP_SCHEME;
        } else if("https".equalsIgnoreCase(schemeName)) {
            return HTTPS_SCHEME;
        } else {
            return null;
        }
    }

    /**
     * If the scheme name is secured one.
     */
    @Override
    public boolean isSecure()  {
        return this.secure;
    }

    public void setSecure(final boolean value) {
        this.secure = value;
    }

    /**
     * Returns the version name.
     */
    @Override
    public String getVersion()  {
        return this.version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    /**
     * Returns the scheme name.
     */
    @Override
    public String getName()  {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Tells if this scheme is supported or not
     * 
     * @param schemeName
     *            the name.
     * @return <code>true</code> if the scheme is supported, <code>false</code> otherwise.
     */
    public static boolean isSupportedScheme(final String schemeName) {
        // Unlike valueOf, this comparison is case sensitive: "HTTP" is not supported while "http"
        // is. A null name matches only a scheme whose name is null, and the supported list has
        // none.
        return Sequence.of(SUPPORTED_SCHEME).some(new Predicate<UriSchemeTo>() {

            @Override
            public boolean test(final UriSchemeTo uriSchemeTo) {
                return Objects.equals(schemeName, uriSchemeTo.getName());
            }
        });
    }

    /**
     * Tells if this scheme is supported or not
     * 
     * @param scheme
     *            the name.
     * @return <code>true</code> if the scheme is supported, <code>false</code> otherwise.
     */
    public static boolean isSupportedScheme(final UriSchemeTo scheme) {
        // Checks by name only, so a new instance named "https" counts as supported whatever its
        // secure flag says.
        return scheme != null && isSupportedScheme(scheme.getName());
    }
}

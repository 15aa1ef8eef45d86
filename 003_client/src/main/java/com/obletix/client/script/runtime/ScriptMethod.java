/*
 * Defines a script method as a named operation that applies a list of parameter values to a
 * ScriptValue and delivers its result through a Promise. The nested Type enum lists each available
 * method along with its implementing class, its declared parameters and a standalone flag. That
 * flag is true only for timestamp, uuid and random. Parameters carry a name, a type or a fixed
 * list of choices, and an optional default given as text. getByName turns a stored method name
 * back into its constant.
 */
package com.obletix.client.script.runtime;

import com.obletix.client.async.Promise;
import com.obletix.client.platform.CryptoApi;
import com.obletix.client.script.method.Base64Method;
import com.obletix.client.script.method.ConcatMethod;
import com.obletix.client.script.method.HMACMethod;
import com.obletix.client.script.method.HashMethod;
import com.obletix.client.script.method.JsonPathMethod;
import com.obletix.client.script.method.LengthMethod;
import com.obletix.client.script.method.LowerMethod;
import com.obletix.client.script.method.MD5Method;
import com.obletix.client.script.method.RandomNumberMethod;
import com.obletix.client.script.method.StringMethod;
import com.obletix.client.script.method.SubStringMethod;
import com.obletix.client.script.method.TimestampMethod;
import com.obletix.client.script.method.UUIDGeneratorMethod;
import com.obletix.client.script.method.UpperMethod;
import com.obletix.client.script.method.XPathMethod;
import com.obletix.client.utils.EnumUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface ScriptMethod {

    String getName();

    /**
     * The value being operated on and the parameter values arrive separately, and the result comes
     * back asynchronously rather than as a plain return value.
     */
    Promise<ScriptValue> execute(ScriptValue scriptValue, List<ScriptValue> parameters);

    enum Type {
        base64(Base64Method.class, Collections.emptyList(), false),
        lower(LowerMethod.class, Collections.emptyList(), false),
        length(LengthMethod.class, Collections.emptyList(), false),
        /**
         * Start defaults to "0", while End is declared with no default.
         */
        substring(SubStringMethod.class, Arrays.asList(
                new ScriptMethodParameter("Start", ScriptMethodParameter.Type.Integer, "0"),
                new ScriptMethodParameter("End", ScriptMethodParameter.Type.Integer)
        ), false),
        jsonPath(JsonPathMethod.class, Collections.singletonList(
                new ScriptMethodParameter("JSON path", ScriptMethodParameter.Type.String, "$")
        ), false),
        xPath(XPathMethod.class, Collections.singletonList(
                new ScriptMethodParameter("XPath", ScriptMethodParameter.Type.String, "/")
        ), false),
        /**
         * The Cipher and Output choices are the constant names of the CryptoApi enums, and Output
         * defaults to the Base64 name.
         */
        hmac(HMACMethod.class, Arrays.asList(
                new ScriptMethodParameter("Cipher", EnumUtils.getEnumNames(CryptoApi.HashType.values())),
                new ScriptMethodParameter("Secret", ScriptMethodParameter.Type.String),
                new ScriptMethodParameter("Output", EnumUtils.getEnumNames(CryptoApi.Output.values()), CryptoApi.Output.Base64.name())
        ), false),
        sha(HashMethod.class, Arrays.asList(
                new ScriptMethodParameter("Cipher", EnumUtils.getEnumNames(CryptoApi.HashType.values())),
                new ScriptMethodParameter("Output", EnumUtils.getEnumNames(CryptoApi.Output.values()), CryptoApi.Output.Base64.name())
        ), false),
        md5(MD5Method.class, Collections.emptyList(), false),
        upper(UpperMethod.class, Collections.emptyList(), false),
        /**
         * The Quotes parameter offers exactly a single or a double quote and defaults to the
         * double quote.
         */
        string(StringMethod.class, Collections.singletonList(
                new ScriptMethodParameter("Quotes", Arrays.asList("'", "\""), "\"")
        ), false),
        concat(ConcatMethod.class, Collections.singletonList(
                new ScriptMethodParameter("Content", ScriptMethodParameter.Type.String)
        ), false),
        timestamp(TimestampMethod.class, Collections.emptyList(), true),
        uuid(UUIDGeneratorMethod.class, Collections.emptyList(), true),
        random(RandomNumberMethod.class, Collections.singletonList(
                new ScriptMethodParameter("Maximum", ScriptMethodParameter.Type.Integer)
        ), true),

        ;

        final boolean standalone;
        Class<? extends ScriptMethod> clazz;
        List<ScriptMethodParameter> parameters;

        Type( Class<? extends ScriptMethod> clazz, List<ScriptMethodParameter> parameters, boolean standalone )
        {
            this.clazz = clazz;
            this.parameters = parameters;
            this.standalone = standalone;
        }

        /**
         * The match uses name() exactly, so case matters: "jsonPath" resolves but "jsonpath"
         * throws. An unknown name fails with a RuntimeException instead of returning null, and a
         * null name also throws, with "null" in the message.
         */
        public static Type getByName( String name )
        {
            for( Type type : values() )
            {
                if( type.name().equals( name ) )
                {
                    return type;
                }
            }
            throw new RuntimeException( "ScriptMethod type " + name + " does not exist." );
        }

        /**
         * The stored list itself is returned. Every list built above comes from
         * Collections.emptyList, singletonList or Arrays.asList, so callers can't add entries to
         * it.
         */
        public List<ScriptMethodParameter> getParameters()
        {
            return parameters;
        }

        public boolean isStandalone()
        {
            return standalone;
        }
    }

}

/*
 * Declares script functions, each with a name and an execute step that takes a scope value and
 * argument values and returns a Promise of a ScriptValue. The nested Type enum lists the built-in
 * functions. For each one it records the implementing class, the parameter descriptions and a
 * standalone flag. Callers turn a script-side name into a Type through getByName, which compares
 * against the enum constant names. getParameters then describes the arguments that function
 * expects.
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
import com.obletix.client.utils.EnumUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface ScriptMethod {
  String getName();

  /**
   * The result comes back through the returned Promise, so an implementation can finish after
   * execute has returned.
   */
  Promise<ScriptValue> execute(ScriptValue scope, List<ScriptValue> args);

  /**
   * Each constant's name is the text getByName matches, so renaming a constant changes which
   * script name resolves to it.
   */
  public enum Type {
    /**
     * An empty parameter list means the function declares no arguments, as for md5, upper, lower,
     * length, timestamp and uuid.
     */
    base64(Base64Method.class, new ArrayList<ScriptMethodParameter>(), false),

    /**
     * Cipher's choices are built from the names of every CryptoApi.HashType constant, and Output's
     * from every CryptoApi.Output constant. Output also passes Base64's name as a third argument,
     * which Secret lacks.
     */
    hmac(
        HMACMethod.class,
        Arrays.asList(
            new ScriptMethodParameter("Cipher", EnumUtils.getEnumNames(CryptoApi.HashType.values())),
            new ScriptMethodParameter("Secret", ScriptMethodParameter.Type.String),
            new ScriptMethodParameter("Output", EnumUtils.getEnumNames(CryptoApi.Output.values()),
                CryptoApi.Output.Base64.name())),
        false),
    /**
     * Same Cipher and Output descriptions as hmac, but without the Secret parameter.
     */
    sha(
        HashMethod.class,
        Arrays.asList(
            new ScriptMethodParameter("Cipher", EnumUtils.getEnumNames(CryptoApi.HashType.values())),
            new ScriptMethodParameter("Output", EnumUtils.getEnumNames(CryptoApi.Output.values()),
                CryptoApi.Output.Base64.name())),
        false),
    md5(MD5Method.class, new ArrayList<ScriptMethodParameter>(), false),
    upper(UpperMethod.class, new ArrayList<ScriptMethodParameter>(), false),
    lower(LowerMethod.class, new ArrayList<ScriptMethodParameter>(), false),
    /**
     * Quotes allows a single or a double quote character, and passes the double quote as its third
     * argument.
     */
    string(
        StringMethod.class,
        Collections.singletonList(
            new ScriptMethodParameter("Quotes", Arrays.asList("'", "\""), "\"")),
        false),
    /**
     * Start passes "0" as a third argument while End passes none, so only Start carries that
     * preset value.
     */
    substring(
        SubStringMethod.class,
        Arrays.asList(
            new ScriptMethodParameter("Start", ScriptMethodParameter.Type.Integer, "0"),
            new ScriptMethodParameter("End", ScriptMethodParameter.Type.Integer)),
        false),
    concat(
        ConcatMethod.class,
        Collections.singletonList(
            new ScriptMethodParameter("Content", ScriptMethodParameter.Type.String)),
        false),
    length(LengthMethod.class, new ArrayList<ScriptMethodParameter>(), false),
    /**
     * standalone is true only for timestamp, uuid and random; every other constant passes false.
     */
    timestamp(TimestampMethod.class, new ArrayList<ScriptMethodParameter>(), true),
    uuid(UUIDGeneratorMethod.class, new ArrayList<ScriptMethodParameter>(), true),
    random(
        RandomNumberMethod.class,
        Collections.singletonList(
            new ScriptMethodParameter("Maximum", ScriptMethodParameter.Type.Integer)),
        true),
    jsonPath(
        JsonPathMethod.class,
        Collections.singletonList(
            new ScriptMethodParameter("JSON path", ScriptMethodParameter.Type.String, "$")),
        false);

    Class<? extends ScriptMethod> clazz;
    /**
     * getParameters returns this list itself, not a copy. Lists from Arrays.asList are fixed-size
     * and those from Collections.singletonList cannot be changed.
     */
    List<ScriptMethodParameter> parameters;
    final boolean standalone;

    Type(
        Class<? extends ScriptMethod> clazz,
        List<ScriptMethodParameter> parameters,
        boolean standalone) {
      this.clazz = clazz;
      this.parameters = parameters;
      this.standalone = standalone;
    }

    /**
     * Does a linear, case-sensitive scan of values(). For example, "jsonPath" resolves, while
     * "jsonpath", an unknown name or null all fall through to the RuntimeException, with null
     * appearing as "null" in the message.
     */
    public static ScriptMethod.Type getByName(String name) {
      for (ScriptMethod.Type type : values()) {
        if (type.name().equals(name)) {
          return type;
        }
      }
      throw new RuntimeException("ScriptMethod type " + name + " does not exist.");
    }

    public List<ScriptMethodParameter> getParameters() {
      return parameters;
    }

    public boolean isStandalone() {
      return standalone;
    }
  }
}

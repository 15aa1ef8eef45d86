/*
 * Evaluates an XPath selector from the first argument against the target value's text for the
 * script method "xPath". The platform XPath API does the evaluation, and the result is turned into
 * a script string according to its result type. A null target, a missing selector, empty text, an
 * empty result or any exception all resolve to an empty promise instead of an error.
 */
package com.obletix.client.script.method;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.platform.XPathApi;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.platform.xml.XPathResult;
import com.obletix.client.script.runtime.ScriptMethod;
import com.obletix.client.script.runtime.ScriptValue;
import com.obletix.client.script.value.ScriptStringValue;
import com.obletix.client.tests.asserts.impl.XmlAssertionEngineImpl;
import com.obletix.client.utils.Objects;

import java.util.List;

public class XPathMethod implements ScriptMethod {

  private final XPathApi xpath;
  final JsonEngine jsonEngine;

  public XPathMethod(JsonEngine jsonEngine, XPathApi xpath) {
    this.jsonEngine = jsonEngine;
    this.xpath = xpath;
  }

  @Override
  public String getName() {
    return "xPath";
  }

  @Override
  public Promise<ScriptValue> execute(ScriptValue value, List<ScriptValue> args) {
    if (value == null) {
      return Promises.of();
    }
    // A missing or null selector has nothing to evaluate, so it resolves empty as well.
    if (Objects.isNullOrEmpty(args) ||  args.get(0) == null) {
      return Promises.of();
    }
    try {
      String xmlValue = value.toString();
      if (!Objects.isNullOrEmpty(xmlValue)) {
        String xPathSelector = args.get(0).toString();
        XPathResult result = xpath.evaluateXpath(xPathSelector, xmlValue);
        // A selector that matches nothing resolves empty instead of producing an empty string.
        if (result == null || result.isEmpty()) {
          return Promises.of();
        }
        // String, number and boolean results are converted through their own getters. Every
        // node-set or single-node kind is serialized by the XML assertion engine helper, so node
        // results also come back as text. A result type not listed here falls through to the empty
        // promise at the end.
        switch (result.getResultType()) {
          case String:
            return Promises.of((ScriptValue)new ScriptStringValue(result.getStringValue(),jsonEngine ));
          case Number:
            return Promises.of((ScriptValue)new ScriptStringValue(result.getNumberValue().toString(), jsonEngine));
          case Boolean:
            return Promises.of((ScriptValue) new ScriptStringValue(result.getBooleanValue().toString(), jsonEngine));
          case UnorderedNodeIterator:
          case OrderedNodeIterator:
          case UnorderedNodeSnapshot:
          case OrderedNodeSnapshot:
          case AnyUnorderedNode:
          case FirstOrderedNode:
            return Promises.of((ScriptValue)new ScriptStringValue(XmlAssertionEngineImpl.xmlNodesAsString(result),jsonEngine ));
        }
      }
    } catch (Exception e) {
    }
    return Promises.of();
  }
}

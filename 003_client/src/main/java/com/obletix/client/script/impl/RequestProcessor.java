/*
 * Finds expressions in an HTTP request's URI, custom method name, enabled headers and body,
 * evaluates them, and writes each result back into the same request objects. It also counts how
 * many parts changed. Subclasses supply process(String), which evaluates one expression
 * asynchronously, and encodeQueryString. evaluate starts one promise per area; each area collects
 * per-item Boolean promises and counts the true ones, and the four counts are summed.
 * process(HttpRequestTo) then wraps the mutated request in an EffectiveHttpRequestTo that is
 * marked dynamic when the sum is above zero. Because the request is mutated, both callers in this
 * code first pass it a clone.
 */
package com.obletix.client.script.impl;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.function.BiFunction;
import com.obletix.client.function.Consumer;
import com.obletix.client.function.Function;
import com.obletix.client.function.Predicate;
import com.obletix.client.html.form.FormItemTo;
import com.obletix.client.html.form.FormItemType;
import com.obletix.client.model.EntityTo;
import com.obletix.client.net.http.request.HttpMethodDefinition;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.net.http.request.impl.EffectiveHttpRequestTo;
import com.obletix.client.net.request.RequestHeaderTo;
import com.obletix.client.net.uri.UriQueryParamTo;
import com.obletix.client.net.uri.UriSchemeTo;
import com.obletix.client.net.uri.UriTo;
import com.obletix.client.net.uri.UriUtils;
import com.obletix.client.net.uri.impl.UriSchemeToImpl;
import com.obletix.client.utils.EntityCloner;
import com.obletix.client.utils.FunctionalUtils;
import com.obletix.client.utils.Maybe;
import com.obletix.client.utils.Mutator;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;
import com.obletix.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A request evaluator in charge of evaluating dynamic expressions.
 */
public abstract class RequestProcessor {

  /**
   * Wraps the abstract encodeQueryString as a Function so evaluateQuery can hand it to
   * Maybe.ofThrowable, with orElse supplying the unencoded string as the fallback.
   */
  private final Function<String, String> encoder = new Function<String, String>() {
    @Override
    public String apply(String input) {
      return encodeQueryString(input);
    }
  };

  /**
   * Evaluates one expression string. Most callers store the result verbatim; query parameters may
   * encode it first.
   */
  protected abstract Promise<String> process(String expression);

  protected abstract String encodeQueryString(String expression);

  /**
   * A request is judged by actually evaluating a detached clone and reading the resulting flag.
   * Any other entity is dynamic only when its type is Scenario, and it is never evaluated.
   */
  public Promise<Boolean> isDynamic(EntityTo entity) {
    if (entity instanceof HttpRequestTo) {
      // clone entity
      HttpRequestTo clone =
          (HttpRequestTo) EntityCloner.ENTITY_CLONER.cloneKeepParentsAsIs(entity);
      return process(clone).map(
          new Function<EffectiveHttpRequestTo, Boolean>() {
            @Override
            public Boolean apply(EffectiveHttpRequestTo input) {
              return input.isDynamic();
            }
          });
    }
    return Promises.of(entity.getType() == EntityTo.Type.Scenario);
  }

  private boolean isLocal(HttpRequestTo request) {
    return (request != null) && UriUtils.isLoopbackAddress(request.getUri());
  }

  /**
   * Mutates the given request: every evaluated part overwrites its source field before the result
   * is built.
   */
  @Mutator
  public Promise<EffectiveHttpRequestTo> process(final HttpRequestTo request) {
    if (request == null) {
      return Promises.of();
    }

    return evaluate(request).map(
        new Function<Integer, EffectiveHttpRequestTo>() {
          @Override
          public EffectiveHttpRequestTo apply(Integer nbEvaluatedExpressions) {
            // isLocal runs only after evaluation has resolved, so the loopback test sees the
            // evaluated URI rather than the raw expression. For example, a single header value
            // that evaluates to a different string gives a total of 1, so the request counts as
            // dynamic.
            return new EffectiveHttpRequestTo(request, nbEvaluatedExpressions
                .intValue() > 0, isLocal(request));
          }
        });
  }

  /**
   * Find and evaluate dynamic expressions
   *
   * @param effective
   *          request to be evaluated.
   * @return the number of evaluated expressions
   */

  private Promise<Integer> evaluate(final HttpRequestTo effective) {
    // The four areas are independent and the sum ignores order, so URI, method, headers and body
    // each contribute their own count.
    List<Promise<Integer>> nbDynamicExpressionsPromises = new ArrayList<Promise<Integer>>();
    nbDynamicExpressionsPromises.add(evaluateUri(effective
        .getUri()));
    nbDynamicExpressionsPromises
        .add(evaluateMethod(effective.getMethod()));
    nbDynamicExpressionsPromises.add(evaluateHeaders((effective
        .getHeaders())));
    nbDynamicExpressionsPromises
        .add(evaluateBody(effective));
    return Promises.all(nbDynamicExpressionsPromises).map(
        new Function<List<Integer>, Integer>() {
          @Override
          public Integer apply(List<Integer> input) {

            // The reduce starts from 0. For example, counts of 2 from the URI, 0 from the method,
            // 1 from the headers and 3 from the body give 6.
            return Sequence.of(input).reduce(
                new BiFunction<Integer, Integer, Integer>() {
                  @Override
                  public Integer apply(Integer nbTotalDynamicExpressions,
                      Integer nbDynamicExpressions) {
                    return nbTotalDynamicExpressions + nbDynamicExpressions;
                  }
                }, 0);
          }
        });
  }

  private Promise<Integer> evaluateMethod(final HttpMethodDefinition method) {
    // Only custom method names are evaluated; a standard method always contributes 0.
    if (method != null && method.isCustom()) {
      return process(method.getName()).map(
          new Function<String, Integer>() {
            @Override
            public Integer apply(String evaluatedExpression) {
              String originalMethodName = method.getName();
              // The stored name is upper-cased, and a null result stays null. The change test
              // compares against the value before upper-casing, so a name "get" that evaluates to
              // "get" is stored as "GET" but still counts 0.
              method.setName(FunctionalUtils.ifNotNull(evaluatedExpression, new Function<String, String>() {
                @Override
                public String apply(String input) {
                  return input.toUpperCase();
                }
              }));
              return (Objects.equals(originalMethodName, evaluatedExpression)) ? 0
                  : 1;
            }

          });
    }
    return Promises.of(0);
  }

  private Promise<Integer> evaluateBody(final HttpRequestTo effective) {
    // The body is evaluated only when it has a body type and the method takes a request body;
    // otherwise it contributes 0.
    if (effective.getBody() != null && effective.getBody().getBodyType() != null
        && effective.getMethod() != null && effective.getMethod().isRequestBody()) {
      List<Promise<Boolean>> dynamicExpressionsPromises =
          new ArrayList<Promise<Boolean>>();

      switch (effective.getBody().getBodyType()) {
        case Form:
          if (effective.getBody().getFormBody() != null
              && !Objects.isNullOrEmpty(effective.getBody().getFormBody()
              .getItems())) {
            for (final FormItemTo item : effective.getBody().getFormBody()
                .getItems()) {
              // Disabled or null items are skipped. A non-blank name is always evaluated, but a
              // value is evaluated only for Text items, so File items contribute at most their
              // name.
              if (item != null && item.isEnabled()) {
                if (!StringUtils.isBlank(item.getName())) {
                  dynamicExpressionsPromises.add(process(item
                      .getName()).map(
                          new Function<String, Boolean>() {
                            @Override
                            public Boolean apply(String evaluatedExpression) {
                              String originalValue = item.getName();
                              item.setName(evaluatedExpression);
                              return !Objects.equals(originalValue, evaluatedExpression);
                            }
                          }));
                }
                if (FormItemType.Text.equals(item.getType())) {
                  if (!StringUtils.isBlank(item.getValue())) {
                    dynamicExpressionsPromises.add(process(item
                        .getValue()).map(
                            new Function<String, Boolean>() {
                              @Override
                              public Boolean apply(String evaluatedExpression) {
                                String originalValue = item.getValue();
                                item.setValue(evaluatedExpression);
                                return !Objects.equals(originalValue, evaluatedExpression);
                              }
                            }));
                  }
                } else if (FormItemType.File.equals(item.getType())) {
                  // Do nothing
                }
              }
            }
          }
          break;
        case Text:
          // A text body can opt out of evaluation through isBodyEvaluationDisabled. In that case
          // it contributes 0 even if it holds expressions.
          if (!effective.isBodyEvaluationDisabled()) {
            if (!StringUtils
                .isBlank(effective.getBody().getTextBody())) {
              dynamicExpressionsPromises.add(process(effective
                  .getBody().getTextBody()).map(
                      new Function<String, Boolean>() {
                        @Override
                        public Boolean apply(String evaluatedExpression) {
                          String originalValue = effective.getBody().getTextBody();
                          effective.getBody().setTextBody(
                              evaluatedExpression);
                          return !Objects.equals(originalValue, evaluatedExpression);
                        }
                      }));
            }
          }
          break;
        default:
          break;
      }

      return getNumberOfDynamicExpressions(dynamicExpressionsPromises);
    }
    return Promises.of(0);
  }

  /**
   * A null or empty header list contributes 0. Each enabled header can contribute up to 2, because
   * its name and value are evaluated and counted separately.
   */
  private Promise<Integer> evaluateHeaders(final List<RequestHeaderTo> headers) {
    if (Objects.isNullOrEmpty(headers)) {
      return Promises.of(0);
    }

    List<Promise<Boolean>> dynamicExpressionsPromises =
        new ArrayList<Promise<Boolean>>();

    for (final RequestHeaderTo header : headers) {
      if (header != null && header.isEnabled()) {
        if (!StringUtils.isBlank(header.getName())) {
          // The original text is captured before the call, and the change test compares the
          // evaluated result against that value.
          final String headerName = header.getName();
          dynamicExpressionsPromises.add(process(
              header
              .getName()).map(
                  new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String evaluatedExpression) {
                      header.setName(evaluatedExpression);
                      return !Objects.equals(headerName, evaluatedExpression);
                    }
                  }));
        }
        if (!StringUtils.isBlank(header.getValue())) {
          final String headerValue = header.getValue();
          dynamicExpressionsPromises.add(process(header
              .getValue()).map(
                  new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String evaluatedExpression) {
                      header.setValue(evaluatedExpression);
                      return !Objects.equals(headerValue, evaluatedExpression);
                    }
                  }));
        }
      }
    }

    return getNumberOfDynamicExpressions(dynamicExpressionsPromises);
  }

  private Promise<Integer> evaluateUri(final UriTo requestUri) {
    if (requestUri == null) {
      return Promises.of(0);
    }
    List<Promise<Boolean>> dynamicExpressionsPromises =
        new ArrayList<>();

    // The scheme is captured before any URI part is evaluated, so evaluateScheme decides from the
    // unevaluated scheme.
    final UriSchemeTo originalScheme = requestUri.getScheme();
    evaluateScheme(requestUri, dynamicExpressionsPromises, originalScheme);

    evaluateHost(requestUri, dynamicExpressionsPromises);

    evaluatePath(requestUri, dynamicExpressionsPromises);

    evaluateFragment(requestUri, dynamicExpressionsPromises);

    evaluateQuery(requestUri, dynamicExpressionsPromises);

    // This runs after every URI part has resolved. It is needed because evaluateScheme can clear
    // the scheme to null.
    return getNumberOfDynamicExpressions(dynamicExpressionsPromises)
        .doOnResolve(new Consumer<Integer>() {
          @Override
          public void consume(Integer whatever) {
            UriUtils.ensureSchemeIsSet(requestUri);
          }
        });
  }

  /**
   * A parameter is evaluated only when it is enabled and has a non-blank name; its value is
   * evaluated even when blank. Name and value are combined into one Boolean, so a parameter counts
   * at most once even if both change.
   */
  private void evaluateQuery(final UriTo requestUri,
                             List<Promise<Boolean>> dynamicExpressionsPromises) {
    if (requestUri.getQuery() != null && !Objects.isNullOrEmpty(requestUri.getQuery().getItems())) {
      for (final UriQueryParamTo qp : requestUri.getQuery().getItems()) {
        if (qp != null && qp.isEnabled()) {
          if (!StringUtils.isBlank(qp.getName())) {
            dynamicExpressionsPromises.add(Promises.combine(
                process(qp.getName()),
                process(qp.getValue()),
                new Promises.CombineCallback<String, String, Boolean>() {
                  @Override
                  public Boolean on(String name, String value) {
                    // The change test reads the fields before the setters below run, so it
                    // compares the evaluated text against the original text.
                    boolean isDynamic =
                        ((!Objects.equals(qp.getName(), name)) || !Objects.equals(qp.getValue(), value));
                    // Parameters marked as encoded keep the evaluated text as it is. Others are
                    // encoded, and fall back to the raw evaluated text when encoding does not
                    // produce a value.
                    if (qp.isEncoded()) {
                      qp.setName(name);
                      qp.setValue(value);
                    } else {
                      qp.setName(
                          Maybe.ofThrowable(encoder, name).orElse(name));
                      qp.setValue(
                          Maybe.ofThrowable(encoder, value).orElse(value));
                    }

                    return isDynamic;
                  }

                }));
          }
        }
      }
    }
  }

  private void evaluateFragment(final UriTo requestUri,
                                List<Promise<Boolean>> dynamicExpressionsPromises) {
    // A blank fragment is skipped and contributes 0.
    if (!StringUtils.isBlank(requestUri.getFragment())) {
      dynamicExpressionsPromises.add(process(
          requestUri.getFragment()).map(
          new Function<String, Boolean>() {
            @Override
            public Boolean apply(String evaluatedExpression) {
              String originalValue = requestUri.getFragment();
              requestUri.setFragment(evaluatedExpression);
              return !Objects.equals(originalValue, evaluatedExpression);
            }
          }));
    }
  }

  private void evaluatePath(final UriTo requestUri,
                            List<Promise<Boolean>> dynamicExpressionsPromises) {
    // A blank path is skipped and contributes 0.
    if (!StringUtils.isBlank(requestUri.getPath())) {
      dynamicExpressionsPromises.add(process(
          requestUri.getPath()).map(
          new Function<String, Boolean>() {
            @Override
            public Boolean apply(String evaluatedExpression) {
              String originalValue = requestUri.getPath();
              requestUri.setPath(evaluatedExpression);
              return !Objects.equals(originalValue, evaluatedExpression);
            }
          }));
    }
  }

  private void evaluateHost(final UriTo requestUri,
                            List<Promise<Boolean>> dynamicExpressionsPromises) {
    if (!StringUtils.isBlank(requestUri.getHost())) {
      dynamicExpressionsPromises.add(process(
          requestUri.getHost()).map(
          new Function<String, Boolean>() {
            @Override
            public Boolean apply(
                String evaluatedExpression) {
              String originalValue = requestUri.getHost();
              // The host is stored trimmed, but the change test uses the untrimmed result. So a
              // host "h" that evaluates to "h " is stored as "h" yet counts 1.
              requestUri.setHost(evaluatedExpression
                  .trim());
              return !Objects.equals(originalValue, evaluatedExpression);
            }
          }));
    }
  }

  /**
   * This method is protected, so a subclass can override scheme handling. Only a present scheme
   * that is not supported is evaluated.
   */
  protected void evaluateScheme(final UriTo requestUri,
                                List<Promise<Boolean>> dynamicExpressionsPromises, UriSchemeTo originalScheme) {
    if ((originalScheme != null)
        && !UriSchemeToImpl.isSupportedScheme(originalScheme)) {
      dynamicExpressionsPromises.add(process(originalScheme.getName())
          .map(
              new Function<String, Boolean>() {
                @Override
                public Boolean apply(String evaluatedScheme) {
                  // A supported result replaces the scheme and always counts as dynamic. An
                  // unsupported result clears the scheme and counts only when the string differs
                  // from the original name.
                  if (UriSchemeToImpl.isSupportedScheme(evaluatedScheme)) {
                    requestUri.setScheme(UriSchemeToImpl
                        .valueOf(evaluatedScheme));
                    return true;
                  } else {
                    requestUri.setScheme(null);
                    return !Objects.equals(evaluatedScheme, originalScheme.getName());
                  }
                }
              }));
    }
  }

  /**
   * Each true result adds one to the count. For example, results true, false, true give 2.
   */
  private Promise<Integer> getNumberOfDynamicExpressions(
      List<Promise<Boolean>> dynamicExpressionsPromises) {
    return Promises.all(dynamicExpressionsPromises).map(
        new Function<List<Boolean>, Integer>() {
          @Override
          public Integer apply(List<Boolean> dynamicExpressions) {
            return Sequence
                .of(dynamicExpressions)
                .filter(
                    new Predicate<Boolean>() {
                      @Override
                      public boolean test(Boolean isDynamic) {
                        return isDynamic;
                      }
                    }).count();
          }
        });
  }

}

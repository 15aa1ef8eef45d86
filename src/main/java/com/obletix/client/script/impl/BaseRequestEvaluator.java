/*
 * Builds an evaluated copy of an HTTP request by running each scriptable part (URI parts, custom
 * method name, enabled headers, text or form body) through the script service, and counts how many
 * of them changed. The public entry point effective clones the request, the private evaluate fans
 * out to one evaluator per part, and each evaluator writes results into the clone while reading
 * the untouched original for comparison. Each part yields a promise of a count, and these promises
 * are summed. A count above zero marks the request as dynamic, which isDynamic exposes for
 * requests and other entity kinds.
 */
package com.obletix.client.script.impl;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.dao.EnvironmentsDao;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.function.BiFunction;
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
import com.obletix.client.script.ScriptService;
import com.obletix.client.utils.EntityCloner;
import com.obletix.client.utils.FunctionalUtils;
import com.obletix.client.utils.Maybe;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;
import com.obletix.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply only the query-string encoding and decoding; all evaluation and change
 * counting lives here.
 */
public abstract class BaseRequestEvaluator {
    /**
     * Handed to the script service on every evaluation together with the caller's repository DAO.
     */
    private final EnvironmentsDao environmentsDao;
    private final ScriptService scriptService;
    /**
     * Wraps the abstract encodeQueryString as a Function so it can be passed to Maybe.ofThrowable
     * when re-encoding query parameters that were not marked as encoded.
     */
    private final Function<String, String> encoder = new Function<String, String>() {
        @Override
        public String apply(String input) {
            return encodeQueryString(input);
        }
    };

    protected BaseRequestEvaluator(EnvironmentsDao environmentsDao, ScriptService scriptService) {
        this.environmentsDao = environmentsDao;
        this.scriptService = scriptService;
    }

    /**
     * Every expression in this class goes through this single call, so the environment DAO is
     * always paired with the caller's repository DAO.
     */
    protected Promise<String> evaluate(final String expression, final RepositoryDao repositoryDao) {
        return scriptService.evaluate(expression, environmentsDao, repositoryDao);
    }

    /**
     * When isEvaluated is false the value comes back unchanged in an already-resolved promise and
     * the script service is not called. The body evaluators use this to honour the request's
     * body-evaluation-disabled flag.
     */
    protected Promise<String> evaluate(final String value, boolean isEvaluated, final RepositoryDao repositoryDao) {
        return isEvaluated ? evaluate(value, repositoryDao) : Promises.of(value);
    }

    protected abstract String decodeQueryString(final String queryString);

    protected abstract String encodeQueryString(final String queryString);

    /**
     * Check if the given entity has dynamic values.
     *
     * @param entity          the entity to check if is dynamic
     * @param repositoryDao passed to the script service when evaluating expressions
     * @return true if the entity is dynamic, false otherwise.
     */
    public Promise<Boolean> isDynamic(final EntityTo entity, final RepositoryDao repositoryDao) {
        // Only Request entities are inspected field by field; the cast relies on the Request type
        // always being backed by an HttpRequestTo.
        if (entity.getType() == EntityTo.Type.Request) {
            return isDynamic((HttpRequestTo) entity, repositoryDao);
        } else {
            // scenarios are always dynamic, anything else is not.
            return Promises.of(entity.getType() == EntityTo.Type.Scenario);
        }
    }

    /**
     * @param request  The request to check if is dynamic
     * @param repositoryDao Passed to the script service when evaluating expressions
     * @return true if the given request contains at least one dynamic value.
     */
    public Promise<Boolean> isDynamic(final HttpRequestTo request, final RepositoryDao repositoryDao) {
        // A null request is reported as not dynamic rather than producing an empty effective
        // request.
        if (request == null) {
            return Promises.of(false);
        }

        // The full effective request is built just to read its dynamic flag, so every expression
        // in the request is evaluated even when only a yes or no is needed.
        return effective(request, repositoryDao).map(new Function<EffectiveHttpRequestTo, Boolean>() {
            @Override
            public Boolean apply(final EffectiveHttpRequestTo ehr) {
                return ehr.isDynamic();
            }
        });
    }

    /**
     * The check runs on the evaluated URI, so a host that resolves to a loopback address only
     * after evaluation still counts as local.
     */
    private boolean isLocal(final HttpRequestTo request) {
        return request != null && UriUtils.isLoopbackAddress(request.getUri());
    }

    /**
     * <p>
     * Return the "effective" request. An "effective" request is a copy of the given request where all expressions have been evaluated. It also tells whether
     * any expression changed a value (i.e. the request is dynamic) and whether the request targets a loopback address.
     *
     * @param requestTo    the request to evaluate
     * @param repositoryDao passed to the script service when evaluating expressions
     * @return a promise with an "effective request", i.e: a request where all fields with dynamic values have been evaluated.
     */
    public Promise<EffectiveHttpRequestTo> effective(final HttpRequestTo requestTo, final RepositoryDao repositoryDao) {
        // A null request returns Promises.of() with no argument instead of cloning, so callers
        // must expect a promise without an effective request.
        if (requestTo == null) {
            return Promises.of();
        }

        // The evaluators mutate this clone in their callbacks, while requestTo stays unchanged so
        // each evaluated value can be compared with its original text.
        final HttpRequestTo effective = EntityCloner.ENTITY_CLONER.clone(requestTo);

        return evaluate(requestTo, effective, repositoryDao).map(new Function<Integer, EffectiveHttpRequestTo>() {
            @Override
            public EffectiveHttpRequestTo apply(final Integer nbEvaluatedExpressions) {
                // The flag needs only one changed value. For example, URI 2 + method 0 + headers 1
                // + body 0 gives 3, so the request is dynamic.
                return new EffectiveHttpRequestTo(effective, nbEvaluatedExpressions > 0, isLocal(effective));
            }
        });
    }

    /**
     * All four parts start at once and work on separate parts of the clone. The combined promise
     * resolves only after every part's callbacks have written into effective.
     */
    private Promise<Integer> evaluate(final HttpRequestTo requestTo, final HttpRequestTo effective, final RepositoryDao repositoryDao) {
        final List<Promise<Integer>> nbDynamicExpressionsPromises = new ArrayList<Promise<Integer>>();

        nbDynamicExpressionsPromises.add(evaluateUri(requestTo, effective.getUri(), repositoryDao));
        nbDynamicExpressionsPromises.add(evaluateMethod(requestTo, effective.getMethod(), repositoryDao));
        nbDynamicExpressionsPromises.add(evaluateHeaders(effective.getHeaders(), repositoryDao));
        nbDynamicExpressionsPromises.add(evaluateBody(requestTo, effective, repositoryDao));

        // reduce nbDynamicExpressionsPromises into the total number of dynamic expressions found.
        return Promises.all(nbDynamicExpressionsPromises).map(new Function<List<Integer>, Integer>() {
            @Override
            public Integer apply(final List<Integer> input) {
                // The sum is seeded with 0, so a request with nothing to evaluate totals 0 and is
                // not dynamic.
                return Sequence.of(input).reduce(new BiFunction<Integer, Integer, Integer>() {
                    @Override
                    public Integer apply(final Integer nbTotalDynamicExpressions, final Integer nbDynamicExpressions) {
                        return nbTotalDynamicExpressions + nbDynamicExpressions;
                    }
                }, 0);
            }
        });
    }

    private Promise<Integer> evaluateMethod(final HttpRequestTo requestTo, final HttpMethodDefinition method, final RepositoryDao repositoryDao) {
        // A method that is null or not custom contributes 0 without calling the script service.
        if (method == null || !method.isCustom()) {
            // HTTP method is built-in and cannot be dynamic.
            return Promises.of(0);
        }

        // A custom HTTP method counts as dynamic when its evaluated name differs from the original one.
        return evaluate(method.getName(), repositoryDao).map(new Function<String, Integer>() {
            @Override
            public Integer apply(final String evaluatedExpression) {
                // The stored name is upper-cased, but the change test on the next line compares
                // the original name with the evaluated text before upper-casing. For example,
                // "{{m}}" evaluating to "patch" is stored as "PATCH" and counts 1, while "purge"
                // evaluating to "purge" is stored as "PURGE" and counts 0.
                method.setName(evaluatedExpression != null ? evaluatedExpression.toUpperCase() : null);
                return (Objects.equals(requestTo.getMethod().getName(), evaluatedExpression)) ? 0 : 1;
            }
        });
    }

    /**
     * Returns how many body values changed. A missing body or body type counts 0.
     */
    private Promise<Integer> evaluateBody(final HttpRequestTo requestTo, final HttpRequestTo effective, final RepositoryDao repositoryDao) {
        if (effective.getBody() == null || effective.getBody().getBodyType() == null) {
            return Promises.of(0);
        }

        final List<Promise<Boolean>> dynamicExpressionsPromises = new ArrayList<Promise<Boolean>>();

        switch (effective.getBody().getBodyType()) {
            case Text:
                // A blank text body is skipped entirely, so no promise is added and the body
                // counts 0.
                if (!StringUtils.isBlank(effective.getBody().getTextBody())) {
                    dynamicExpressionsPromises
                            .add(evaluate(effective.getBody().getTextBody(), !effective.isBodyEvaluationDisabled(), repositoryDao).map(new Function<String, Boolean>() {
                                @Override
                                public Boolean apply(final String evaluatedExpression) {
                                    effective.getBody().setTextBody(evaluatedExpression);
                                    // With evaluation disabled the text passes through
                                    // unevaluated, and this test forces false so the body never
                                    // counts as dynamic.
                                    return !effective.isBodyEvaluationDisabled() && !Objects.equals(requestTo.getBody().getTextBody(), evaluatedExpression);
                                }
                            }));
                }
                break;
            case File:
                // For a file body the clone's file reference is replaced with the original
                // request's, and nothing is evaluated.
                effective.getBody().setFileBody(requestTo.getBody().getFileBody());
                break;
            case Form:
                // The form branch runs only when a form body with at least one item exists.
                // Otherwise the body counts 0.
                if (effective.getBody().getFormBody() != null && effective.getBody().getFormBody().getItems() != null && !effective.getBody().getFormBody().getItems().isEmpty()) {
                    int index = 0;
                    // index advances on every path, including skipped items, so it always equals
                    // i. That lets the File branch read the item at the same position in the
                    // original list, assuming the clone keeps the original order and size.
                    for (int i = 0; i < effective.getBody().getFormBody().getItems().size(); i++) {
                        FormItemTo item = effective.getBody().getFormBody().getItems().get(i);
                        // Null and disabled form items are left untouched in the clone and add no
                        // promise.
                        if (item == null || !item.isEnabled()) {
                            index++;
                            continue;
                        }

                        // The original name is captured before the asynchronous call because the
                        // callback overwrites item's name. The comparison must use the
                        // pre-evaluation text.
                        if (!StringUtils.isBlank(item.getName())) {
                            final String itemName = item.getName();
                            dynamicExpressionsPromises.add(evaluate(item.getName(), !effective.isBodyEvaluationDisabled(), repositoryDao).map(new Function<String, Boolean>() {
                                @Override
                                public Boolean apply(final String evaluatedExpression) {
                                    item.setName(evaluatedExpression);
                                    return !effective.isBodyEvaluationDisabled() && !Objects.equals(itemName, evaluatedExpression);
                                }
                            }));
                        }

                        // Only Text items have their value evaluated. A blank text value is
                        // skipped, and File items only have their content copied from the
                        // original.
                        if (FormItemType.Text.equals(item.getType()) && !StringUtils.isBlank(item.getValue())) {
                            final String itemValue = item.getValue();
                            dynamicExpressionsPromises.add(evaluate(item.getValue(), !effective.isBodyEvaluationDisabled(), repositoryDao).map(new Function<String, Boolean>() {
                                @Override
                                public Boolean apply(final String evaluatedExpression) {
                                    item.setValue(evaluatedExpression);
                                    return !effective.isBodyEvaluationDisabled() && !Objects.equals(itemValue, evaluatedExpression);
                                }
                            }));
                        } else if (FormItemType.File.equals(item.getType())) {
                            // the clone does not carry file contents, take them from the original item
                            item.setBlobValue(requestTo.getBody().getFormBody().getItems().get(index).getBlobValue());
                        }

                        index++;
                    }
                }
                break;
            default:
                break;
        }

        // Counts how many of the name and value promises reported a change. For example, a form
        // whose first item's name changed and whose value did not gives [true, false], which
        // counts 1.
        return getNumberOfDynamicExpressions(dynamicExpressionsPromises);
    }

    /**
     * Headers ignore the body-evaluation-disabled flag and are always evaluated. A null or empty
     * list counts 0.
     */
    private Promise<Integer> evaluateHeaders(final List<RequestHeaderTo> headers, final RepositoryDao repositoryDao) {
        if (Objects.isNullOrEmpty(headers)) {
            return Promises.of(0);
        }

        final List<Promise<Boolean>> dynamicExpressionsPromises = new ArrayList<Promise<Boolean>>();

        for (RequestHeaderTo header : headers) {
            // Disabled or null headers stay in the clone unevaluated and do not count.
            if (header == null || !header.isEnabled()) {
                continue;
            }

            if (!StringUtils.isBlank(header.getName())) {
                final String headerName = header.getName();
                dynamicExpressionsPromises.add(evaluate(header.getName(), repositoryDao).map(new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(final String evaluatedExpression) {
                        header.setName(evaluatedExpression);
                        // Name and value are counted separately, so a header whose name and value
                        // both change adds 2.
                        return !Objects.equals(headerName, evaluatedExpression);
                    }
                }));
            }

            if (!StringUtils.isBlank(header.getValue())) {
                final String headerValue = header.getValue();
                dynamicExpressionsPromises.add(evaluate(header.getValue(), repositoryDao).map(new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(final String evaluatedExpression) {
                        header.setValue(evaluatedExpression);
                        return !Objects.equals(headerValue, evaluatedExpression);
                    }
                }));
            }
        }

        return getNumberOfDynamicExpressions(dynamicExpressionsPromises);
    }

    /**
     * The URI is evaluated piece by piece. Scheme, host, path, fragment and each enabled query
     * parameter add one promise each.
     */
    private Promise<Integer> evaluateUri(final HttpRequestTo requestTo, final UriTo requestUri, final RepositoryDao repositoryDao) {
        if (requestUri == null) {
            return Promises.of(0);
        }

        final List<Promise<Boolean>> dynamicExpressionsPromises = new ArrayList<Promise<Boolean>>();

        // The scheme is read from the original request's URI, giving null when that URI is null.
        final UriSchemeTo originalScheme = FunctionalUtils.ifNotNull(requestTo.getUri(), new Function<UriTo, UriSchemeTo>() {
            @Override
            public UriSchemeTo apply(UriTo uri) {
                return uri.getScheme();
            }
        });

        // The clone's scheme is set to the original's scheme object before evaluation. Any
        // replacement from the callback below then lands on the clone.
        requestUri.setScheme(originalScheme);
        // Supported schemes are kept as they are. Only an unsupported scheme name is treated as an
        // expression to evaluate.
        if (originalScheme != null && !UriSchemeToImpl.isSupportedScheme(originalScheme)) {
            dynamicExpressionsPromises.add(evaluate(originalScheme.getName(), repositoryDao).map(new Function<String, Boolean>() {
                @Override
                public Boolean apply(final String evaluatedScheme) {
                    // If the name evaluates to a supported scheme, it is stored and always counts
                    // as dynamic.
                    if (UriSchemeToImpl.isSupportedScheme(evaluatedScheme)) {
                        requestUri.setScheme(UriSchemeToImpl.valueOf(evaluatedScheme));
                        return true;
                    } else {
                        // An evaluated name that is still unsupported clears the scheme. It counts
                        // as dynamic only if its text changed, and the final ensureSchemeIsSet
                        // step supplies a scheme afterwards.
                        requestUri.setScheme(null);
                        return !Objects.equals(evaluatedScheme, originalScheme.getName());
                    }
                }
            }));
        }

        // Blank host, path and fragment values are skipped. Each non-blank one is compared against
        // the original URI's value.
        if (!StringUtils.isBlank(requestUri.getHost())) {
            dynamicExpressionsPromises.add(evaluate(requestUri.getHost(), repositoryDao).map(new Function<String, Boolean>() {
                @Override
                public Boolean apply(final String evaluatedExpression) {
                    requestUri.setHost(evaluatedExpression);
                    return !Objects.equals(requestTo.getUri().getHost(), evaluatedExpression);
                }
            }));
        }

        if (!StringUtils.isBlank(requestUri.getPath())) {
            dynamicExpressionsPromises.add(evaluate(requestUri.getPath(), repositoryDao).map(new Function<String, Boolean>() {
                @Override
                public Boolean apply(final String evaluatedExpression) {
                    requestUri.setPath(evaluatedExpression);
                    return !Objects.equals(requestTo.getUri().getPath(), evaluatedExpression);
                }
            }));
        }

        if (!StringUtils.isBlank(requestUri.getFragment())) {
            dynamicExpressionsPromises.add(evaluate(requestUri.getFragment(), repositoryDao).map(new Function<String, Boolean>() {
                @Override
                public Boolean apply(final String evaluatedExpression) {
                    requestUri.setFragment(evaluatedExpression);
                    return !Objects.equals(requestTo.getUri().getFragment(), evaluatedExpression);
                }
            }));
        }

        // Query parameters need a query with a non-empty item list. Null, disabled or blank-named
        // parameters are left as they are.
        if (requestUri.getQuery() != null && !Objects.isNullOrEmpty(requestUri.getQuery().getItems())) {
            for (final UriQueryParamTo qp : requestUri.getQuery().getItems()) {
                if (qp == null || !qp.isEnabled() || StringUtils.isBlank(qp.getName())) {
                    continue;
                }

                // Name and value are evaluated together, and the pair counts as a single change
                // whichever of the two differs.
                dynamicExpressionsPromises.add(Promises.combine(evaluate(qp.getName(), repositoryDao), evaluate(qp.getValue(), repositoryDao), new Promises.CombineCallback<String, String, Boolean>() {
                    @Override
                    public Boolean on(String name, String value) {
                        // qp belongs to the clone but still holds its pre-evaluation text here,
                        // because the setters run after this comparison.
                        boolean isDynamic = !Objects.equals(qp.getName(), name) || !Objects.equals(qp.getValue(), value);
                        // Parameters already flagged as encoded keep the evaluated text as it is.
                        // Others are passed through encodeQueryString first.
                        if (qp.isEncoded()) {
                            qp.setName(name);
                            qp.setValue(value);
                        } else {
                            // If encoding yields no result, the unencoded evaluated text is stored
                            // instead.
                            qp.setName(Maybe.ofThrowable(encoder, name).orElse(name));
                            qp.setValue(Maybe.ofThrowable(encoder, value).orElse(value));
                        }
                        return isDynamic;
                    }
                }));
            }
        }

        // The scheme step runs only after every URI promise has resolved, so it sees the final
        // scheme, including one cleared by the callback above.
        return getNumberOfDynamicExpressions(dynamicExpressionsPromises).map(new Function<Integer, Integer>() {
            @Override
            public Integer apply(final Integer nbOfDynamicExpressions) {
                UriUtils.ensureSchemeIsSet(requestUri);
                return nbOfDynamicExpressions;
            }
        });
    }

    /**
     * Shared by the URI, header and body evaluators to turn per-value change flags into a count.
     * An empty list counts 0.
     */
    private Promise<Integer> getNumberOfDynamicExpressions(List<Promise<Boolean>> dynamicExpressionsPromises) {
        return Promises.all(dynamicExpressionsPromises).map(new Function<List<Boolean>, Integer>() {
            @Override
            public Integer apply(final List<Boolean> dynamicExpressions) {
                // Each true flag counts once, so [true, false, true] gives 2.
                return Sequence.of(dynamicExpressions).filter(new Predicate<Boolean>() {
                    @Override
                    public boolean test(Boolean isDynamic) {
                        return isDynamic;
                    }
                }).count();
            }
        });
    }
}

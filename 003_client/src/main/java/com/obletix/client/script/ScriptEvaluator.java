/*
 * Evaluates templated expressions by parsing them into tokens, resolving each expression part
 * against the selected environment's variables or repository entities, and splicing the resolved
 * text back into the original string. evaluate drives the flow: evaluateTokens starts one promise
 * per expression part, evaluateStatement chains a statement's parts left to right through
 * selections and registered script methods, and readFromRepo turns repository entities into
 * JSON-backed script values, including a request's last response. Results travel two ways: as
 * promise values and as text written onto the tokens themselves, which
 * buildExpressionResultFromTokensAndValues then reads. Many lookup failures resolve to empty
 * promises instead of rejecting.
 */
package com.obletix.client.script;

import com.obletix.client.async.Deferred;
import com.obletix.client.async.Promise;
import com.obletix.client.async.PromiseHandler;
import com.obletix.client.async.Promises;
import com.obletix.client.dao.EnvironmentsDao;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.function.Consumer;
import com.obletix.client.function.Function;
import com.obletix.client.function.Predicate;
import com.obletix.client.log.LogService;
import com.obletix.client.model.EntityTo;
import com.obletix.client.model.environment.EnvironmentTo;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.net.http.response.HttpResponseTo;
import com.obletix.client.net.response.ResponseBodyTo;
import com.obletix.client.platform.Base64;
import com.obletix.client.platform.CryptoApi;
import com.obletix.client.platform.RandomValueGenerator;
import com.obletix.client.platform.XPathApi;
import com.obletix.client.platform.blob.BlobReader;
import com.obletix.client.platform.json.JsonEngine;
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
import com.obletix.client.script.parser.impl.ScriptParserImpl;
import com.obletix.client.script.parser.token.ScriptToken;
import com.obletix.client.script.parser.token.ScriptTokenType;
import com.obletix.client.script.runtime.ScriptMethod;
import com.obletix.client.script.runtime.ScriptRuntime;
import com.obletix.client.script.runtime.ScriptValue;
import com.obletix.client.script.runtime.impl.JsonReferenceUtils;
import com.obletix.client.script.runtime.impl.RepositoryRecordReference;
import com.obletix.client.script.runtime.impl.RequestContainerJsonReference;
import com.obletix.client.script.runtime.impl.RequestJSONReference;
import com.obletix.client.script.runtime.impl.ResponseJSONReference;
import com.obletix.client.script.value.ScriptJsonValue;
import com.obletix.client.script.value.ScriptNumberValue;
import com.obletix.client.script.value.ScriptStringValue;
import com.obletix.client.utils.EnvironmentToHelper;
import com.obletix.client.utils.Holder;
import com.obletix.client.utils.MapBuilder;
import com.obletix.client.utils.Nullable;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;
import com.obletix.client.utils.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * Serves both as the service entry point and as the runtime (method lookup, repository reads)
 * passed as this to RequestJSONReference and RepositoryRecordReference.
 */
public class ScriptEvaluator implements RepositoryReader, ScriptService, ScriptRuntime {

    private final JsonEngine jsonEngine;
    private final BlobReader blobReader;
    private final LogService logService;
    /**
     * Maps a request entity id to a promise of that request's last response; a null return means
     * there is none, and readFromRepo then exposes only the request name.
     */
    private final Function<String, Promise<HttpResponseTo>> lastResponseProvider;
    /**
     * Loads a response body whose blob is not present yet; called only for a response body that
     * has no blob.
     */
    private final Function<ResponseBodyTo, Promise<ResponseBodyTo>> responseBodyProvider;
    /**
     * Registry of script methods by name, filled once in the constructor; "length" and "size" are
     * two names for separate LengthMethod instances.
     */
    private final Map<String, ScriptMethod> methods;

    /**
     * Keeps only the collaborators used directly here; Base64, CryptoApi, XPathApi and the random
     * generator are only handed to the registered methods.
     */
    public ScriptEvaluator(final Base64 base64, final CryptoApi cryptoApi, final JsonEngine jsonEngine, final XPathApi xpath,
                           final RandomValueGenerator randomValueGenerator, final BlobReader blobReader,
                           final LogService logService,
                           final Function<String, Promise<HttpResponseTo>> lastResponseProvider,
                           final Function<ResponseBodyTo, Promise<ResponseBodyTo>> responseBodyProvider) {
        this.jsonEngine = jsonEngine;
        this.blobReader = blobReader;
        this.logService = logService;
        this.lastResponseProvider = lastResponseProvider;
        this.responseBodyProvider = responseBodyProvider;
        this.methods = MapBuilder.<String, ScriptMethod>builder()
                .put("random", new RandomNumberMethod(randomValueGenerator))
                .put("uuid", new UUIDGeneratorMethod(jsonEngine))
                .put("jsonPath", new JsonPathMethod(jsonEngine))
                .put("string", new StringMethod(jsonEngine))
                .put("substring", new SubStringMethod(jsonEngine, logService))
                .put("base64", new Base64Method(base64, jsonEngine))
                .put("md5", new MD5Method(cryptoApi, jsonEngine))
                .put("hmac", new HMACMethod(cryptoApi, jsonEngine, logService))
                .put("concat", new ConcatMethod(jsonEngine))
                .put("lower", new LowerMethod(jsonEngine))
                .put("upper", new UpperMethod(jsonEngine))
                .put("timestamp", new TimestampMethod())
                .put("length", new LengthMethod(jsonEngine))
                .put("size", new LengthMethod(jsonEngine))
                .put("sha", new HashMethod(cryptoApi, jsonEngine, logService))
                .put("xPath", new XPathMethod(jsonEngine, xpath))
                .build();
    }

    @Override
    public ScriptMethod getMethod(final String name) {
        // Trims the name so whitespace around a method token still matches; an unknown name yields
        // null, which callers turn into an empty result, and a null name throws.
        return this.methods.get(name.trim());
    }

    @Override
    public Promise<Void> restore() {
        // There is no state to restore or suspend, so both lifecycle hooks resolve immediately.
        return Promises.of();
    }

    @Override
    public Promise<Void> suspend() {
        return Promises.of();
    }

    @Override
    public Promise<String> evaluate(final String expression, final EnvironmentsDao environmentsDao, final RepositoryDao repositoryDao) {
        // Parse & evaluate the expression
        if (StringUtils.isBlank(expression)) {
            // Blank input is returned unchanged without parsing.
            return Promises.<String>of(expression);
        }

        // The token list is kept because values are written onto these tokens during evaluation
        // and read back when the result is built.
        final List<ScriptToken> tokens = new ScriptParserImpl().parse(expression);

        // The resolved values only decide whether anything was evaluated; the output text comes
        // from the values written onto the tokens.
        return evaluateTokens(tokens, environmentsDao, repositoryDao).map(new Function<List<ScriptValue>, String>() {
            @Override
            public String apply(final List<ScriptValue> values) {
                return buildExpressionResultFromTokensAndValues(expression,
                        tokens, values);
            }
        }).recoverOnReject(new PromiseHandler<Throwable>() {
            @Override
            public Object on(@Nullable final Throwable error) {
                // Any rejection during evaluation is logged and the unmodified expression is
                // returned, so a failing expression shows up as written.
                logService.error(error.getMessage(), error);
                return expression;
            }
        });
    }

    @Override
    public Promise<ScriptValue> getVariable(final String path, final EnvironmentsDao environmentsDao, final RepositoryDao repositoryDao) {
        // A blank path resolves to an empty value without touching either DAO.
        if (StringUtils.isBlank(path)) {
            return Promises.of();
        }
        return environmentsDao.readSelected().flatMap(new Function<EnvironmentTo, Promise<ScriptValue>>() {
            @Override
            public Promise<ScriptValue> apply(final EnvironmentTo selectedEnvironment) {
                // variables of the selected environment take precedence over repository entries
                if (selectedEnvironment != null) {
                    // Environment variables are tried first; only when no environment is selected
                    // or expandVariables yields null is the repository consulted, at top level
                    // with no parent.
                    final String computedValue = EnvironmentToHelper.expandVariables(selectedEnvironment.getVariables(),
                            path);
                    if (computedValue != null) {
                        final ScriptValue scriptStringValue = new ScriptStringValue(computedValue, jsonEngine);
                        return Promises.of(scriptStringValue);
                    }
                }
                return readFromRepo(path, null, repositoryDao, environmentsDao);
            }
        }).recoverOnReject(new PromiseHandler<Throwable>() {
            @Override
            public Object on(@Nullable final Throwable error) {
                // Lookup failures become a null value rather than a rejection, so one missing
                // variable does not fail the whole expression.
                return null;
            }
        });
    }

    /**
     * Selects the top-level tokens that carry something to evaluate; all other tokens are copied
     * from their source text.
     */
    private static final Predicate<ScriptToken> EXPRESSION_TOKEN_FILTER = new Predicate<ScriptToken>() {
        @Override
        public boolean test(final ScriptToken token) {
            return token.getType() == ScriptTokenType.Expression;
        }
    };
    /**
     * Within an expression, keeps legacy context parts and statements that have at least one
     * child, since an empty statement evaluates to nothing.
     */
    private static final Predicate<ScriptToken> LEGACY_CONTENT_OR_NON_EMPTY_STATEMENT_FILTER = new Predicate<ScriptToken>() {
        @Override
        public boolean test(final ScriptToken token) {
            return token.getType() == ScriptTokenType.LegacyContext
                    || (token.getType() == ScriptTokenType.Statement
                    && !Objects.isNullOrEmpty(token.getChildren())
            );
        }
    };

    private Promise<List<ScriptValue>> evaluateTokens(final List<ScriptToken> tokens,
                                                      final EnvironmentsDao environmentsDao,
                                                      final RepositoryDao repositoryDao) {
        // Null or empty token lists resolve to an empty value, which
        // buildExpressionResultFromTokensAndValues treats as a reason to return the expression
        // unchanged.
        if (Objects.isNullOrEmpty(tokens)) {
            return Promises.of();
        }
        //get all the gets and process it, replacing in tokens the results
        final List<Promise<ScriptValue>> tokensResolution = Sequence.of(tokens)
                .omitNulls()
                .filter(EXPRESSION_TOKEN_FILTER)
                .flatMap(new Function<ScriptToken, Iterable<Promise<ScriptValue>>>() {
                    @Override
                    public Iterable<Promise<ScriptValue>> apply(final ScriptToken token) {
                        return Sequence.of(token.getChildren())
                                .omitNulls()
                                .filter(LEGACY_CONTENT_OR_NON_EMPTY_STATEMENT_FILTER)
                                .map(new Function<ScriptToken, Promise<ScriptValue>>() {
                                    @Override
                                    public Promise<ScriptValue> apply(final ScriptToken part) {
                                        // Legacy parts are treated as a plain variable path;
                                        // statements go through the full chained evaluation.
                                        if (part.getType() == ScriptTokenType.LegacyContext) {
                                            return getVariable(part.getValue(), environmentsDao, repositoryDao)
                                                    .doOnResolve(tokenValueSetter(token));
                                        }
                                        return evaluateStatement(part, environmentsDao, repositoryDao)
                                                .doOnResolve(tokenValueSetter(token));
                                    }
                                }).toList();
                    }
                })
                .toList();
        // Waits for every part; with no expression tokens the list is empty and the caller returns
        // the expression unchanged.
        return Promises.all(tokensResolution);
    }

    /**
     * Builds the callback that records a resolved value's text on a token; a null value clears it,
     * so the token later falls back to its source text.
     */
    private Consumer<ScriptValue> tokenValueSetter(final ScriptToken token) {
        return new Consumer<ScriptValue>() {

            @Override
            public void consume(final ScriptValue value) {
                token.setValue(value != null ? value.toString() : null);
            }
        };
    }

    private Promise<ScriptValue> evaluateStatement(ScriptToken statement, final EnvironmentsDao environmentsDao, final RepositoryDao repositoryDao) {
        // A null statement or one without children evaluates to nothing.
        if (statement == null || Objects.isNullOrEmpty(statement.getChildren())) {
            return Promises.of();
        }

        final List<ScriptToken> statementParts = Sequence.of(statement.getChildren())
                .omitNulls()
                .toList();
        // The first part supplies the starting value (variable, literal, number or method call);
        // an unsupported first part type gives null here and the statement yields nothing.
        Promise<ScriptValue> promise = doStatementItem(statementParts.iterator().next(), environmentsDao, repositoryDao);
        if (promise == null) {
            return Promises.of();
        }
        // Each following part transforms the previous value, e.g. parts Reference "user",
        // Reference "name", Method "upper" look up user, select name on it, then run upper with
        // that value as receiver.
        for (int i = 1; i < statementParts.size(); i++) {
            final ScriptToken nextItem = statement.getChildren().get(i);
            switch (nextItem.getType()) {
                // Property access on a null previous value stops the chain with an empty result.
                case String:
                case Reference:
                    promise = promise.flatMap(new Function<ScriptValue, Promise<ScriptValue>>() {
                        @Override
                        public Promise<ScriptValue> apply(final ScriptValue scriptValue) {
                            if (scriptValue == null) {
                                return Promises.of();
                            }
                            return scriptValue.select(nextItem.getValue());
                        }
                    });
                    break;
                // Index access selects by the token's own value first, then applies each bracketed
                // child statement as a further index.
                case IndexReference:
                    promise = promise.flatMap(new Function<ScriptValue, Promise<ScriptValue>>() {
                        @Override
                        public Promise<ScriptValue> apply(final ScriptValue previousValue) {
                            return previousValue == null ? Promises.<ScriptValue>of() : previousValue.select(nextItem.getValue());
                        }
                    });
                    promise = promise.flatMap(resolveChildrenScriptValues(nextItem, environmentsDao, repositoryDao));
                    break;
                // An unknown method name ends the whole statement with an empty result at once,
                // before any earlier part has resolved.
                case Method:
                    final ScriptMethod method = getMethod(nextItem.getValue());
                    if (method == null) {
                        return Promises.of();
                    }
                    promise = promise.flatMap(new Function<ScriptValue, Promise<ScriptValue>>() {
                        @Override
                        public Promise<ScriptValue> apply(final ScriptValue prevValue) {
                            if (prevValue == null) {
                                return Promises.of();
                            }
                            return executeMethod(method, prevValue, nextItem, environmentsDao, repositoryDao);
                        }
                    });
                    break;
                // Any other part type discards the chain built so far.
                default:
                    return Promises.of();
            }
        }
        if (promise == null) {
            return Promises.of();
        }
        return promise;
    }

    private Promise<ScriptValue> doStatementItem(final ScriptToken scriptToken,
                                                 final EnvironmentsDao environmentsDao,
                                                 final RepositoryDao repositoryDao) {
        if (scriptToken == null) {
            return Promises.of();
        }

        // Numbers that fit in a long become number values; on NumberFormatException the error is
        // logged and the token falls through to the String handling below, so a 25-digit literal
        // is looked up as a variable and otherwise kept as text.
        if (scriptToken.getType() == ScriptTokenType.Number) {
            try {
                final ScriptValue value = new ScriptNumberValue(Long.valueOf(scriptToken.getValue()));
                return Promises.of(value);
            } catch (final NumberFormatException ignored) {
                logService.error(StringUtils.format("Provided number %s is not a valid long",
                        scriptToken.getValue()), ignored);
            }
        }
        switch (scriptToken.getType()) {
            case String:
            case Number:
                // Strings and unparseable numbers are first treated as variable names, falling
                // back to the literal text when no variable resolves.
                return getVariable(scriptToken.getValue(), environmentsDao, repositoryDao)
                        .map(new Function<ScriptValue, ScriptValue>() {
                            @Override
                            public ScriptValue apply(final ScriptValue originalValue) {
                                return originalValue == null ? new ScriptStringValue(scriptToken.getValue(),
                                        jsonEngine) : originalValue;
                            }
                        });
            case Reference:
                // References have no literal fallback, so a missing variable stays null.
                return getVariable(scriptToken.getValue(), environmentsDao, repositoryDao);
            case IndexReference:
                return getVariable(scriptToken.getValue(), environmentsDao, repositoryDao)
                        .flatMap(resolveChildrenScriptValues(scriptToken, environmentsDao, repositoryDao));
            // A method at the start of a statement runs with a null receiver; an unknown name
            // falls through to the default case and returns null.
            case Method:
                final ScriptMethod method = getMethod(scriptToken.getValue());
                if (method != null) {
                    return executeMethod(method, null, scriptToken, environmentsDao, repositoryDao);
                }
            default:
                return null;
        }

    }

    /**
     * Returns a step that applies each child statement of an index token as a successive
     * selection, e.g. children evaluating to 0 and then 1 select "0" on the value and then "1" on
     * that result.
     */
    private Function<ScriptValue, Promise<ScriptValue>> resolveChildrenScriptValues(final ScriptToken scriptToken, final EnvironmentsDao environmentsDao, final RepositoryDao repositoryDao) {
        return new Function<ScriptValue, Promise<ScriptValue>>() {
            @Override
            public Promise<ScriptValue> apply(final ScriptValue value) {
                if (value == null) {
                    // A null container passes null on instead of a promise.
                    return null;
                }
                Promise<ScriptValue> promise = Promises.of(value);
                if (!Objects.isNullOrEmpty(scriptToken.getChildren())) {
                    for (final ScriptToken token : scriptToken.getChildren()) {
                        // Captures the container reached so far so the selection step can use it
                        // once the child's value resolves.
                        final Holder<ScriptValue> previousChildrenTokenValue = Holder.empty();
                        // The child statement is evaluated while this chain is built, not after
                        // the previous selection resolves; its text is also written onto the child
                        // token.
                        promise = promise.assignTo(previousChildrenTokenValue)
                                .flatMap(
                                        evaluateStatement(token, environmentsDao, repositoryDao)
                                                .doOnResolve(tokenValueSetter(token))
                                )
                                .flatMap(new Function<ScriptValue, Promise<ScriptValue>>() {
                                    @Override
                                    public Promise<ScriptValue> apply(final ScriptValue input) {
                                        // When either the index or the container is null the
                                        // container is passed on unchanged, so an unresolved index
                                        // leaves the value as it was.
                                        if (input == null || previousChildrenTokenValue.value == null) {
                                            return Promises.of(previousChildrenTokenValue.value);
                                        }
                                        return previousChildrenTokenValue.value.select(input.toString());
                                    }
                                });
                    }
                }
                return promise;
            }
        };
    }

    @Override
    public Promise<ScriptValue> readFromRepo(final String path, final EntityTo parent, final RepositoryDao repositoryDao, final EnvironmentsDao environmentsDao) {
        // Blank paths resolve to an empty value without a lookup.
        if (StringUtils.isBlank(path)) {
            return Promises.of();
        }
        // The entity is looked up synchronously; an unknown path resolves to an empty value.
        final EntityTo entity = getEntityFromRepository(path, parent, repositoryDao);
        if (entity == null) {
            return Promises.of();
        }
        switch (entity.getType()) {
            // A request becomes a JSON container holding its name, its request data and, when
            // available, its last response with headers, status and body text.
            case Request:
                final RequestContainerJsonReference requestContainerJsonReference =
                        new RequestContainerJsonReference(jsonEngine.newJsonObject(), jsonEngine);
                requestContainerJsonReference.setName(entity.getName());
                final Promise<HttpResponseTo> lastResponse = lastResponseProvider.apply(entity.getId());
                // Without a last-response promise the container carries only the name.
                if (lastResponse == null) {
                    final ScriptValue value = new ScriptJsonValue(requestContainerJsonReference.asJSON(),
                            jsonEngine);
                    return Promises.of(value);
                }
                final Holder<ResponseJSONReference> responseReferenceHolder = Holder.empty();
                // Request entities are cast to HttpRequestTo to read method, headers, URI and
                // body.
                final HttpRequestTo requestTo = (HttpRequestTo) entity;
                // The request part is built and attached to the container first, then the chain
                // continues with the last-response promise.
                return RequestJSONReference.create(jsonEngine, this,
                        environmentsDao, repositoryDao, requestTo.getMethod(), requestTo.getHeaders(),
                        requestTo.getUri(), requestTo.getBody())
                        .doOnResolve(new Consumer<RequestJSONReference>() {
                            @Override
                            public void consume(final RequestJSONReference requestJsonReference) {
                                requestContainerJsonReference.setRequest(requestJsonReference);
                            }
                        })
                        .flatMap(lastResponse)
                        .flatMap(new Function<HttpResponseTo, Promise<ResponseBodyTo>>() {
                            @Override
                            public Promise<ResponseBodyTo> apply(final HttpResponseTo result) {
                                // Created before the null check so that a resolved but absent
                                // response still leaves an empty response object for the final
                                // step to attach; if an earlier step rejects, the holder stays
                                // null.
                                responseReferenceHolder.value =
                                        new ResponseJSONReference(jsonEngine.newJsonObject(),
                                                jsonEngine);

                                if (result == null) {
                                    return Promises.of();
                                }
                                // Headers are copied for every response that exists; status only
                                // when the response has one.
                                responseReferenceHolder.value.root.put("headers",
                                        JsonReferenceUtils.getHeaders(jsonEngine, result.getHeaders()));

                                if (result.getStatus() != null) {
                                    responseReferenceHolder.value.setStatus(result.getStatus().getCode(),
                                            result.getStatus().getMessage());
                                }
                                // A response without a body skips blob reading.
                                if (result.getBody() == null) {
                                    return Promises.of();
                                }
                                // A body whose blob is not loaded yet is fetched through
                                // responseBodyProvider before reading.
                                if (result.getBody().getBlob() == null) {
                                    return (Promise<ResponseBodyTo>) responseBodyProvider.apply(result.getBody());
                                }
                                return Promises.of(result.getBody());
                            }
                        })
                        .flatMap(new Function<ResponseBodyTo, Promise<String>>() {
                            @Override
                            public Promise<String> apply(final ResponseBodyTo responseBodyTo) {
                                // With no body there is no blob to read as text.
                                if (responseBodyTo == null) {
                                    return Promises.of();
                                }
                                return blobReader.readAsText(responseBodyTo.getBlob());
                            }
                        })
                        .map(new Function<String, ScriptValue>() {
                            @Override
                            public ScriptValue apply(final String readBlob) {
                                // The body text is stored as read, and the container JSON becomes
                                // the statement's value.
                                responseReferenceHolder.value.setBody(readBlob);
                                return new ScriptJsonValue(requestContainerJsonReference.asJSON(),
                                        jsonEngine);
                            }
                        })
                        .recoverOnReject(new PromiseHandler<Throwable>() {
                            @Override
                            public Object on(@Nullable final Throwable error) {
                                return new ScriptJsonValue(
                                        requestContainerJsonReference.asJSON(),
                                        jsonEngine);
                            }
                        })
                        .doFinally(new Consumer<Deferred<ScriptValue>>() {
                            @Override
                            public void consume(final Deferred<ScriptValue> deferred) {
                                requestContainerJsonReference.setResponse(responseReferenceHolder.value);
                            }
                        });
            // Services, projects and scenarios are wrapped, together with this evaluator and both
            // DAOs, as record references.
            case Service:
            case Project:
            case Scenario:
                final ScriptValue reference =
                        new RepositoryRecordReference(this,
                                entity, environmentsDao, repositoryDao);
                return Promises.of(reference);
        }
        // Any other entity type resolves to an empty value.
        return Promises.of();
    }

    /**
     * Finds an entity by path under the given parent's id, or at top level when parent is null;
     * protected so subclasses can change the lookup.
     */
    protected EntityTo getEntityFromRepository(final String path, final EntityTo parent, final RepositoryDao repositoryDao) {
        return repositoryDao.findSync(path, parent == null ? null : parent.getId());
    }

    private Promise<ScriptValue> executeMethod(final ScriptMethod method, final ScriptValue value, final ScriptToken arguments, final EnvironmentsDao environmentsDao, final RepositoryDao repositoryDao) {
        // Each argument child is evaluated as a full statement with its text written back onto the
        // argument token; the method runs once all arguments resolve, with value as receiver (null
        // when the method starts the statement).
        return Promises.all(Sequence.of(arguments.getChildren())
                .map(new Function<ScriptToken, Promise<ScriptValue>>() {
                    @Override
                    public Promise<ScriptValue> apply(final ScriptToken argToken) {
                        return evaluateStatement(argToken, environmentsDao, repositoryDao)
                                .doOnResolve(tokenValueSetter(argToken));
                    }
                }).toList())
                .flatMap(new Function<List<ScriptValue>, Promise<ScriptValue>>() {
                    @Override
                    public Promise<ScriptValue> apply(final List<ScriptValue> arguments) {
                        return method.execute(value, arguments);
                    }
                });
    }

    private String buildExpressionResultFromTokensAndValues(final String expression,
                                                            final List<ScriptToken> tokens,
                                                            final List<ScriptValue> values) {
        // Null or empty values mean nothing was evaluated, so the expression is returned as
        // written.
        if (Objects.isNullOrEmpty(values)) {
            return expression;
        }
        final StringBuilder output = new StringBuilder();
        // Rebuilds the text in token order, e.g. a plain token with source "Hi " followed by an
        // expression token whose value was set to "Bob" gives "Hi Bob", while an expression whose
        // value stayed null contributes its source text unchanged.
        for (final ScriptToken token : tokens) {
            switch (token.getType()) {
                case Expression:
                    final String value = token.getValue();
                    if (value != null) {
                        output.append(value);
                    } else {
                        output.append(token.getSource());
                    }
                    break;
                default:
                    output.append(token.getSource());
            }
        }
        return output.toString();
    }
}

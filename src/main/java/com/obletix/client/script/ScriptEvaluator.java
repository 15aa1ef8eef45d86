/*
 * Expands the script expressions in a string: it parses the text into tokens, resolves each
 * Expression token asynchronously and splices the results back in. Each result is written onto its
 * token by setValue, and the output is rebuilt from those token values, so the token list is the
 * state shared by evaluation and rebuilding. A statement is a chain whose first part yields a
 * literal, a variable or a method result, and whose later parts select, index or call methods on
 * the value so far. Variables come from the selected environment first, then from the repository
 * via readFromRepo.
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
import com.obletix.client.script.parser.impl.ScriptParserImpl;
import com.obletix.client.script.parser.token.ScriptToken;
import com.obletix.client.script.parser.token.ScriptTokenType;
import com.obletix.client.script.runtime.ScriptMethod;
import com.obletix.client.script.runtime.ScriptRuntime;
import com.obletix.client.script.runtime.ScriptValue;
import com.obletix.client.script.runtime.impl.RepositoryRecordReference;
import com.obletix.client.script.runtime.impl.RequestContainerJsonReference;
import com.obletix.client.script.runtime.impl.RequestJSONReference;
import com.obletix.client.script.runtime.impl.ResponseJSONReference;
import com.obletix.client.script.value.ScriptJsonValue;
import com.obletix.client.script.value.ScriptNumberValue;
import com.obletix.client.script.value.ScriptStringValue;
import com.obletix.client.utils.BlobUtils;
import com.obletix.client.utils.EnvironmentToHelper;
import com.obletix.client.utils.Holder;
import com.obletix.client.utils.MapBuilder;
import com.obletix.client.utils.Nullable;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;
import com.obletix.client.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class ScriptEvaluator implements RepositoryReader, ScriptService, ScriptRuntime {

    /**
     * Only top-level Expression tokens are evaluated; every other token is copied back by its
     * source text when the result string is rebuilt.
     */
    private static final Predicate<ScriptToken> EXPRESSION_TOKEN_FILTER = new Predicate<ScriptToken>() {
        @Override
        public boolean test(final ScriptToken scriptToken) {
            return scriptToken.getType() == ScriptTokenType.Expression;
        }
    };

    /**
     * Keeps legacy-context parts and statements that have at least one child; an empty statement
     * yields no promise, so it never writes a value onto its enclosing Expression token.
     */
    private static final Predicate<ScriptToken> LEGACY_CONTENT_OR_NON_EMPTY_STATEMENT_FILTER = new Predicate<ScriptToken>() {
        @Override
        public boolean test(final ScriptToken scriptToken) {
            return scriptToken.getType() == ScriptTokenType.LegacyContext ||
                   (scriptToken.getType() == ScriptTokenType.Statement && !Objects.isNullOrEmpty(scriptToken.getChildren()));
        }
    };

    private final JsonEngine jsonEngine;
    private final BlobReader blobReader;
    private final LogService logService;
    /**
     * Maps a request entity id to a promise of its last HTTP response; a null return means none is
     * known, and readFromRepo then exposes only the request's name.
     */
    private final Function<String, Promise<HttpResponseTo>> lastResponseProvider;
    /**
     * Loads the content of a response body that arrived without a blob, before readFromRepo reads
     * it as text.
     */
    private final Function<ResponseBodyTo, Promise<ResponseBodyTo>> responseBodyProvider;
    /**
     * Script-callable methods keyed by name, filled once in the constructor and read only through
     * getMethod.
     */
    private final Map<String, ScriptMethod> methods;

    /**
     * The base64, crypto and random-value services are handed to the method objects only and are
     * not kept as fields.
     */
    public ScriptEvaluator(final Base64 base64,
                           final CryptoApi cryptoApi,
                           final JsonEngine jsonEngine,
                           final RandomValueGenerator randomValueGenerator,
                           final BlobReader blobReader,
                           final LogService logService,
                           final Function<String, Promise<HttpResponseTo>> lastResponseProvider,
                           final Function<ResponseBodyTo, Promise<ResponseBodyTo>> responseBodyProvider) {
        this.jsonEngine = jsonEngine;
        this.blobReader = blobReader;
        this.logService = logService;
        this.lastResponseProvider = lastResponseProvider;
        this.responseBodyProvider = responseBodyProvider;
        // Keys are the names scripts use to call methods; length and size map to two LengthMethod
        // instances built the same way.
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
                .build();
    }

    /**
     * Trims the name so whitespace around a method call in the source still matches a key; an
     * unknown name returns null, which both statement evaluators treat as no value. The name must
     * not be null, since trim is called on it.
     */
    @Override
    public ScriptMethod getMethod(final String methodName) {
        return methods.get(methodName.trim());
    }

    /**
     * Resolves at once: the evaluator keeps no state beyond its final fields, so there is nothing
     * to reload.
     */
    @Override
    public Promise<Void> restore() {
        return Promises.of();
    }

    /**
     * Resolves at once, for the same reason as restore; nothing needs saving.
     */
    @Override
    public Promise<Void> suspend() {
        return Promises.of();
    }

    /**
     * Blank input is returned as is, without parsing. Otherwise the tokens are evaluated, each
     * resolved value lands on its token, and the map step rebuilds the text from those tokens. Any
     * rejection is logged and the caller gets the original expression back, so evaluation never
     * fails outward.
     */
    @Override
    public Promise<String> evaluate(final String expression,
                                    final EnvironmentsDao environmentsDao,
                                    final RepositoryDao repositoryDao) {
        if (StringUtils.isBlank(expression)) {
            return Promises.of(expression);
        }

        // The same token list is captured by the map step below, because evaluation stores results
        // on these token objects rather than in the returned value list.
        final List<ScriptToken> tokens = new ScriptParserImpl().parse(expression);
        return evaluateTokens(tokens, environmentsDao, repositoryDao)
                .map(new Function<List<ScriptValue>, String>() {
                    @Override
                    public String apply(final List<ScriptValue> scriptValues) {
                        return buildExpressionResultFromTokensAndValues(expression,
                                                                        tokens,
                                                                        scriptValues);
                    }
                })
                .recoverOnReject(new PromiseHandler<Throwable>() {
                    @Nullable
                    @Override
                    public Object on(@Nullable final Throwable error) {
                        logService.error(error.getMessage(), error);
                        return expression;
                    }
                });
    }

    /**
     * Resolves a name to a value, trying the selected environment's variables first and the
     * repository second. A blank path, a missing entry or any rejection along the way resolves to
     * null, so a missing variable never fails a statement.
     */
    @Override
    public Promise<ScriptValue> getVariable(final String path,
                                            final EnvironmentsDao environmentsDao,
                                            final RepositoryDao repositoryDao) {
        if (StringUtils.isBlank(path)) {
            return Promises.of();
        }

        return environmentsDao.readSelected()
                .flatMap(new Function<EnvironmentTo, Promise<ScriptValue>>() {
                    @Override
                    public Promise<ScriptValue> apply(final EnvironmentTo selectedEnvironment) {
                        final String computedValue;
                        // computedValue is assigned only when an environment is selected; the
                        // short-circuit keeps expandVariables from running on a null environment,
                        // and a null expansion falls through to the repository.
                        if (selectedEnvironment != null &&
                            (computedValue = EnvironmentToHelper.expandVariables(selectedEnvironment.getVariables(), path)) != null) {
                            final ScriptValue scriptStringValue = new ScriptStringValue(computedValue,
                                                                                        jsonEngine);
                            return Promises.of(scriptStringValue);
                        }

                        return readFromRepo(path, null, repositoryDao, environmentsDao);
                    }
                })
                .recoverOnReject(new PromiseHandler<Throwable>() {
                    @Nullable
                    @Override
                    public Object on(@Nullable final Throwable error) {
                        // Swallows the error: an unresolved variable becomes null, and callers
                        // such as doStatementItem then fall back to the literal text or to no
                        // value.
                        return null;
                    }
                });
    }

    /**
     * Builds one promise per qualifying child of every Expression token and combines them. A null
     * or empty token list resolves with no value, which makes the rebuild return the expression
     * unchanged.
     */
    private Promise<List<ScriptValue>> evaluateTokens(final List<ScriptToken> tokens,
                                                      final EnvironmentsDao environmentsDao,
                                                      final RepositoryDao repositoryDao) {
        if (Objects.isNullOrEmpty(tokens)) {
            return Promises.of();
        }

        List<Promise<ScriptValue>> tokensResolution = Sequence.of(tokens)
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
                                        // Each child writes onto the parent Expression token, not
                                        // onto itself, so an expression with several children
                                        // keeps whichever value was set last.
                                        if (part.getType() == ScriptTokenType.LegacyContext) {
                                            return getVariable(part.getValue(), environmentsDao, repositoryDao)
                                                    .doOnResolve(tokenValueSetter(token));
                                        } else {
                                            return evaluateStatement(part, environmentsDao, repositoryDao)
                                                    .doOnResolve(tokenValueSetter(token));
                                        }
                                    }
                                })
                                .toList();
                    }
                })
                .toList();

        return Promises.all(tokensResolution);
    }

    /**
     * Stores the value's string form on the token; a null value sets null, which makes the rebuild
     * fall back to the token's source text.
     */
    private Consumer<ScriptValue> tokenValueSetter(final ScriptToken token) {
        return new Consumer<ScriptValue>() {
            @Override
            public void consume(@Nullable final ScriptValue value) {
                token.setValue(value != null ? value.toString() : null);
            }
        };
    }

    /**
     * Evaluates a chain of parts from left to right: the first part gives the starting value, and
     * each later part is applied to the previous result via flatMap, so a step runs only after the
     * one before it resolves. A null statement, or one without children, resolves with no value.
     */
    private Promise<ScriptValue> evaluateStatement(final ScriptToken statement,
                                                   final EnvironmentsDao environmentsDao,
                                                   final RepositoryDao repositoryDao) {
        if (statement == null || Objects.isNullOrEmpty(statement.getChildren())) {
            return Promises.of();
        }

        final List<ScriptToken> statementParts = Sequence.of(statement.getChildren())
                .omitNulls()
                .toList();

        // A null from doStatementItem means the first part has an unsupported type or names an
        // unknown method, and the whole statement then yields no value.
        Promise<ScriptValue> promise = doStatementItem(statementParts.iterator().next(),
                                                       environmentsDao,
                                                       repositoryDao);
        if (promise == null) {
            return Promises.of();
        }

        for (int i = 1; i < statementParts.size(); i++) {
            final ScriptToken nextItem = statement.getChildren().get(i);
            switch (nextItem.getType()) {
                // String and Reference parts select a named member of the previous value. For a
                // Reference env followed by a Reference host, this resolves env and then selects
                // host on it. A null previous value stays null down the chain.
                case String:
                case Reference: {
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
                }

                // Selects the member named by the token, then evaluates the token's child
                // statements and uses each result as a further selection key.
                case IndexReference: {
                    promise = promise
                            .flatMap(new Function<ScriptValue, Promise<ScriptValue>>() {
                                @Override
                                public Promise<ScriptValue> apply(@Nullable final ScriptValue previousValue) {
                                    return previousValue == null
                                           ? Promises.<ScriptValue>of()
                                           : previousValue.select(nextItem.getValue());
                                }
                            })
                            .flatMap(resolveChildrenScriptValues(nextItem, environmentsDao, repositoryDao));
                    break;
                }

                case Method: {
                    // The method is looked up now, while the chain is built, so an unknown name
                    // discards all earlier parts and ends the statement with no value at once.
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
                            // The previous value becomes the method's receiver; the token's
                            // children are its arguments.
                            return executeMethod(method, prevValue, nextItem, environmentsDao, repositoryDao);
                        }
                    });
                    break;
                }

                // Any other part type, Number included, ends the statement with no value.
                default:
                    return Promises.of();
            }
        }

        if (promise == null) {
            return Promises.of();
        }

        return promise;
    }

    /**
     * Resolves the first part of a statement, returning null rather than a promise when the type
     * has no handling or the method is unknown.
     */
    private Promise<ScriptValue> doStatementItem(final ScriptToken scriptToken,
                                                 final EnvironmentsDao environmentsDao,
                                                 final RepositoryDao repositoryDao) {
        if (scriptToken == null) {
            return Promises.of();
        }

        // Number tokens are parsed as long values; a parse failure is logged and falls through to
        // the switch, where Number is handled like String. For example, 42 yields the number 42,
        // while 4.2 is looked up as a variable and, if absent, becomes the string 4.2.
        if (scriptToken.getType() == ScriptTokenType.Number) {
            try {
                final ScriptValue value = new ScriptNumberValue(Long.valueOf(scriptToken.getValue()));
                return Promises.of(value);
            } catch (final NumberFormatException exception) {
                logService.error(StringUtils.format("Provided number %s is not a valid long", scriptToken.getValue()), exception);
            }
        }

        switch (scriptToken.getType()) {
            // A matching variable wins; otherwise the token's own text becomes a string value, so
            // an unmatched name acts as a literal.
            case String:
            case Number:
                return getVariable(scriptToken.getValue(), environmentsDao, repositoryDao)
                        .map(new Function<ScriptValue, ScriptValue>() {
                            @Override
                            public ScriptValue apply(final ScriptValue originalValue) {
                                return originalValue == null
                                       ? new ScriptStringValue(scriptToken.getValue(), jsonEngine)
                                       : originalValue;
                            }
                        });

            // References have no literal fallback: a missing variable yields null.
            case Reference:
                return getVariable(scriptToken.getValue(), environmentsDao, repositoryDao);

            // Resolves the variable, then applies the token's child statements as successive
            // selection keys.
            case IndexReference:
                return getVariable(scriptToken.getValue(), environmentsDao, repositoryDao)
                        .flatMap(resolveChildrenScriptValues(scriptToken, environmentsDao, repositoryDao));

            // Called without a receiver, so the method gets null as its value; an unknown name
            // leaves the switch and returns null.
            case Method:
                final ScriptMethod method = getMethod(scriptToken.getValue());
                if (method != null) {
                    return executeMethod(method, null, scriptToken, environmentsDao, repositoryDao);
                }
        }

        return null;
    }

    /**
     * Builds the step that applies an index token's child statements, in order, as selection keys.
     * For a value v whose children evaluate to items and 0, the result is v.select(items),
     * followed by select(0) on that result. A null input returns a null promise rather than a
     * resolved one.
     */
    private Function<ScriptValue, Promise<ScriptValue>> resolveChildrenScriptValues(final ScriptToken scriptToken,
                                                                                    final EnvironmentsDao environmentsDao,
                                                                                    final RepositoryDao repositoryDao) {
        return new Function<ScriptValue, Promise<ScriptValue>>() {
            @Override
            public Promise<ScriptValue> apply(@Nullable final ScriptValue value) {
                if (value == null) {
                    return null;
                }
                Promise<ScriptValue> promise = Promises.of(value);
                if (!Objects.isNullOrEmpty(scriptToken.getChildren())) {
                    // Each child's evaluateStatement call runs while this loop builds the chain,
                    // so all child statements start at once; only the selections wait for one
                    // another.
                    for (final ScriptToken token : scriptToken.getChildren()) {
                        // A fresh holder per child captures the value selected so far, which the
                        // selection step below reads once the child's key resolves.
                        final Holder<ScriptValue> previousChildrenTokenValue = Holder.empty();
                        promise = promise.assignTo(previousChildrenTokenValue)
                                .flatMap(evaluateStatement(token, environmentsDao, repositoryDao)
                                                 .doOnResolve(tokenValueSetter(token)))
                                .flatMap(new Function<ScriptValue, Promise<ScriptValue>>() {
                                    @Override
                                    public Promise<ScriptValue> apply(final ScriptValue input) {
                                        // A key that resolves to null, or a null value so far,
                                        // passes that value through unchanged, so an unresolvable
                                        // key is skipped rather than clearing the result.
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

    /**
     * Looks up a repository entity by path under the given parent. Project, Service and Scenario
     * entities become references that use this evaluator for nested lookups. A Request becomes a
     * JSON container holding its name, request and last response. A blank path, a missing entity
     * or any other type resolves with no value.
     */
    @Override
    public Promise<ScriptValue> readFromRepo(final String path,
                                             final EntityTo parent,
                                             final RepositoryDao repositoryDao,
                                             final EnvironmentsDao environmentsDao) {
        if (StringUtils.isBlank(path)) {
            return Promises.of();
        }

        return repositoryDao.find(path, parent).flatMap(new Function<EntityTo, Promise<ScriptValue>>() {
            @Override
            public Promise<ScriptValue> apply(final EntityTo entity) {
                if (entity == null) {
                    return Promises.of();
                }

                switch (entity.getType()) {
                    case Project:
                    case Service:
                    case Scenario: {
                        final ScriptValue reference = new RepositoryRecordReference(ScriptEvaluator.this,
                                                                                    entity,
                                                                                    environmentsDao,
                                                                                    repositoryDao);
                        return Promises.of(reference);
                    }

                    case Request: {
                        final RequestContainerJsonReference requestContainerJsonReference = new RequestContainerJsonReference(
                                jsonEngine.newJsonObject(),
                                jsonEngine);
                        requestContainerJsonReference.setName(entity.getName());

                        // With no known last response, the container holds only the request name;
                        // the request itself is not built.
                        final Promise<HttpResponseTo> lastResponse = lastResponseProvider.apply(entity.getId());
                        if (lastResponse == null) {
                            final ScriptValue scriptJsonValue = new ScriptJsonValue(requestContainerJsonReference.asJSON(),
                                                                                    jsonEngine);
                            return Promises.of(scriptJsonValue);
                        }

                        // The response reference is created inside the chain and read by later
                        // steps and by doFinally, so it is carried in a holder.
                        final Holder<ResponseJSONReference> responseReferenceHolder = Holder.empty();
                        // Relies on Request entities being HttpRequestTo instances; the cast fails
                        // otherwise.
                        final HttpRequestTo requestTo = (HttpRequestTo) entity;
                        // The chain builds the request reference, waits for the last response,
                        // loads its body if needed, reads the body blob as text and returns the
                        // container as JSON.
                        return RequestJSONReference.create(jsonEngine,
                                                           ScriptEvaluator.this,
                                                           environmentsDao,
                                                           repositoryDao,
                                                           requestTo.getMethod(),
                                                           requestTo.getHeaders(),
                                                           requestTo.getUri(),
                                                           requestTo.getBody())
                                .doOnResolve(new Consumer<RequestJSONReference>() {
                                    @Override
                                    public void consume(@Nullable final RequestJSONReference requestJSONReference) {
                                        requestContainerJsonReference.setRequest(requestJSONReference);
                                    }
                                })
                                .flatMap(lastResponse)
                                .flatMap(new Function<HttpResponseTo, Promise<ResponseBodyTo>>() {
                                    @Override
                                    public Promise<ResponseBodyTo> apply(final HttpResponseTo result) {
                                        // Created before the null check, so the map step can
                                        // always call setBody on it, even when there is no
                                        // response.
                                        responseReferenceHolder.value = new ResponseJSONReference(jsonEngine.newJsonObject(),
                                                                                                  jsonEngine);
                                        if (result == null) {
                                            return Promises.of();
                                        }

                                        responseReferenceHolder.value.setHeaders(result.getHeaders());
                                        // Status is set only when present; headers are set
                                        // unconditionally.
                                        if (result.getStatus() != null) {
                                            responseReferenceHolder.value.setStatus(result.getStatus().getCode(),
                                                                                    result.getStatus().getMessage());
                                        }

                                        if (result.getBody() == null) {
                                            return Promises.of();
                                        }

                                        // A body without a blob is loaded through
                                        // responseBodyProvider; one with a blob is read as is.
                                        if (result.getBody().getBlob() == null) {
                                            return responseBodyProvider.apply(result.getBody());
                                        }

                                        return Promises.of(result.getBody());
                                    }
                                })
                                .flatMap(new Function<ResponseBodyTo, Promise<String>>() {
                                    @Override
                                    public Promise<String> apply(final ResponseBodyTo responseBodyTo) {
                                        if (responseBodyTo == null) {
                                            return Promises.of();
                                        }

                                        // Reads the blob as text; a null body passes null to the
                                        // next step, which then sets a null body.
                                        return BlobUtils.read(blobReader, responseBodyTo.getBlob());
                                    }
                                })
                                .map(new Function<String, ScriptValue>() {
                                    @Override
                                    public ScriptValue apply(final String readBlob) {
                                        responseReferenceHolder.value.setBody(readBlob);
                                        // The container's JSON is taken here, after the request
                                        // and the response body are set.
                                        return new ScriptJsonValue(requestContainerJsonReference.asJSON(),
                                                                   jsonEngine);
                                    }
                                })
                                .recoverOnReject(new PromiseHandler<Throwable>() {
                                    @Nullable
                                    @Override
                                    public Object on(@Nullable final Throwable error) {
                                        // Any failure in building the request or reading the
                                        // response still yields the container's JSON as it stands,
                                        // so the lookup itself does not fail.
                                        return new ScriptJsonValue(requestContainerJsonReference.asJSON(),
                                                                   jsonEngine);
                                    }
                                })
                                .doFinally(new Consumer<Deferred<ScriptValue>>() {
                                    @Override
                                    public void consume(@Nullable final Deferred<ScriptValue> deferred) {
                                        // Attaches the response reference once the chain settles;
                                        // if the chain failed before the response step, the holder
                                        // is still empty and null is attached.
                                        requestContainerJsonReference.setResponse(responseReferenceHolder.value);
                                    }
                                });
                    }

                    default:
                        return Promises.of();
                }
            }
        });
    }

    /**
     * Evaluates every argument statement, storing each result on its argument token, and waits for
     * all of them. It then calls the method with the receiver (null when the method starts a
     * statement) and the resolved arguments.
     */
    private Promise<ScriptValue> executeMethod(final ScriptMethod method,
                                               final ScriptValue value,
                                               final ScriptToken arguments,
                                               final EnvironmentsDao environmentsDao,
                                               final RepositoryDao repositoryDao) {

        return Promises.all(Sequence.of(arguments.getChildren())
                                    .map(new Function<ScriptToken, Promise<ScriptValue>>() {
                                        @Override
                                        public Promise<ScriptValue> apply(final ScriptToken argToken) {
                                            return evaluateStatement(argToken, environmentsDao, repositoryDao)
                                                    .doOnResolve(tokenValueSetter(argToken));
                                        }
                                    })
                                    .toList())
                .flatMap(new Function<List<ScriptValue>, Promise<ScriptValue>>() {
                    @Override
                    public Promise<ScriptValue> apply(final List<ScriptValue> arguments) {
                        return method.execute(value, arguments);
                    }
                });
    }

    /**
     * The values list is only checked for emptiness; the text comes from the tokens, whose values
     * were set during evaluation. Null or empty values return the expression unchanged.
     */
    private String buildExpressionResultFromTokensAndValues(final String expression,
                                                            final List<ScriptToken> tokens,
                                                            final List<ScriptValue> values) {
        if (Objects.isNullOrEmpty(values)) {
            return expression;
        }

        final StringBuilder output = new StringBuilder();
        // Tokens are joined in parse order. With a non-expression token whose source is Id: and an
        // Expression token whose value is 7, the output is Id: 7. Had the expression resolved to
        // null, its source text would appear instead.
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

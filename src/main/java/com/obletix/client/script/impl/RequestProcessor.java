/*
 * Evaluates expressions in the string parts of an HTTP request (URI, custom method name, enabled
 * headers and body), writes each result back into the same request object and counts how many
 * parts changed. process(HttpRequestTo) gathers one count promise per section, sums them once all
 * resolve, and wraps the changed request in an EffectiveHttpRequestTo. That result is dynamic when
 * the sum is above zero and local when the URI is a loopback address. Subclasses supply the
 * per-string evaluation and the query encoding. isDynamic runs the same pass on a clone so the
 * caller's entity is left unchanged.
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
 * Processes an {@link HttpRequestTo} and evaluates its expressions in order to provide a non dynamic {@link EffectiveHttpRequestTo}
 */
public abstract class RequestProcessor {

	/**
	 * Wraps encodeQueryString as a Function so Maybe.ofThrowable can call it and fall back to the
	 * raw text if encoding throws.
	 */
	private final Function<String, String> encoder = new Function<String, String>() {
		@Override
		public String apply(String input) {
			return encodeQueryString(input);
		}
	};

	/**
	 * Per-string evaluation hook; a result equal to its input counts as not dynamic.
	 */
	protected abstract Promise<String> process(String value);

	protected abstract String encodeQueryString(String queryString);

	public Promise<Boolean> isDynamic(EntityTo entity) {
		if (entity instanceof HttpRequestTo) {
			// The request is cloned because process overwrites its fields with evaluated values.
			return process((HttpRequestTo) EntityCloner.ENTITY_CLONER.clone(entity))
					.map(new Function<EffectiveHttpRequestTo, Boolean>() {
						@Override
						public Boolean apply(EffectiveHttpRequestTo effectiveHttpRequestTo) {
							return effectiveHttpRequestTo.isDynamic();
						}
					});
		}
		// For entities that are not requests, only a Scenario is reported as dynamic.
		return Promises.of(entity.getType() == EntityTo.Type.Scenario);
	}

	private boolean isLocal(HttpRequestTo request) {
		return request != null && UriUtils.isLoopbackAddress(request.getUri());
	}

	@Mutator
	public Promise<EffectiveHttpRequestTo> process(final HttpRequestTo requestTo) {
		if (requestTo == null) {
			return Promises.of();
		}

		return evaluate(requestTo).map(new Function<Integer, EffectiveHttpRequestTo>() {
			@Override
			public EffectiveHttpRequestTo apply(Integer nbEvaluatedExpressions) {
				// Locality is checked after evaluation, so a host produced by an expression is the
				// one tested; for example, 3 evaluated expressions give dynamic true.
				return new EffectiveHttpRequestTo(requestTo, nbEvaluatedExpressions > 0, isLocal(requestTo));
			}
		});
	}

	/**
	 * Adds one count promise for each of the URI, method, headers and body, then sums them
	 * starting from 0; for example, counts [1, 0, 2, 1] give 4.
	 */
	private Promise<Integer> evaluate(final HttpRequestTo effective) {
		final List<Promise<Integer>> nbDynamicExpressionsPromises = new ArrayList<Promise<Integer>>();

		nbDynamicExpressionsPromises.add(evaluateUri(effective.getUri()));
		nbDynamicExpressionsPromises.add(evaluateMethod(effective.getMethod()));
		nbDynamicExpressionsPromises.add(evaluateHeaders(effective.getHeaders()));
		nbDynamicExpressionsPromises.add(evaluateBody(effective));

		return Promises.all(nbDynamicExpressionsPromises).map(new Function<List<Integer>, Integer>() {
			@Override
			public Integer apply(List<Integer> input) {
				return Sequence.of(input).reduce(new BiFunction<Integer, Integer, Integer>() {
					@Override
					public Integer apply(Integer nbTotalDynamicExpressions, Integer nbDynamicExpressions) {
						return nbTotalDynamicExpressions + nbDynamicExpressions;
					}
				}, 0);
			}
		});
	}

	private Promise<Integer> evaluateMethod(final HttpMethodDefinition method) {
		// Only custom method names are evaluated; any other method counts 0.
		if (method != null && method.isCustom()) {

			return process(method.getName()).map(new Function<String, Integer>() {
				@Override
				public Integer apply(String evaluatedExpression) {
					String originalMethodName = method.getName();
					// The evaluated name is upper-cased; a null result stays null.
					method.setName(FunctionalUtils.ifNotNull(evaluatedExpression, new Function<String, String>() {
						@Override
						public String apply(String input) {
							return input.toUpperCase();
						}
					}));
					// The comparison uses the raw evaluated text, not the upper-cased name, so
					// "get" evaluating to "get" counts 0 even though the name becomes "GET".
					return Objects.equals(originalMethodName, evaluatedExpression) ? 0 : 1;
				}
			});
		}

		return Promises.of(0);
	}

	private Promise<Integer> evaluateBody(final HttpRequestTo effective) {

		// No body, no body type, or body evaluation turned off all give a count of 0 without
		// evaluating anything.
		if (effective.getBody() == null
				|| effective.getBody().getBodyType() == null || effective.isBodyEvaluationDisabled()) {
			return Promises.of(0);
		}

		final List<Promise<Boolean>> dynamicExpressionsPromises = new ArrayList<Promise<Boolean>>();

		switch (effective.getBody().getBodyType()) {
		case Form: {
			if (effective.getBody().getFormBody() == null
					|| Objects.isNullOrEmpty(effective.getBody().getFormBody().getItems())) {
				break;
			}

			for (final FormItemTo item : effective.getBody().getFormBody().getItems()) {
				// Null and disabled form items are skipped entirely.
				if (item == null || !item.isEnabled()) {
					continue;
				}

				// Blank names are not sent for evaluation.
				if (!StringUtils.isBlank(item.getName())) {

					dynamicExpressionsPromises.add(process(item.getName()).map(new Function<String, Boolean>() {
						@Override
						public Boolean apply(String evaluatedExpression) {
							String originalValue = item.getName();
							item.setName(evaluatedExpression);
							return !Objects.equals(originalValue, evaluatedExpression);
						}
					}));
				}

				// Only Text items have their values evaluated; other item types contribute only
				// their name.
				if (FormItemType.Text.equals(item.getType()) && !StringUtils.isBlank(item.getValue())) {
					dynamicExpressionsPromises.add(process(item.getValue()).map(new Function<String, Boolean>() {
						@Override
						public Boolean apply(String evaluatedExpression) {
							String originalValue = item.getValue();
							item.setValue(evaluatedExpression);
							return !Objects.equals(originalValue, evaluatedExpression);
						}
					}));
				} else if (FormItemType.File.equals(item.getType())) {
				}
			}
			break;
		}
		case Text: {
			// A blank text body is left as it is and adds nothing to the count.
			if (!StringUtils.isBlank(effective.getBody().getTextBody())) {
				dynamicExpressionsPromises.add(process(effective.getBody().getTextBody())
						.map(new Function<String, Boolean>() {
							@Override
							public Boolean apply(String evaluatedExpression) {
								String originalValue = effective.getBody().getTextBody();
								effective.getBody().setTextBody(evaluatedExpression);
								return !Objects.equals(originalValue, evaluatedExpression);
							}
						}));
			}
			break;
		}
		default:
			break;
		}

		return getNumberOfDynamicExpressions(dynamicExpressionsPromises);
	}

	private Promise<Integer> evaluateHeaders(List<RequestHeaderTo> headers) {
		if (Objects.isNullOrEmpty(headers)) {
			return Promises.of(0);
		}
		final List<Promise<Boolean>> dynamicExpressionsPromises = new ArrayList<Promise<Boolean>>();

		// Null and disabled headers are skipped; for the rest, name and value are evaluated
		// separately and can each add 1.
		for (final RequestHeaderTo header : headers) {
			if (header == null || !header.isEnabled()) {
				continue;
			}

			if (!StringUtils.isBlank(header.getName())) {
				// The original name is kept before evaluation so the callback can compare it with
				// the result after overwriting the header.
				final String headerName = header.getName();
				dynamicExpressionsPromises.add(process(header.getName()).map(new Function<String, Boolean>() {
					@Override
					public Boolean apply(String evaluatedExpression) {
						header.setName(evaluatedExpression);
						return !Objects.equals(headerName, evaluatedExpression);
					}
				}));
			}

			if (!StringUtils.isBlank(header.getValue())) {
				final String headerValue = header.getValue();
				dynamicExpressionsPromises.add(process(header.getValue()).map(new Function<String, Boolean>() {
					@Override
					public Boolean apply(String evaluatedExpression) {
						header.setValue(evaluatedExpression);
						return !Objects.equals(headerValue, evaluatedExpression);
					}
				}));
			}
		}

		return getNumberOfDynamicExpressions(dynamicExpressionsPromises);
	}

	private Promise<Integer> evaluateUri(final UriTo requestUri) {
		if (requestUri == null) {
			return Promises.of(0);
		}
		final List<Promise<Boolean>> dynamicExpressionsPromises = new ArrayList<Promise<Boolean>>();

		final UriSchemeTo originalScheme = requestUri.getScheme();
		// A scheme that is set but not supported is treated as an expression and evaluated.
		if (originalScheme != null && !UriSchemeToImpl.isSupportedScheme(originalScheme)) {
			// URI scheme is not default so must have been set by an expression
			// We do evaluate the scheme even if it's not supported to detect a dynamic result.
			dynamicExpressionsPromises.add(process(originalScheme.getName()).map(new Function<String, Boolean>() {
				@Override
				public Boolean apply(String evaluatedScheme) {
					// When the result is a supported scheme it replaces the original and always
					// counts as dynamic.
					if (UriSchemeToImpl.isSupportedScheme(evaluatedScheme)) {
						requestUri.setScheme(UriSchemeToImpl.valueOf(evaluatedScheme));
						return true;
					}
					// if not a supported scheme, we remove it...
					requestUri.setScheme(null);
					// but it should return true if the scheme was dynamic
					return !Objects.equals(evaluatedScheme, originalScheme.getName());
				}
			}));
		}

		// HOST
		if (!StringUtils.isBlank(requestUri.getHost())) {
			dynamicExpressionsPromises.add(process(requestUri.getHost()).map(new Function<String, Boolean>() {
				@Override
				public Boolean apply(String evaluatedExpression) {
					String originalValue = requestUri.getHost();
					requestUri.setHost(evaluatedExpression);
					return !Objects.equals(originalValue, evaluatedExpression);
				}
			}));
		}

		// PATH
		if (!StringUtils.isBlank(requestUri.getPath())) {
			dynamicExpressionsPromises.add(process(requestUri.getPath()).map(new Function<String, Boolean>() {
				@Override
				public Boolean apply(String evaluatedExpression) {
					String originalValue = requestUri.getPath();
					requestUri.setPath(evaluatedExpression);
					return !Objects.equals(originalValue, evaluatedExpression);
				}
			}));
		}

		// FRAGMENT
		if (!StringUtils.isBlank(requestUri.getFragment())) {
			dynamicExpressionsPromises.add(process(requestUri.getFragment()).map(new Function<String, Boolean>() {
				@Override
				public Boolean apply(String evaluatedExpression) {
					String originalValue = requestUri.getFragment();
					requestUri.setFragment(evaluatedExpression);
					return !Objects.equals(originalValue, evaluatedExpression);
				}
			}));
		}

		// QUERY PARAMS
		if (requestUri.getQuery() != null && !Objects.isNullOrEmpty(requestUri.getQuery().getItems())) {
			for (final UriQueryParamTo qp : requestUri.getQuery().getItems()) {
				if (qp == null || !qp.isEnabled()) {
					continue;
				}

				if (!StringUtils.isBlank(qp.getName())) {
					// Name and value are evaluated together, but only when the name is not blank;
					// the value is evaluated even if it is blank.
					dynamicExpressionsPromises.add(Promises.combine(process(qp.getName()), process(qp.getValue()),
							new Promises.CombineCallback<String, String, Boolean>() {
								@Override
								public Boolean on(String name, String value) {
									// Dynamic status is computed before the setters run, while qp
									// still holds the original name and value.
									boolean isDynamic = !Objects.equals(qp.getName(), name) || !Objects.equals(qp.getValue(), value);

									// Encoded parameters keep the evaluated text, others are encoded when possible.
									if (qp.isEncoded()) {
										qp.setName(name);
										qp.setValue(value);
									} else {
										// Unencoded parameters are passed through the subclass
										// encoder; if encoding throws, the evaluated text is kept
										// as it is.
										qp.setName((Maybe.ofThrowable(encoder, name)).orElse(name));
										qp.setValue((Maybe.ofThrowable(encoder, value)).orElse(value));
									}
									return isDynamic;
								}
							}));
				}
			}
		}

		// Runs after all URI parts resolve, which covers the case where the scheme was set to null
		// above.
		return getNumberOfDynamicExpressions(dynamicExpressionsPromises).doOnResolve(new Consumer<Integer>() {
			@Override
			public void consume(Integer whatever) {
				// Once every part is evaluated, make sure the URI has a scheme.
				UriUtils.ensureSchemeIsSet(requestUri);
			}
		});
	}

	/**
	 * Counts the true entries among the resolved flags; for example, [true, false, true] gives 2.
	 */
	private Promise<Integer> getNumberOfDynamicExpressions(List<Promise<Boolean>> dynamicExpressionsPromises) {
		return Promises.all(dynamicExpressionsPromises).map(new Function<List<Boolean>, Integer>() {

			@Override
			public Integer apply(List<Boolean> dynamicExpressions) {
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

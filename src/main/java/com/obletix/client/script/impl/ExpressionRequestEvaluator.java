/*
 * Turns a stored HTTP request into an effective one by cloning it and running its string parts
 * through the script service, together with the environments and the given repository. The
 * effective method clones the request, copies file bodies and file form-item blobs back from the
 * original, and passes the copy to a fresh RequestProcessor. isDynamic hands the entity straight
 * to a processor of the same kind. Subclasses supply query-string encoding, which the processor
 * applies to unencoded query parameters.
 */
package com.obletix.client.script.impl;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.dao.EnvironmentsDao;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.html.form.FormItemTo;
import com.obletix.client.html.form.FormItemType;
import com.obletix.client.model.EntityTo;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.net.http.request.impl.EffectiveHttpRequestTo;
import com.obletix.client.script.ScriptService;
import com.obletix.client.utils.EntityCloner;
import com.obletix.client.utils.Objects;

import java.util.List;

public abstract class ExpressionRequestEvaluator {

	private final EnvironmentsDao environmentsDao;
	private final ScriptService scriptService;

	public ExpressionRequestEvaluator(EnvironmentsDao environmentsDao, ScriptService scriptService) {
		this.environmentsDao = environmentsDao;
		this.scriptService = scriptService;
	}

	/**
	 * Subclass hook for query encoding; the processor built in getRequestEvaluator forwards its
	 * own encodeQueryString here.
	 */
	protected abstract String encodeQueryString(String queryString);

	public Promise<EffectiveHttpRequestTo> effective(final HttpRequestTo requestTo, RepositoryDao repositoryDao) {
		if (requestTo == null) {
			// A null request is not processed and yields the argument-less Promises.of() result.
			return Promises.of();
		}

		// clone to don't overwrite the entity to be evaluated
		return getRequestEvaluator(repositoryDao).process(clone(requestTo));
	}

	public Promise<Boolean> isDynamic(EntityTo entity, RepositoryDao repositoryDao) {
		return getRequestEvaluator(repositoryDao).isDynamic(entity);
	}

	/**
	 * Creates a copy of the HttpRequestTo and carries over the file contents (file body and file form items)
	 * from the original request.
	 */
	private HttpRequestTo clone(HttpRequestTo requestTo) {

		// Evaluation writes results into the request it is given, so it works on this copy and the
		// caller's entity keeps its expressions.
		HttpRequestTo effective = EntityCloner.ENTITY_CLONER.clone(requestTo);

		if (effective.getBody() != null && effective.getBody().getBodyType() != null) {
			switch (effective.getBody().getBodyType()) {
			case File:
				// The file body is taken from the original request and set on the copy.
				effective.getBody().setFileBody(requestTo.getBody().getFileBody());
				break;
			case Form:
				if (effective.getBody().getFormBody() == null
						|| Objects.isNullOrEmpty(effective.getBody().getFormBody().getItems())) {
					break;
				}

				final List<FormItemTo> bodyItems = effective.getBody().getFormBody().getItems();
				// An index loop is used because each file item is matched to the original item at
				// the same position, so the clone must keep list order and size; for example, a
				// file item at index 2 gets its blob from original item 2.
				for (int index = 0; index < bodyItems.size(); index++) {
					FormItemTo currentItem = bodyItems.get(index);
					if (currentItem != null && currentItem.isEnabled() && currentItem.getType() == FormItemType.File) {
						currentItem.setBlobValue(requestTo.getBody().getFormBody().getItems().get(index).getBlobValue());
					}
				}
				break;
			default:
				break;
			}
		}
		return effective;
	}

	/**
	 * A new processor is built on each call so it captures this repositoryDao; every string it
	 * evaluates goes to scriptService with environmentsDao and that repository.
	 */
	private RequestProcessor getRequestEvaluator(final RepositoryDao repositoryDao) {
		return new RequestProcessor() {

			@Override
			protected String encodeQueryString(String query) {
				return ExpressionRequestEvaluator.this.encodeQueryString(query);
			}

			@Override
			protected Promise<String> process(String value) {
				return scriptService.evaluate(value, environmentsDao, repositoryDao);
			}

		};
	}
}

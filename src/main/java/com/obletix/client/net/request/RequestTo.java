/*
 * Base request contract: a URI, a share link, a list of assertions and retry settings, plus an id
 * setter redeclared from EntityTo. equals takes an HttpRequestTo, so it overloads Object.equals
 * rather than overriding it.
 */
package com.obletix.client.net.request;

import com.obletix.client.model.EntityTo;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.net.uri.UriTo;
import com.obletix.client.tests.asserts.AssertionTo;

import java.util.List;

public interface RequestTo extends EntityTo {
  UriTo getUri();
  void setUri(UriTo uri);

  boolean equals(HttpRequestTo o);

  String getShareLink();
  void setShareLink(String shareLink);

  List<AssertionTo> getAssertions();
  void setAssertions(List<AssertionTo> assertions);

  @Override void setId(String id);
  RetryConfiguration getRetryConfiguration();
  void setRetryConfiguration(RetryConfiguration configuration);
}

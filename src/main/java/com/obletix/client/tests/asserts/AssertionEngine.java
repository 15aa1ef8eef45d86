package com.obletix.client.tests.asserts;

import com.obletix.client.async.Promise;
import com.obletix.client.dao.EnvironmentsDao;
import com.obletix.client.dao.RepositoryDao;
import com.obletix.client.net.http.HttpClientResultTo;

import java.util.List;

/**
 * Evaluates assertions against an HTTP result, with environments and repository access available
 * for evaluation. The promises carry no value, so outcomes travel in the AssertionResultTo
 * arguments and completion does not mean the assertions passed.
 */
public interface AssertionEngine {

    /**
     * Check a list of assertions
     *
     * @param assertionResultTos a list of assertions with result
     * @param httpClientResultTo a HTTP result
     * @param localEnvironmentsDao an object allowing access to environments
     * @param repositoryDao          a repository dao
     */
    Promise<Void> evaluateAndCheck(List<AssertionResultTo> assertionResultTos,
            HttpClientResultTo httpClientResultTo,
            EnvironmentsDao localEnvironmentsDao,
            RepositoryDao repositoryDao);


    /**
     * Check an assertion
     *
     * @param assertionResultTo  an assertion with result
     * @param httpClientResultTo a HTTP result
     * @param localEnvironmentsDao an object allowing access to environments
     * @param repositoryDao          a repository dao
     */
    Promise<Void> evaluateAndCheck(AssertionResultTo assertionResultTo,
            HttpClientResultTo httpClientResultTo,
            EnvironmentsDao localEnvironmentsDao,
            RepositoryDao repositoryDao);
}

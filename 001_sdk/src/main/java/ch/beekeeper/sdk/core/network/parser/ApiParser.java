/*
 * Implementations turn raw response text into T, failing with ApiException.
 */
package ch.beekeeper.sdk.core.network.parser;

import ch.beekeeper.sdk.core.network.ApiException;

/**
 * Turns a response body into the result object of a request.
 */
public interface ApiParser<T> {

    T parse(String body) throws ApiException;
}

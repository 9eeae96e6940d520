/*
 * Callback pair for an information request: results Bundle or error.
 */
package com.allatra.payments;

import android.os.Bundle;

public interface IInfoResult {

	void onInfoSucceeded(Bundle params);

	void onInfoError(String errorMessage);
}

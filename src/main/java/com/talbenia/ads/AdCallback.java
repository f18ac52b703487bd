/*
 * An ad event listener whose methods all do nothing, so callers override only the events they
 * need.
 */
package com.talbenia.ads;

public class AdCallback {

	public void onLoaded() {
	}

	public void onError(String message) {
	}

	public void onClicked() {
	}

	public void onCompleted() {
	}

	public void onClosed() {
	}
}

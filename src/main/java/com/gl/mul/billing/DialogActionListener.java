/*
 * Holds nothing, because the constructor ignores its dialog argument.
 */
package com.gl.mul.billing;

final class DialogActionListener {
	DialogActionListener(CardPayDialog cardPayDialog) {
	}
}

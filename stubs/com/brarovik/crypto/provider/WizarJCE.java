// Stand-in for the vendor's JCE provider: adds no algorithms, so the platform's own ones serve.
package com.brarovik.crypto.provider;

public final class WizarJCE extends java.security.Provider {

	public WizarJCE() {
		super("WizarJCE", 1.0, "no algorithms of its own; the platform's providers serve");
	}
}

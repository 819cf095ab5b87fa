/*
 * Base for the native functions exposed to scripts, giving them a name, a native-looking toString
 * text and the shared toString function.
 */
package com.brinorio.rhino;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

public abstract class StandardFunction extends BaseFunction {

	private String name;

	protected StandardFunction(String name) {
		this.name = name;
	}

	protected StandardFunction() {
	}

	protected StandardFunction(Scriptable scope) {
		super(scope, null);
	}

	@Override
	public Object get(String name, Scriptable start) {
		return name.equals("toString") ? Environment.TOSTRING : super.get(name, start);
	}

	@Override
	public String toString() {
		// Without a name the text reads 'function null()'.
		return "function " + name + "() { [native code] }";
	}

}

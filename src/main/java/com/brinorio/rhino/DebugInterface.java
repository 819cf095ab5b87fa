/*
 * Debug console contract: completes partial input lines and executes entered lines.
 */
package com.brinorio.rhino;

import java.util.Collection;

public interface DebugInterface {

    public Collection<String> complete(String line) ;

    public String execute(String line) throws Exception;

}

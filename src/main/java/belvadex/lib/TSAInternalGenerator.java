/*
 * Empty class whose only member is a public no-argument constructor.
 */
package belvadex.lib;

public class TSAInternalGenerator {
	
    public TSAInternalGenerator() {
    }
}

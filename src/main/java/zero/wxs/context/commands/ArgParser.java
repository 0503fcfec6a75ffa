/*
 * Turns a flat list of alternating "-name value" tokens into a map. parseArgs must run before
 * getArg, which otherwise returns null; an odd token count, or a name slot lacking a leading dash,
 * throws CliException. Keys keep their dash, a repeated name keeps its last value, and values are
 * not checked, so ["-a","-b"] maps "-a" to "-b".
 */
package zero.wxs.context.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.cli.tasks.CliException;

public class ArgParser {

    protected List<String> args = new ArrayList<String>();
    protected Map<String, String> argsMap = new HashMap<String,String>();
    public ArgParser(List<String> args) {
        this.args = args;
    }

    public void parseArgs() throws CliException {
        if(args.size() % 2 != 0) {
            throw new CliException("task arguments must fit the pattern: -argName argValue.  " +args + "does not fit that pattern");
        }
        
        for (int i = 0; i < args.size(); i++) {
            if((i % 2) == 0) {
                //this should be an argument name
                if(args.get(i).startsWith("-")) {
                    //this is an argument name
                } else {
                    //this isn't an argument name
                    throw new CliException("task arguments must fit the pattern: -argName argValue.  " +args + "does not fit that pattern");

                }
            } else {
                //this should be an argument value
                argsMap.put(args.get(i - 1), args.get(i));
            }
        }
        
    }

    public String getArg(String argName) {
    	return argsMap.get(argName);
    }
}

package zero.management.nativ.process;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import zero.network.util.ejs.ras.Tr;
import zero.network.util.ejs.ras.TraceComponent;

/**
 * Expands VARIABLE=VALUE settings by substituting $NAME, ${NAME} and %NAME% references. Single
 * variables and the whole environment are read through EnvUtilGlue.
 */
public class EnvUtilImpl implements EnvUtil {
  private static TraceComponent tc = Tr.register(EnvUtilImpl.class,
                                                 null,
                                                 null);

  /* (non-Javadoc)
   * @see zero.management.nativ.process.EnvUtil#getenv(java.lang.String)
   */
  public String getenv (String envVar)
  {
    return static_getenv( envVar );
  }

  protected static String static_getenv (String envVar)
  {
    return EnvUtilGlue.native_getenv( envVar );
  }

  /**
   * Scans the passed String for variable references of the forms $VARIABLE,
   * ${VARIABLE} and %VARIABLE% and collects the distinct variable names found,
   * so that they can be replaced with the values associated with them.
   * 
   * @param text
   *          the String to scan, usually an environment setting in the format
   *          VARIABLE=VALUE
   * @return A String[] object containing the variables referenced in the
   *         passed String, or null if none were found.
   */
  protected static String[] getVariables (String text)
  {
    Vector<String> variables = new Vector<String>();
    String[] varList = null;
    // A null text throws NullPointerException here.
    String strCopy = new String(text);
    // Each pass starts at whichever of '$' or '%' comes first and drops everything up to and
    // including it, so the loop always moves forward. For "PATH=$HOME/bin:%TEMP%" the passes yield
    // HOME (stopped by '/') and then TEMP (stopped by the closing '%'), giving {HOME, TEMP}.
    while (strCopy.indexOf("$") != -1 || strCopy.indexOf("%") != -1)
    {
      int unixIdx = -1;
      int winIdx = -1;
      unixIdx = strCopy.indexOf("$");
      winIdx = strCopy.indexOf("%");
      if (winIdx != -1 && unixIdx != -1 && unixIdx < winIdx)
      {
        strCopy = strCopy.substring(unixIdx + 1, strCopy.length());
        int charIdx = 0;
        StringBuilder variable = new StringBuilder("");
        // Only the $ form can be braced. The '{' is skipped, and the closing '}' ends the name
        // like any other delimiter.
        if (strCopy.startsWith("{"))
        {
          charIdx = 1;
        }
        for (; (charIdx < strCopy.length()) &&
               (strCopy.charAt(charIdx) != ':') &&
               (strCopy.charAt(charIdx) != ';') &&
               (strCopy.charAt(charIdx) != '/') &&
               (strCopy.charAt(charIdx) != '\\') &&
               (strCopy.charAt(charIdx) != ' ') &&
               (strCopy.charAt(charIdx) != '$') &&
               (strCopy.charAt(charIdx) != '%') &&
               (strCopy.charAt(charIdx) != '}'); charIdx++)
        {
          variable.append(strCopy.charAt(charIdx));
        }
        String possibleVar = variable.toString();
        // Each name is kept once, in order of first appearance. An empty name, as from "$/" or
        // "${}", is dropped.
        if (!(variables.contains(possibleVar)) &&
            !(possibleVar.trim().equals("")))
        {
          variables.add(possibleVar.toString());
        }
        // If the name ran to the end of the string, the rest holds no marker and the loop ends. If
        // the name was empty (charIdx 0), the marker was already cut off, so nothing more is
        // removed.
        if (charIdx != strCopy.length() && charIdx != 0)
        {
          strCopy = strCopy.substring(charIdx, strCopy.length());
        }
        continue;
      }
      else if (winIdx != -1 && unixIdx != -1 && winIdx < unixIdx)
      {
        strCopy = strCopy.substring(winIdx + 1, strCopy.length());
        int charIdx = 0;
        StringBuilder variable = new StringBuilder("");
        for (; (charIdx < strCopy.length()) &&
               (strCopy.charAt(charIdx) != ':') &&
               (strCopy.charAt(charIdx) != ';') &&
               (strCopy.charAt(charIdx) != '/') &&
               (strCopy.charAt(charIdx) != '\\') &&
               (strCopy.charAt(charIdx) != ' ') &&
               (strCopy.charAt(charIdx) != '$') &&
               (strCopy.charAt(charIdx) != '%') &&
               (strCopy.charAt(charIdx) != '}'); charIdx++)
        {
          variable.append(strCopy.charAt(charIdx));
        }
        String possibleVar = variable.toString();
        if (!(variables.contains(possibleVar)) &&
            !(possibleVar.trim().equals("")))
        {
          variables.add(possibleVar.toString());
        }
        if (charIdx != strCopy.length() && charIdx != 0)
        {
          strCopy = strCopy.substring(charIdx, strCopy.length());
        }
        continue;
      }
      else if (unixIdx != -1)
      {
        strCopy = strCopy.substring(unixIdx + 1, strCopy.length());
        int charIdx = 0;
        StringBuilder variable = new StringBuilder("");
        if (strCopy.startsWith("{"))
        {
          charIdx = 1;
        }
        for (; (charIdx < strCopy.length()) &&
               (strCopy.charAt(charIdx) != ':') &&
               (strCopy.charAt(charIdx) != ';') &&
               (strCopy.charAt(charIdx) != '/') &&
               (strCopy.charAt(charIdx) != '\\') &&
               (strCopy.charAt(charIdx) != ' ') &&
               (strCopy.charAt(charIdx) != '$') &&
               (strCopy.charAt(charIdx) != '%') &&
               (strCopy.charAt(charIdx) != '}'); charIdx++)
        {
          variable.append(strCopy.charAt(charIdx));
        }
        String possibleVar = variable.toString();
        if (!(variables.contains(possibleVar)) &&
            !(possibleVar.trim().equals("")))
        {
          variables.add(possibleVar.toString());
        }
        if (charIdx != strCopy.length() && charIdx != 0)
        {
          strCopy = strCopy.substring(charIdx, strCopy.length());
        }
        continue;
      }
      else if (winIdx != -1)
      {
        strCopy = strCopy.substring(winIdx + 1, strCopy.length());
        int charIdx = 0;
        StringBuilder variable = new StringBuilder("");
        for (; (charIdx < strCopy.length()) &&
               (strCopy.charAt(charIdx) != ':') &&
               (strCopy.charAt(charIdx) != ';') &&
               (strCopy.charAt(charIdx) != '/') &&
               (strCopy.charAt(charIdx) != '\\') &&
               (strCopy.charAt(charIdx) != ' ') &&
               (strCopy.charAt(charIdx) != '$') &&
               (strCopy.charAt(charIdx) != '%') &&
               (strCopy.charAt(charIdx) != '}'); charIdx++)
        {
          variable.append(strCopy.charAt(charIdx));
        }
        String possibleVar = variable.toString();
        if (!(variables.contains(possibleVar)) &&
            !(possibleVar.trim().equals("")))
        {
          variables.add(possibleVar.toString());
        }
        if (charIdx != strCopy.length() && charIdx != 0)
        {
          strCopy = strCopy.substring(charIdx, strCopy.length());
        }
        continue;
      }
    }
    // Returns null rather than an empty array when nothing was found, so callers must test for
    // null.
    if (variables.size() != 0)
    {
      varList = new String[variables.size()];
      variables.copyInto(varList);
    }
    return varList;
  }

  /**
   * The method replaceVariable looks through the passed "source"
   * String for the forms: $variable, ${variable} and %variable% where variable
   * is the passed 'variable' String. Each occurrence of this is replaced with
   * the passed 'replacementVal' String to construct the final String returned
   * by the method.
   * 
   * @param source
   *          String in which the variable references are replaced.
   * @param replacementVal
   *          String that is to be used as the new value for the 'variable' form
   *          found in the source param.
   * @param variable
   *          String that is a variable for which any instances in the form of
   *          $variable, ${variable} or %variable% in the 'source' are to be
   *          replaced with the 'replacementVal' param.
   * @return A String object containing the correctly set values of any found
   *         'variable' instances.
   */
  protected static String replaceVariable (String source,
                                           String replacementVal,
                                           String variable)
  {
    // The three forms are replaced in turn: $name, then ${name}, then %name%. "$name" never
    // matches inside "${name}" because of the brace, nor inside "$nameX", since a delimiter or the
    // end must follow it. Each search goes on after the text brought in by replacementVal.
    // replaceVariable("a=$X;${X};%X%", "1", "X") gives "a=1;1;1".
    int idx = -1;
    StringBuilder strBuf = new StringBuilder("");
    StringBuilder retVal = new StringBuilder(source);
    strBuf.append("$");
    strBuf.append(variable);
    idx = retVal.toString().indexOf(strBuf.toString());
    while (idx != -1)
    {
      int end = idx + strBuf.length();
      if (end == retVal.length() || ":;/\\ $%}".indexOf(retVal.charAt(end)) != -1)
      {
        retVal.replace(idx, end, replacementVal);
        end = idx + replacementVal.length();
      }
      idx = retVal.toString().indexOf(strBuf.toString(), end);
    }
    strBuf.delete(0, strBuf.length());
    strBuf.append("${");
    strBuf.append(variable);
    strBuf.append("}");
    idx = retVal.toString().indexOf(strBuf.toString());
    while (idx != -1)
    {
      retVal.replace(idx, idx + strBuf.length(), replacementVal);
      idx = retVal.toString().indexOf(strBuf.toString(), idx + replacementVal.length());
    }
    strBuf.delete(0, strBuf.length());
    strBuf.append("%");
    strBuf.append(variable);
    strBuf.append("%");
    idx = retVal.toString().indexOf(strBuf.toString());
    while (idx != -1)
    {
      retVal.replace(idx, idx + strBuf.length(), replacementVal);
      idx = retVal.toString().indexOf(strBuf.toString(), idx + replacementVal.length());
    }
    return retVal.toString();
  }

  /**
   * The expandEnvironment method accepts an array of Strings in the format
   * of VARNAME=VAR_VALUE. References of the forms $VARIABLE, ${VARIABLE} and
   * %VARIABLE% are replaced with the value of an entry processed earlier in
   * the array or, if there is none, with the value from the native
   * environment. A reference to the entry's own VARNAME is left unchanged.
   * 
   * @param env
   *          The array of Strings containing environment settings in the
   *          format VARNAME=VAR_VALUE.
   * @return The expanded settings in the format VARIABLE=VALUE, or the passed
   *         array if it was null, empty or held only null entries.
   */
  public String[] expandEnvironment (String[] env)
  {
    return static_expandEnvironment(env);
  }

  public String[] getEnvironment ()
  {
    return static_getEnvironment();
  }
  
  protected static String[] static_expandEnvironment (String[] env)
  {
    if (tc.isEntryEnabled())
    {
      Tr.entry(tc, "static_expandEnvironment()");
    }
    String[] modArray = env;
    String tempValue = null;
    String varName = null;
    Hashtable<String, String> envTable = new Hashtable<String, String>();
    // A null or empty array, or one holding only nulls, is returned as passed.
    if (env != null && env.length > 0)
    {
      for (int i = 0; i < env.length; i++)
      {
        if (env[i] != null)
        {
          tempValue = new String(env[i]);
          // Every non-null entry must contain '='. Without it indexOf returns -1 and substring
          // throws StringIndexOutOfBoundsException.
          varName = tempValue.substring(0, (tempValue.indexOf("=")));
          String[] vars = getVariables(tempValue);
          if (vars != null)
          {
            String varToSubstitute = null;
            String varValue = null;
            for (int k = 0; k < vars.length; k++)
            {
              varToSubstitute = vars[k];
              // Earlier entries take precedence over the native environment, and their stored
              // values are already expanded, so references chain in array order. {"A=x", "B=$A/y"}
              // gives B=x/y, while a reference to a later entry falls back to static_getenv.
              varValue = envTable.get(varToSubstitute);
              if (varValue == null)
              {
                varValue = static_getenv(varToSubstitute);
              }
              // A self-reference such as "PATH=$PATH;x" stays as text instead of taking the native
              // value, and so does a reference to a variable that is set nowhere.
              if (!(varName.equals(varToSubstitute)) && varValue != null)
              {
                tempValue = replaceVariable(tempValue,
                                            varValue,
                                            varToSubstitute);
              }
            }
          }
          // Only the value part is stored. A later entry with the same name replaces an earlier
          // one.
          envTable.put(varName,
                       tempValue.substring((tempValue.indexOf("=") + 1),
                                           tempValue.length()));
        }
      }
      if (!(envTable.isEmpty()))
      {
        Enumeration<String> vars = envTable.keys();
        // The result holds one entry per distinct name, in Hashtable key enumeration order rather
        // than input order. Each value is taken out of the table as its entry is built.
        modArray = new String[envTable.size()];
        String key = null;
        int arrayPos = 0;
        while (vars.hasMoreElements())
        {
          key = vars.nextElement();
          modArray[arrayPos] = key + "=" + envTable.remove(key);
          if (tc.isDebugEnabled())
          {
            Tr.debug(tc,
                     "Environment array entry [" + arrayPos +
                     "] is: [" + modArray[arrayPos] + "]");
          }
          arrayPos++;
        }
      }
    }
    envTable.clear();
    envTable = null;
    if (tc.isEntryEnabled())
    {
      Tr.exit(tc, "static_expandEnvironment()");
    }
    return modArray;
  }

  /**
   * The getEnvironment method retrieves the environment entries of the
   * running JVM from the native layer.
   * 
   * @return A String[] object containing the environment entries, or null if
   *         the native layer returned none.
   */
 protected static String[] static_getEnvironment ()
  {
    String[] retVal = null;
    Object[] temp = EnvUtilGlue.native_getentireenv();
    if (temp != null)
    {
      // The cast needs the native layer to return an actual String[] array; any other array type
      // throws ClassCastException.
      retVal = (String[])temp;
    }
    return retVal;
  }
}

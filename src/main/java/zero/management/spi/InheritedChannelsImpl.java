package zero.management.spi;

import java.nio.channels.Channel;
import java.nio.channels.spi.SelectorProvider;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * Provides channels inherited from the process that created this Java
 * virtual machine, read through a native library.
 */
public class InheritedChannelsImpl {
    /**
     * Both files log with message keys from this resource bundle, such as
     * ENVIRONMENT_FD_NUMBER_FORMAT_INCORRECT.
     */
    private static final String CLASS_NAME = InheritedChannelsImpl.class.getName();
    private static final Logger logger =
        Logger.getLogger(CLASS_NAME, "zero.management.spi.resources.messages");

    /**
     * Set once in the constructor, from the environment or the default.
     */
    public int standardInheritedFD;
    public int secondaryInheritedFD;

    public static final String STANDARD_FD_ENV_KEY = "HTTP_HANDLE";
    public static final String SECONDARD_FD_EVN_KEY = "SSL_HANDLE";


    public static final int DEFAULT_STANDARD_INHERITED_CHANNEL_FD = 0;
    public static final int DEFAULT_SECONDARY_INHERITED_CHANNEL_FD = 3;


    
    /**
     * Answers the JDK major version to see if we need to load a JDK7-specific library
     * @return  the JDK version (e.g. for java version 1.7.0 the return value will be '7')
     */

    private static int getJDKMajorVersion(){
        // For "1.7.0" the split gives ["1", "7", "0"], so this returns 7; "17.0.2" and "17-ea" give 17.
        try{
            String version = System.getProperty("java.version", "");
            String[]  digits = version.split("\\D");
            return Integer.parseInt(digits[0].equals("1") ? digits[1] : digits[0]);
        } catch(Exception e){
            // A version that does not start with a number, or a bare "1", ends up here, and -1
            // counts as below 7 in isJDK7OrHigher.
            return -1;
        }
    }
    
    /**
     * Returns true if the JDK version is 7 or higher 
     */
    private static boolean isJDK7OrHigher(){
        return getJDKMajorVersion() >= 7;
    }

    /**
     * Returns true if the operating system is Linux
     */
    private static boolean isLinux(){
        final String osName = System.getProperty( "os.name" );
        return osName.equalsIgnoreCase( "Linux" );
    }
    
    
    private InheritedChannelsImpl() {
        // The library is loaded by its base name, without the lib prefix
        // or the extension; Linux on JDK 7 or higher uses a separate variant
        String libraryName = "inheritedchannels";
        if (isLinux()){
            if (isJDK7OrHigher()){
                libraryName += "JDK7";
            }
        }
        System.loadLibrary(libraryName);
        
        
        // Failure here is raised as UnsatisfiedLinkError, the same as a failed library load, so a
        // caller sees one error type for both.
        try {
            Class<?> serverSocketChannelImplClass = 
                Class.forName("sun.nio.ch.ServerSocketChannelImpl");
            if (!Channel.class.isAssignableFrom(serverSocketChannelImplClass))
                throw new UnsatisfiedLinkError();
        } catch (ClassNotFoundException e) {
            throw new UnsatisfiedLinkError(e.toString());
        }

        // Read only after the library has loaded. HTTP_HANDLE="5" gives 5, and an unset variable
        // gives 0.
        standardInheritedFD = 
            getIntFromEnvironment(STANDARD_FD_ENV_KEY,
                                  DEFAULT_STANDARD_INHERITED_CHANNEL_FD);

        secondaryInheritedFD = 
            getIntFromEnvironment(SECONDARD_FD_EVN_KEY,
                                  DEFAULT_SECONDARY_INHERITED_CHANNEL_FD);
    }

    
    private static InheritedChannelsImpl singleton = null;

    /**
     * Synchronized so the library is loaded and the instance built only once. If the constructor
     * throws, singleton stays null and the next call tries again.
     */
    public static synchronized InheritedChannelsImpl getInheritedChannelsImpl() {
        if (singleton == null) {
            singleton = new InheritedChannelsImpl();
        }

        return (singleton);
    }
    
    /** Returns the channel inherited on the standard file descriptor,
     * as created by the native library.
     *
     * @return  The channel for the standard inherited file descriptor
     *
     */
    public Channel inheritedChannel() {
        if (logger.isLoggable(Level.FINER)){
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "inheritedChannel",
                    "Calling native inheritedChannel() replacement, with " + 
                    "fd = " + standardInheritedFD);            
        }
        
        Channel result = inheritedChannel(this.standardInheritedFD);

        if (logger.isLoggable(Level.FINER)){
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "inheritedChannel",
                    "inheritedChannel(" + this.standardInheritedFD +
                    ") returned the following class: " + result);            
        }
        
        return result;
    }

    /**
     * Returns the inherited channels as an array of two elements: the
     * channel for the standard file descriptor first, then the channel
     * for the secondary file descriptor.
     *
     * @return  An array of the two inherited channels
     */
    public Channel[] inheritedChannels() {
        // Always two elements, standard first and secondary second, even though the native call is
        // made per descriptor.
        Channel result[] = new Channel[2];
        

        if (logger.isLoggable(Level.FINER)){
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "inheritedChannel",
                    "Calling native inheritedChannel(fd), with " + 
                    "fd = " + this.standardInheritedFD + " and " + 
                    this.secondaryInheritedFD);            
        }
        
        result[0] = inheritedChannel(this.standardInheritedFD);

        if (logger.isLoggable(Level.FINER)){
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "inheritedChannel",
                    "inheritedChannel(" + this.standardInheritedFD +
                    ") returned the following class: " + result[0]);            
        }

        result[1] = inheritedChannel(this.secondaryInheritedFD);

        if (logger.isLoggable(Level.FINER)){
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "inheritedChannel",
                    "inheritedChannel(" + this.secondaryInheritedFD +
                    ") returned the following class: " + result[1]);            
        }
        
        return result;
    }

    private Channel inheritedChannel(int fd) {
        // Hands the native code the system-wide provider together with the descriptor.
        return inheritedChannel(SelectorProvider.provider(), fd);
    }

    private static native Channel inheritedChannel(SelectorProvider provider,
                                                   int fd);


    /**
    * Get the value of an environment variable expected to contain an integer
    * @param key The name of the environment key we're retrieving
    * @param defaultValue The default value for the integer in which to use
    *            if there's not one defined or the file descriptor number
    *            defined is incorrect
    */
       
    private int getIntFromEnvironment(String key,int defaultValue){
        String digitString;
        // If parsing fails, result still holds the default, and the warning reports that value as
        // the one in use.
        int result = defaultValue;
        digitString = System.getenv(key);
        if (digitString != null){
            try{
                // No range check is made, so any parseable int, including a negative one, is used
                // as the descriptor.
                result = Integer.parseInt(digitString);
                if (logger.isLoggable(Level.FINE)){
                    LogHelper.log(logger, Level.FINE, CLASS_NAME,
                            "getIntFromEnvironment",
                            "Found env key \"" + key + "\" with value \"" + 
                            result + "\"");
                }
            } catch (NumberFormatException e){
                LogHelper.log(logger,Level.WARNING,CLASS_NAME,
                        "getIntFromEnvironment",
                        "ENVIRONMENT_FD_NUMBER_FORMAT_INCORRECT",
                        new Object[] {key,digitString,Integer.valueOf(result)});
            }
        }
        return result;
    }
}
